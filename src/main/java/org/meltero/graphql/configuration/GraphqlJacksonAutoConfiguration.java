/*
 * Registers a Spring Boot customizer that changes the Jackson object mapper builder before the
 * application's mapper is built. It keeps every property in the output, null ones included, and
 * writes each Cursor as a bare JSON string instead of an object.
 */
package org.meltero.graphql.configuration;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.meltero.data.relay.Cursor;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class GraphqlJacksonAutoConfiguration {

    @Bean
    public Jackson2ObjectMapperBuilderCustomizer graphqlJackson2ObjectMapperBuilderCustomizer() {
        // The lambda runs against the builder that Spring Boot passes in, so exposing it as a bean
        // is what applies these settings.
        return jacksonObjectMapperBuilder -> {
            // ALWAYS writes null-valued properties as null rather than leaving them out.
            jacksonObjectMapperBuilder.serializationInclusion(JsonInclude.Include.ALWAYS);
            // Cursors are written as their plain string value
            jacksonObjectMapperBuilder.serializerByType(Cursor.class, new StdSerializer<Cursor>(Cursor.class) {

                @Override
                public void serialize(Cursor value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                    gen.writeString(value.getValue());
                }
            });
        };
    }
}
