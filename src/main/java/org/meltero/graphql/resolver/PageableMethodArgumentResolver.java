/*
 * Builds a Pageable argument for GraphQL controller methods from the relay-style query arguments
 * after, before, first, last and offset, plus sortBy and reverse. Spring GraphQL calls
 * supportsParameter to choose this resolver, then calls resolveArgument to read those arguments
 * from the DataFetchingEnvironment.
 */
package org.meltero.graphql.resolver;

import graphql.schema.DataFetchingEnvironment;

import java.util.Optional;

import org.meltero.data.relay.Pageable;
import org.meltero.data.relay.PageableRequest;
import org.meltero.data.relay.SimpleCursor;
import org.springframework.core.MethodParameter;
import org.springframework.data.domain.Sort;
import org.springframework.graphql.data.method.HandlerMethodArgumentResolver;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

public class PageableMethodArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(@NonNull MethodParameter parameter) {
        // Only parameters declared exactly as Pageable match, so subtypes and supertypes are not
        // resolved here.
        return Pageable.class.equals(parameter.getParameterType());
    }

    @Override
    @Nullable
    public Object resolveArgument(@NonNull MethodParameter parameter, @NonNull DataFetchingEnvironment environment) throws Exception {
        SimpleCursor after = SimpleCursor.ofNullable(environment.getArgument("after"));
        SimpleCursor before = SimpleCursor.ofNullable(environment.getArgument("before"));
        Integer first = environment.getArgument("first");
        Integer last = environment.getArgument("last");
        Integer offset = environment.getArgument("offset");
        Boolean reverseBoolean = environment.getArgument("reverse");
        // A missing reverse argument is treated as false.
        boolean reverse = Optional.ofNullable(reverseBoolean).orElse(false);
        // Descending by default, ascending when reversed
        Sort.Direction direction = reverse ? Sort.Direction.ASC : Sort.Direction.DESC;
        Sort sort = Sort.unsorted();
        String sortBy = environment.getArgument("sortBy");
        if (sortBy != null) {
            sort = Sort.by(direction, sortBy);
        }
        // Cursors are made from the sort's properties: the id keeps each of them distinct
        return PageableRequest.of(after, before, first, last, offset, sort.and(Sort.by(direction, "id")));
    }
}
