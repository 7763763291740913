/*
 * Checks AbstractTokenArgumentResolver through a minimal subclass bound to the Token test
 * annotation. The subclass reads the token argument from the fetching environment and throws when
 * a required value is missing. The test resolves parameters of handle against environments built
 * from argument maps: a present value, a missing required value and a missing optional primitive.
 */
package org.meltero.graphql.resolver;

import graphql.schema.DataFetchingEnvironment;
import graphql.schema.DataFetchingEnvironmentImpl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.MethodParameter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class AbstractTokenArgumentResolverTests {

    /**
     * RUNTIME retention lets the resolver find the annotation on a parameter by reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Token {
        boolean required() default true;
    }

    /**
     * Subclass with only the hooks the base class asks for, each as small as the test needs.
     */
    static class TokenArgumentResolver extends AbstractTokenArgumentResolver<Token> {

        TokenArgumentResolver() {
            super(Token.class);
        }

        @Override
        public boolean isRequired(Token annotation) {
            return annotation.required();
        }

        @Override
        protected void handleMissingValue(MethodParameter parameter) {
            // Thrown message is what the test matches, so both must change together.
            throw new IllegalStateException("Missing token");
        }

        @Override
        protected Object resolveValue(MethodParameter parameter, DataFetchingEnvironment environment) {
            // Null when the map has no token, which sends a required parameter to
            // handleMissingValue.
            return environment.getArgument("token");
        }
    }

    /**
     * Signatures only: the first parameter needs a token, the second is an optional primitive
     * boolean.
     */
    void handle(@Token String token, @Token(required = false) boolean flag) {
    }

    private static DataFetchingEnvironment environment(Map<String, Object> arguments) {
        return DataFetchingEnvironmentImpl.newDataFetchingEnvironment().arguments(arguments).build();
    }

    @Test
    void resolvesAnnotatedArguments() throws Exception {
        // Looked up by its parameter types, which must match handle's signature.
        Method handle = getClass().getDeclaredMethod("handle", String.class, boolean.class);
        MethodParameter token = new MethodParameter(handle, 0);
        TokenArgumentResolver resolver = new TokenArgumentResolver();

        // A present token comes back as given.
        assertThat(resolver.resolveArgument(token, environment(Map.of("token", "abc")))).isEqualTo("abc");
        // A required token absent from the map reaches handleMissingValue, whose exception
        // propagates.
        assertThatThrownBy(() -> resolver.resolveArgument(token, environment(Map.of()))).hasMessage("Missing token");
        // The optional boolean with no argument comes back as false rather than null.
        assertThat(resolver.resolveArgument(new MethodParameter(handle, 1), environment(Map.of()))).isEqualTo(false);
    }
}
