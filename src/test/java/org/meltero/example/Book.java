/*
 * MongoDB document of the example, with an id, title, year and nested author that the paging tests
 * sort on; Lombok supplies accessors, equals and both constructors.
 */
package org.meltero.example;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Document
public class Book {

    @Id
    private String id;

    private String title;

    private Integer year;

    private Person author;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Person {

        private String name;
    }
}
