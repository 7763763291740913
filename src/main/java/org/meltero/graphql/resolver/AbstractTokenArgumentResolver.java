/*
 * Resolves Spring GraphQL handler parameters that carry a given annotation. A subclass supplies
 * the value lookup, whether the annotation requires a value and the reaction to a missing one.
 * resolveArgument ties these together, unwrapping Optional first and turning null into false for a
 * primitive boolean.
 */
package org.meltero.graphql.resolver;

import graphql.schema.DataFetchingEnvironment;

import java.lang.annotation.Annotation;

import org.springframework.core.MethodParameter;
import org.springframework.graphql.data.method.HandlerMethodArgumentResolver;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;

public abstract class AbstractTokenArgumentResolver<A extends Annotation> implements HandlerMethodArgumentResolver {
    /**
     * The annotation whose presence on a parameter selects this resolver.
     */
    private Class<A> annotationClass;

    public AbstractTokenArgumentResolver(Class<A> annotationClass) {
        this.annotationClass = annotationClass;
    }

    public boolean supportsParameter(@NonNull MethodParameter parameter) {
        return parameter.hasParameterAnnotation(annotationClass);
    }

    public abstract boolean isRequired(A annotation);

    @Nullable
    public Object resolveArgument(@NonNull MethodParameter parameter, @NonNull DataFetchingEnvironment environment)
            throws Exception {
        A annotation = parameter.getParameterAnnotation(annotationClass);
        Assert.state(annotation != null, "No " + annotationClass.getSimpleName() + " annotation");
        // Unwraps Optional so resolveValue and the type check see the inner type; an Optional
        // parameter never counts as missing.
        MethodParameter nestedParameter = parameter.nestedIfOptional();
        Object arg = resolveValue(nestedParameter, environment);
        if (arg == null) {
            if (isRequired(annotation) && !nestedParameter.isOptional()) {
                // A subclass may throw here; if it returns, resolution falls through to the null
                // handling below.
                handleMissingValue(parameter);
            }
            arg = handleNullValue(arg, nestedParameter.getNestedParameterType());
        }
        return arg;
    }

    protected abstract void handleMissingValue(MethodParameter parameter);

    // A primitive boolean parameter cannot take null, so it defaults to false.
    @Nullable
    private Object handleNullValue(@Nullable Object value, Class<?> paramType) {
        if (value == null && boolean.class.equals(paramType)) {
            return Boolean.FALSE;
        }
        return value;
    }

    @Nullable
    protected abstract Object resolveValue(MethodParameter parameter, DataFetchingEnvironment environment);
}
