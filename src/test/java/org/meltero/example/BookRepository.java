/*
 * Book repository joining Spring Data MongoDB's CRUD and sorted finds with the connect paging of
 * GraphqlQuerydslPredicateExecutor.
 */
package org.meltero.example;

import org.meltero.graphql.querydsl.GraphqlQuerydslPredicateExecutor;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface BookRepository extends MongoRepository<Book, String>, GraphqlQuerydslPredicateExecutor<Book> {
}
