/*
 * Declares paged Querydsl lookups that return plain nodes, cursor-carrying edges or a whole
 * connection, plus lookups of the first and last edge and the before/after checks used to fill
 * page info. Repositories extending it get the Mongo implementation as a fragment.
 */
package org.meltero.graphql.querydsl;

import com.querydsl.core.types.Predicate;

import java.util.List;

import org.meltero.data.relay.Connection;
import org.meltero.data.relay.Cursor;
import org.meltero.data.relay.Edge;
import org.meltero.data.relay.Pageable;
import org.springframework.data.domain.Sort;

public interface GraphqlQuerydslPredicateExecutor<T> {

    Iterable<T> findAll(Predicate predicate, Pageable pageable);

    List<Edge<T>> findAllEdge(Predicate predicate, Pageable pageable);

    Edge<T> findFirstEdge(Predicate predicate, Sort sort);

    Edge<T> findLastEdge(Predicate predicate, Sort sort);

    boolean hasPrevious(Cursor cursor, Predicate predicate, Sort sort);

    boolean hasNext(Cursor cursor, Predicate predicate, Sort sort);

    Connection<T> connect(Predicate predicate, Pageable pageable);
}
