/*
 * Runs Querydsl predicates against MongoDB and returns the results as relay-style edges and
 * connections. Each fetched entity is paired with a cursor that CursorEncoder builds from the
 * entity and the sort in use. Paging first narrows the predicate with after/before predicates from
 * CursorPredicateFactory, then windows it with offset and either first or last, then applies the
 * sort. connect combines one page of edges with page info and the total match count. The page info
 * comes from comparing the page's end cursors against the first and last match of the unpaged
 * predicate.
 */
package org.meltero.graphql.querydsl;

import com.google.common.collect.Iterables;
import com.querydsl.core.types.EntityPath;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Order;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.PathBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.meltero.data.querydsl.CursorEncoder;
import org.meltero.data.relay.Connection;
import org.meltero.data.relay.Cursor;
import org.meltero.data.relay.DefaultConnection;
import org.meltero.data.relay.Edge;
import org.meltero.data.relay.Pageable;
import org.meltero.graphql.data.ConnectionCursor;
import org.meltero.graphql.data.ConnectionPageInfo;
import org.meltero.graphql.data.DefaultEdge;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.repository.support.MappingMongoEntityInformation;
import org.springframework.data.mongodb.repository.support.SpringDataMongodbQuery;
import org.springframework.data.querydsl.EntityPathResolver;
import org.springframework.data.querydsl.QSort;
import org.springframework.data.querydsl.SimpleEntityPathResolver;
import org.springframework.data.repository.core.EntityInformation;
import org.springframework.data.util.ClassTypeInformation;
import org.springframework.data.util.TypeInformation;
import org.springframework.util.Assert;

public class GraphqlQuerydslMongoPredicateExecutor<T> implements GraphqlQuerydslPredicateExecutor<T> {

    private final PathBuilder<T> builder;
    private final MappingMongoEntityInformation<T, ?> entityInformation;
    private final TypeInformation<T> typeInformation;
    private final MongoOperations mongoOperations;
    /**
     * Not final, because the constructor taking a CursorEncoder replaces the value that the
     * chained constructor set.
     */
    private CursorEncoder cursorEncoder;
    private final CursorPredicateFactory cursorPredicateFactory;

    public GraphqlQuerydslMongoPredicateExecutor(MappingMongoEntityInformation<T, ?> entityInformation,
                                                 MongoOperations mongoOperations,
                                                 CursorPredicateFactory cursorPredicateFactory,
                                                 CursorEncoder cursorEncoder) {
        this(entityInformation, mongoOperations, SimpleEntityPathResolver.INSTANCE, cursorPredicateFactory);
        this.cursorEncoder = cursorEncoder;
    }

    /**
     * Creates an instance of {@link GraphqlQuerydslMongoPredicateExecutor}
     * for the given {@link MappingMongoEntityInformation}, {@link MongoOperations} and {@link EntityPathResolver}.
     *
     * @param entityInformation must not be {@literal null}.
     * @param mongoOperations   must not be {@literal null}.
     * @param resolver          must not be {@literal null}.
     */
    public GraphqlQuerydslMongoPredicateExecutor(MappingMongoEntityInformation<T, ?> entityInformation,
                                                 MongoOperations mongoOperations, EntityPathResolver resolver,
                                                 CursorPredicateFactory cursorPredicateFactory) {

        this.entityInformation = entityInformation;
        this.cursorPredicateFactory = cursorPredicateFactory;
        // The predicate factory also serves as the encoder unless it is replaced. The constructor
        // that takes a CursorEncoder replaces it right after chaining here.
        this.cursorEncoder = cursorPredicateFactory;

        // Rebuilds the resolved Querydsl entity path as a PathBuilder, so toOrder can address sort
        // properties by name.
        this.builder = pathBuilderFor(resolver.createPath(entityInformation.getJavaType()));
        this.mongoOperations = mongoOperations;
        this.typeInformation = ClassTypeInformation.from(this.entityInformation.getJavaType());
    }

    @Override
    public Iterable<T> findAll(Predicate predicate, Pageable pageable) {
        return findAllEdge(predicate, pageable)
                .stream().map(Edge::getNode).collect(Collectors.toList());
    }

    @Override
    public List<Edge<T>> findAllEdge(Predicate predicate, Pageable pageable) {
        Assert.notNull(predicate, "Predicate must not be null!");
        Assert.notNull(pageable, "Pageable must not be null!");
        SpringDataMongodbQuery<T> query = createQueryFor(predicate);
        Sort sort = pageable.getSort();
        // Each cursor is encoded with the same sort that orders the page, so it can be passed back
        // as after or before in the next request.
        return applyPagination(query, pageable).fetch().stream().map((node) -> {
            Cursor cursor = cursorEncoder.encode(typeInformation, sort, node);
            return new DefaultEdge<>(node, cursor);
        }).collect(Collectors.toList());
    }

    @Override
    public Edge<T> findFirstEdge(Predicate predicate, Sort sort) {
        // Sorting and limiting to one gives the first match in sort order. When nothing matches,
        // the method returns null instead of an edge.
        SpringDataMongodbQuery<T> query = applySorting(createQueryFor(predicate), sort).limit(1);
        T node = query.fetchFirst();
        if (Objects.isNull(node)) {
            return null;
        }
        Cursor cursor = cursorEncoder.encode(typeInformation, sort, node);
        return new DefaultEdge<>(node, cursor);
    }

    @Override
    public boolean hasPrevious(Cursor cursor, Predicate predicate, Sort sort) {
        // Something precedes the given cursor unless it equals the cursor of the very first match
        // of the predicate; any after/before bounds are ignored. connect only calls this when its
        // page holds an edge, which means the predicate matched something, so the first edge is
        // present.
        Edge<T> first = this.findFirstEdge(predicate, sort);
        return !equals(first.getCursor(), cursor);
    }

    @Override
    public Edge<T> findLastEdge(Predicate predicate, Sort sort) {
        // Taking the first result under the reversed sort yields the last match in the original
        // order. For example, with an ascending sort by name it returns the greatest name.
        SpringDataMongodbQuery<T> query = applySorting(createQueryFor(predicate), reverseSort(sort))
                .limit(1);
        T node = query.fetchFirst();
        if (Objects.isNull(node)) {
            return null;
        }
        // Encoded with the original sort rather than the reversed one, so this cursor compares
        // equal to a page end cursor for the same entity.
        Cursor cursor = cursorEncoder.encode(typeInformation, sort, node);
        return new DefaultEdge<>(node, cursor);
    }

    @Override
    public boolean hasNext(Cursor cursor, Predicate predicate, Sort sort) {
        Edge<T> last = this.findLastEdge(predicate, sort);
        // Same reasoning as hasPrevious, compared against the last match of the predicate instead
        // of the first.
        return !equals(last.getCursor(), cursor);
    }

    private boolean equals(Cursor lhs, Cursor rhs) {
        // Cursors match by value only, so two separately encoded cursors for the same entity and
        // sort compare equal.
        return Objects.equals(lhs.getValue(), rhs.getValue());
    }

    @Override
    public Connection<T> connect(Predicate predicate, Pageable pageable) {
        Sort sort = pageable.getSort();
        List<Edge<T>> edges = this.findAllEdge(predicate, pageable);
        // An empty page gives a null start and end. Both cursors are then null and both flags
        // false, and the short-circuits skip the first/last queries.
        Edge<T> start = Iterables.getFirst(edges, null);
        Edge<T> end = Iterables.getLast(edges, null);
        // Unpaged query, so its count covers every match of the predicate, not the page size.
        SpringDataMongodbQuery<T> query = createQueryFor(predicate);
        return new DefaultConnection<>(edges, new ConnectionPageInfo(
                Optional.ofNullable(start).map(Edge::getCursor).map(ConnectionCursor::new).orElse(null),
                Optional.ofNullable(end).map(Edge::getCursor).map(ConnectionCursor::new).orElse(null),
                Objects.nonNull(start) && this.hasPrevious(start.getCursor(), predicate, sort),
                Objects.nonNull(end) && this.hasNext(end.getCursor(), predicate, sort)),
                query.fetchCount());
    }

    protected static <E> PathBuilder<E> pathBuilderFor(EntityPath<E> path) {
        return new PathBuilder<>(path.getType(), path.getMetadata());
    }

    /**
     * Supplies the entity information whose Java type createQuery uses as the collection type to
     * load.
     */
    protected EntityInformation<T, ?> typeInformation() {
        return this.entityInformation;
    }

    private SpringDataMongodbQuery<T> createQueryFor(Predicate predicate) {
        return createQuery().where(predicate);
    }

    private SpringDataMongodbQuery<T> createQuery() {
        return new SpringDataMongodbQuery<>(this.mongoOperations, typeInformation().getJavaType());
    }

    private SpringDataMongodbQuery<T> applyAfter(SpringDataMongodbQuery<T> query, Cursor cursor, Sort sort) {
        Predicate predicate = this.cursorPredicateFactory.after(this.typeInformation, new ConnectionCursor(cursor), sort);
        // A null predicate from the factory leaves the query unbounded on this side.
        if (predicate != null) {
            query = query.where(predicate);
        }
        return query;
    }

    private SpringDataMongodbQuery<T> applyBefore(SpringDataMongodbQuery<T> query, Cursor cursor, Sort sort) {
        Predicate predicate = this.cursorPredicateFactory.before(this.typeInformation, new ConnectionCursor(cursor), sort);
        if (predicate != null) {
            query = query.where(predicate);
        }
        return query;
    }

    private SpringDataMongodbQuery<T> applyPagination(SpringDataMongodbQuery<T> query, Pageable pageable) {
        Optional<Cursor> afterOptional = Optional.ofNullable(pageable.getAfter());
        Optional<Cursor> beforeOptional = Optional.ofNullable(pageable.getBefore());
        Sort sort = pageable.getSort();
        // When both cursors are given, both predicates apply, which leaves only the matches
        // between them.
        if (afterOptional.isPresent()) {
            query = this.applyAfter(query, afterOptional.get(), sort);
        }

        if (beforeOptional.isPresent()) {
            query = this.applyBefore(query, beforeOptional.get(), sort);
        }

        Optional<Integer> offsetOptional = Optional.ofNullable(pageable.getOffset());
        Optional<Integer> firstOptional = Optional.ofNullable(pageable.getFirst());
        Optional<Integer> lastOptional = Optional.ofNullable(pageable.getLast());

        // last takes precedence. When it is present, first is ignored and offset counts back from
        // the end of the cursor-filtered matches.
        if (lastOptional.isPresent()) {
            long count = query.fetchCount();
            // Example: with 10 matches, last 3 and offset 2, end is 8 and start is 5, so the query
            // skips 5 and takes 3, the three matches just before the final two. With 2 matches and
            // last 5, start clamps to 0 and both matches are taken.
            int last = lastOptional.get();
            int offset = offsetOptional.orElse(0);
            // the offset is skipped from the end
            long end = Math.max(0L, count - offset);
            // fewer results than requested: start at the beginning instead of a negative offset
            long start = Math.max(0L, end - last);
            // none left: skip them all, as a limit must be greater than 0
            query = end > 0 ? query.offset(start).limit(end - start) : query.offset(count);
        } else {
            // Without last, offset skips from the start and first caps the page size. With neither
            // set, the whole filtered result is returned.
            offsetOptional.ifPresent(query::offset);
            firstOptional.ifPresent(query::limit);
        }
        // Sorting is added after offset and limit, but the query only runs at fetch time, and
        // MongoDB applies the sort before skip and limit.
        return applySorting(query, pageable.getSort());
    }

    /**
     * Applies the given {@link Sort} to the given {@link SpringDataMongodbQuery}.
     *
     * @param query must not be {@literal null}.
     * @param sort  must not be {@literal null}.
     */
    private SpringDataMongodbQuery<T> applySorting(SpringDataMongodbQuery<T> query, Sort sort) {

        // Specifiers are appended in the order of the sort, so the first sort property is the
        // primary key of the ordering.
        toOrderSpecifiers(sort).forEach(query::orderBy);
        return query;
    }

    /**
     * Transforms a plain {@link Sort} instance into {@link OrderSpecifier}s.
     *
     * @param sort must not be {@literal null}.
     */
    protected List<OrderSpecifier<?>> toOrderSpecifiers(Sort sort) {

        if (sort instanceof QSort) {
            // A QSort already carries Querydsl specifiers and is used as it is. A plain Sort is
            // translated one order at a time.
            return ((QSort) sort).getOrderSpecifiers();
        }

        return sort.stream().map(this::toOrder).collect(Collectors.toList());
    }

    /**
     * Transforms a plain {@link Sort.Order} into a QueryDsl specific {@link OrderSpecifier}.
     *
     * @param order must not be {@literal null}.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected OrderSpecifier<?> toOrder(Sort.Order order) {
        // Builds a path from the property name alone on the entity root.
        Expression<Object> property = builder.get(order.getProperty());
        return new OrderSpecifier(order.isAscending() ? Order.ASC : Order.DESC, property);
    }

    protected Sort reverseSort(Sort sort) {
        // Flips every order's direction while keeping the property order and each order's other
        // settings. For example, name ascending then id descending becomes name descending then id
        // ascending.
        return Sort.by(sort.stream()
                .map((order) -> order.isAscending() ? order.with(Sort.Direction.DESC) : order.with(Sort.Direction.ASC))
                .collect(Collectors.toList()));
    }

}
