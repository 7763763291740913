/*
 * Resolves a Sort argument for GraphQL controller methods from the sortBy and reverse query
 * arguments. It matches the sort part of the Pageable resolver but does not add an id tie-breaker.
 */
package org.meltero.graphql.resolver;

import graphql.schema.DataFetchingEnvironment;

import java.util.Optional;

import org.springframework.core.MethodParameter;
import org.springframework.data.domain.Sort;
import org.springframework.graphql.data.method.HandlerMethodArgumentResolver;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

public class SortMethodArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(@NonNull MethodParameter parameter) {
        // The type must match exactly, so parameters declared as Sort subclasses are not handled.
        return Sort.class.equals(parameter.getParameterType());
    }

    @Override
    @Nullable
    public Object resolveArgument(@NonNull MethodParameter parameter, @NonNull DataFetchingEnvironment environment) throws Exception {
        Boolean reverseBoolean = environment.getArgument("reverse");
        boolean reverse = Optional.ofNullable(reverseBoolean).orElse(false);
        // Descending by default, ascending when reversed
        Sort.Direction direction = reverse ? Sort.Direction.ASC : Sort.Direction.DESC;
        Sort sort = Sort.unsorted();
        String sortBy = environment.getArgument("sortBy");
        if (sortBy != null) {
            sort = Sort.by(direction, sortBy);
        }
        // Without sortBy the result is Sort.unsorted(), and reverse then has no effect.
        return sort;
    }
}
