/*
 * Registers three beans: the cursor predicate factory and two method argument resolvers, each
 * built with no other bean as input.
 */
package org.meltero.graphql.configuration;

import org.meltero.graphql.querydsl.CursorPredicateFactory;
import org.meltero.graphql.resolver.PageableMethodArgumentResolver;
import org.meltero.graphql.resolver.SortMethodArgumentResolver;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.querydsl.SimpleEntityPathResolver;

/**
 * No bean method calls another, so the class needs no proxy to return shared instances.
 */
@Configuration(proxyBeanMethods = false)
public class GraphqlQuerydslAutoConfiguration {

    // Also the CursorEncoder that CustomMongoRepositoryFactoryBean takes
    @Bean
    public CursorPredicateFactory cursorPredicateFactory() {
        // Builds the factory from Spring Boot's shared conversion service and Spring Data's
        // default path resolver, which finds an entity's Querydsl Q-type by naming convention.
        return new CursorPredicateFactory(ApplicationConversionService.getSharedInstance(), SimpleEntityPathResolver.INSTANCE);
    }

    @Bean
    public PageableMethodArgumentResolver pageableMethodArgumentResolver() {
        return new PageableMethodArgumentResolver();
    }

    @Bean
    public SortMethodArgumentResolver sortMethodArgumentResolver() {
        return new SortMethodArgumentResolver();
    }
}
