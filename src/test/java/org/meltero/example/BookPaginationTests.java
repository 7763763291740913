/*
 * Boots the example application against an in-memory MongoDB server started by MongoStandIn and
 * checks cursor paging end to end, through the GraphQL endpoint and the repository. Each test
 * starts from the same five books; the helpers send a books query with given arguments and read
 * titles, page flags and the end cursor back. Pages are checked forward, backward, by offset, over
 * missing values, by a nested property and on an empty collection, and a cursor with too few items
 * for its sort is refused.
 */
package org.meltero.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.querydsl.core.BooleanBuilder;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.meltero.data.relay.Connection;
import org.meltero.data.relay.PageableRequest;
import org.meltero.data.relay.SimpleCursor;
import org.meltero.example.Book.Person;
import org.meltero.graphql.data.ConnectionCursor;
import org.meltero.graphql.querydsl.CursorPredicateFactory;
import org.meltero.graphql.querydsl.GraphqlQuerydslMongoPredicateExecutor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.graphql.tester.AutoConfigureGraphQlTester;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.mapping.MongoPersistentEntity;
import org.springframework.data.mongodb.repository.support.MappingMongoEntityInformation;
import org.springframework.data.querydsl.SimpleEntityPathResolver;
import org.springframework.graphql.execution.ErrorType;
import org.springframework.graphql.test.tester.GraphQlTester;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The example application, booted on the MongoDB stand-in, paged through its GraphQL endpoint.
 */
@SpringBootTest
@AutoConfigureGraphQlTester
class BookPaginationTests {

    /**
     * Bound once when the class loads, at a free port as 0 is given, before Spring reads the port
     * below.
     */
    private static final InetSocketAddress MONGO = MongoStandIn.start(0);

    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry registry) {
        // Points Spring Data MongoDB at the port the server actually bound.
        registry.add("spring.data.mongodb.port", MONGO::getPort);
    }

    @Autowired
    private GraphQlTester tester;

    @Autowired
    private BookRepository repository;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private MongoOperations mongoOperations;

    @Autowired
    private CursorPredicateFactory cursorPredicateFactory;

    @BeforeEach
    void books() {
        // Clears what earlier tests saved, so each test starts from exactly these five books.
        repository.deleteAll();
        // saved in this order, so their ids ascend in it
        repository.saveAll(List.of(new Book(null, "Ulysses", 1922, new Person("Joyce")),
                new Book(null, "Dune", 1965, new Person("Herbert")),
                new Book(null, "Beloved", 1987, new Person("Morrison")),
                new Book(null, "Emma", 1815, new Person("Austen")),
                new Book(null, "Solaris", 1965, new Person("Lem"))));
    }

    private GraphQlTester.Response books(String arguments) {
        // Asks for each edge's title and cursor, all four page-info fields and the total count, so
        // one query serves every assertion.
        return tester.document("{ books(" + arguments + ") { edges { node { title } cursor }"
                + " pageInfo { startCursor endCursor hasPreviousPage hasNextPage } totalCount } }").execute();
    }

    private static List<String> titles(GraphQlTester.Response response) {
        // Titles in edge order; [*] collects the field from every edge.
        return response.path("books.edges[*].node.title").entityList(String.class).get();
    }

    private static void assertPage(GraphQlTester.Response response, boolean hasPreviousPage, boolean hasNextPage) {
        response.path("books.pageInfo.hasPreviousPage").entity(Boolean.class).isEqualTo(hasPreviousPage);
        response.path("books.pageInfo.hasNextPage").entity(Boolean.class).isEqualTo(hasNextPage);
    }

    private static String endCursor(GraphQlTester.Response response) {
        return response.path("books.pageInfo.endCursor").entity(String.class).get();
    }

    // pages on by each endCursor; bounded, as a page that repeats would never end
    private List<String> pageThrough(String arguments) {
        GraphQlTester.Response page = books(arguments);
        List<String> titles = new ArrayList<>(titles(page));
        // At most nine pages after the first, ten in all; with seven books at one per page, seven
        // pages are needed.
        for (int i = 0; i < 9 && page.path("books.pageInfo.hasNextPage").entity(Boolean.class).get(); i++) {
            // The cursor goes into the string literal as is: its items are URL-safe Base64 joined
            // by ".", "=" and "~", none of which needs escaping.
            page = books(arguments + ", after: \"" + endCursor(page) + "\"");
            titles.addAll(titles(page));
        }
        return titles;
    }

    @Test
    void pagesForwardByCursor() {
        // sortBy alone sorts descending: Beloved 1987, then Solaris and Dune both 1965, with
        // Solaris first as in the id order seen without sortBy.
        GraphQlTester.Response first = books("first: 2, sortBy: \"year\"");
        assertThat(titles(first)).containsExactly("Beloved", "Solaris");
        assertPage(first, false, true);
        // totalCount counts all five books, not just the two on the page.
        first.path("books.totalCount").entity(Integer.class).isEqualTo(5);

        // Dune shares its year with Solaris, the end of the first page
        GraphQlTester.Response next = books("first: 2, sortBy: \"year\", after: \"" + endCursor(first) + "\"");
        // The cursor keeps Dune, which shares Solaris's year, so it carries more than the year and
        // no 1965 book is skipped.
        assertThat(titles(next)).containsExactly("Dune", "Ulysses");
        // hasPreviousPage is set as the page starts after a cursor; Emma still follows, so
        // hasNextPage is set too.
        assertPage(next, true, true);
    }

    @Test
    void pagesBackwardAndByOffset() {
        // The first four in year order end at Ulysses, so this end cursor marks Ulysses.
        String ulysses = endCursor(books("first: 4, sortBy: \"year\""));
        GraphQlTester.Response before = books("last: 2, sortBy: \"year\", before: \"" + ulysses + "\"");
        // The two books right before Ulysses, given in sort order rather than reversed.
        assertThat(titles(before)).containsExactly("Solaris", "Dune");
        // Beloved precedes the page and Ulysses and Emma follow it, so both flags are set.
        assertPage(before, true, true);

        // more than there is: from the beginning
        GraphQlTester.Response all = books("last: 9, sortBy: \"year\"");
        // last 9 of 5 books returns them all, so neither side has another page.
        assertThat(titles(all)).containsExactly("Beloved", "Solaris", "Dune", "Ulysses", "Emma");
        // Neither flag is set when the page holds every book.
        assertPage(all, false, false);

        // offset 1 skips Beloved, then first 2 takes Solaris and Dune.
        assertThat(titles(books("first: 2, offset: 1, sortBy: \"year\""))).containsExactly("Solaris", "Dune");
        // the offset is skipped from the end
        assertThat(titles(books("last: 2, offset: 1, sortBy: \"year\""))).containsExactly("Dune", "Ulysses");
        // With last 2, offset 1 drops Emma and gives Dune and Ulysses; offset 4 drops all but
        // Beloved, fewer than asked for.
        assertThat(titles(books("last: 2, offset: 4, sortBy: \"year\""))).containsExactly("Beloved");
        // An offset of 5 skips every book and yields an empty page rather than an error.
        assertThat(titles(books("last: 2, offset: 5, sortBy: \"year\""))).isEmpty();
    }

    @Test
    void pagesByIdWithoutSortBy() {
        // Without sortBy the order is descending id, the reverse of the save order, and paging two
        // at a time by end cursors loses and repeats no book.
        assertThat(pageThrough("first: 2")).containsExactly("Solaris", "Emma", "Beloved", "Dune", "Ulysses");
    }

    @Test
    void pagesOverMissingAndEmptyValues() {
        // Two books with neither year nor author; the empty-titled one is saved first, so its id
        // is lower and it comes last where their years tie.
        repository.saveAll(List.of(new Book(null, "", null, null), new Book(null, "Beowulf", null, null)));
        // a missing year sorts below all others
        assertThat(pageThrough("first: 2, sortBy: \"year\""))
                .containsExactly("Beloved", "Solaris", "Dune", "Ulysses", "Emma", "Beowulf", "");
        // reverse gives ascending year: the two yearless books come first, tied and then in
        // ascending id order.
        assertThat(pageThrough("first: 1, sortBy: \"year\", reverse: true"))
                .containsExactly("", "Beowulf", "Emma", "Ulysses", "Dune", "Solaris", "Beloved");
        // Ascending title puts the empty string before every other title, and one-book pages prove
        // a cursor holding an empty item pages on.
        assertThat(pageThrough("first: 1, sortBy: \"title\", reverse: true"))
                .containsExactly("", "Beloved", "Beowulf", "Dune", "Emma", "Solaris", "Ulysses");
    }

    @Test
    void pagesByNestedProperty() {
        // author.name descending is Morrison, Lem, Joyce, Herbert, Austen, so Beloved precedes
        // Solaris.
        assertThat(pageThrough("first: 2, sortBy: \"author.name\""))
                .containsExactly("Beloved", "Solaris", "Ulysses", "Dune", "Emma");
    }

    @Test
    void emptyCollectionHasNoEdges() {
        // Removes the five books saved before this test, so the query runs over no documents.
        repository.deleteAll();
        GraphQlTester.Response empty = books("first: 2");
        assertThat(titles(empty)).isEmpty();
        // With no edges, neither page flag is set.
        assertPage(empty, false, false);
        empty.path("books.totalCount").entity(Integer.class).isEqualTo(0);
    }

    @Test
    void refusesCursorThatDoesNotFitTheSort() {
        // A cursor of one item, the year alone.
        String yearOnly = new ConnectionCursor(List.of("1965")).getValue();
        // Arguments are after, before, first, last, offset, sort: the one-item cursor meets a sort
        // on two properties, year and id.
        PageableRequest pageable = PageableRequest.of(new SimpleCursor(yearOnly), null, 2, null, null,
                Sort.by("year", "id"));
        // Called on the repository, the exception itself reaches the test.
        assertThatThrownBy(() -> repository.connect(new BooleanBuilder(), pageable))
                .hasMessageContaining("does not appear to be a valid cursor");

        GraphQlTester.Response response = tester.document("{ books(first: 2, sortBy: \"year\", after: \"" + yearOnly
                + "\") { totalCount } }").execute();
        // Over GraphQL the same cursor with sortBy year fails as an INTERNAL_ERROR, and books is
        // absent from the data instead of null.
        response.errors().expect(error -> error.getErrorType() == ErrorType.INTERNAL_ERROR).verify();
        response.path("books").pathDoesNotExist();
    }

    @Test
    void sortsListBySortByAndReverse() {
        // reverse gives ascending years, while sortBy alone gives descending, as in the paged
        // queries.
        tester.document("{ sortedBooks(sortBy: \"year\", reverse: true) { year } }").execute()
                .path("sortedBooks[*].year").entityList(Integer.class).containsExactly(1815, 1922, 1965, 1965, 1987);
        tester.document("{ sortedBooks(sortBy: \"year\") { year } }").execute()
                .path("sortedBooks[*].year").entityList(Integer.class).containsExactly(1987, 1965, 1965, 1922, 1815);
    }

    @Test
    void connectsThroughExecutorMadeWithPathResolver() {
        // Builds entity information from Book's mapping metadata so an executor can be made by
        // hand, outside the repository factory.
        MappingMongoEntityInformation<Book, String> information = new MappingMongoEntityInformation<>(
                (MongoPersistentEntity<Book>) mongoOperations.getConverter().getMappingContext()
                        .getRequiredPersistentEntity(Book.class));
        // Takes the default path resolver and the same cursor predicate factory bean the
        // configuration registers.
        GraphqlQuerydslMongoPredicateExecutor<Book> executor = new GraphqlQuerydslMongoPredicateExecutor<>(information,
                mongoOperations, SimpleEntityPathResolver.INSTANCE, cursorPredicateFactory);
        // Two of five books leave more, so hasNextPage is set.
        assertThat(executor.connect(new BooleanBuilder(), PageableRequest.of(null, null, 2, null, null, Sort.by("id")))
                .getPageInfo().isHasNextPage()).isTrue();
    }

    @Test
    void writesCursorAsItsPlainString() throws Exception {
        // One book sorted by id gives a single edge whose cursor value is read back.
        Connection<Book> connection = repository.connect(new BooleanBuilder(),
                PageableRequest.of(null, null, 1, null, null, Sort.by("id")));
        String cursor = connection.getEdges().get(0).getCursor().getValue();
        // Jackson must write the edge's cursor as a bare string equal to its value.
        assertThat(objectMapper.writeValueAsString(connection.getEdges().get(0)))
                .contains("\"cursor\":\"" + cursor + "\"");
    }
}
