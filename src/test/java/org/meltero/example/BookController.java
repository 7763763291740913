/*
 * GraphQL controller of the example: books returns a connection from the repository's connect,
 * sortedBooks a plain sorted list, and addBook saves one book.
 */
package org.meltero.example;

import com.querydsl.core.BooleanBuilder;
import lombok.RequiredArgsConstructor;
import org.meltero.data.relay.Connection;
import org.meltero.data.relay.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.graphql.data.method.annotation.Argument;
import org.springframework.graphql.data.method.annotation.MutationMapping;
import org.springframework.graphql.data.method.annotation.QueryMapping;
import org.springframework.stereotype.Controller;

import java.util.List;

@Controller
@RequiredArgsConstructor
public class BookController {

    private final BookRepository repository;

    @QueryMapping
    public Connection<Book> books(Pageable pageable) {
        // An empty BooleanBuilder filters nothing, so every book is paged, with pageable carrying
        // the cursors, counts and sort.
        return repository.connect(new BooleanBuilder(), pageable);
    }

    @QueryMapping
    public List<Book> sortedBooks(Sort sort) {
        return repository.findAll(sort);
    }

    @MutationMapping
    public Book addBook(@Argument String title, @Argument Integer year, @Argument String author) {
        // A null id lets the store assign one, and a null author stays null instead of becoming a
        // Person without a name.
        return repository.save(new Book(null, title, year, author == null ? null : new Book.Person(author)));
    }
}
