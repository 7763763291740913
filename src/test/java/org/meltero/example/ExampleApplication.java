package org.meltero.example;

import org.meltero.graphql.querydsl.CustomMongoRepositoryFactoryBean;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

/**
 * An application that uses the library: started by {@link MongoStandIn} for the README, and booted by the tests.
 */
@SpringBootApplication
@EnableMongoRepositories(repositoryFactoryBeanClass = CustomMongoRepositoryFactoryBean.class)
public class ExampleApplication {

    /**
     * Needs a MongoDB at spring.data.mongodb.port; MongoStandIn.main starts a server first, then
     * runs this class.
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
