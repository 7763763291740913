/*
 * A Connection that holds the edges, page info and total count passed to its Lombok-made
 * constructor, in field order.
 */
package org.meltero.data.relay;

import graphql.relay.PageInfo;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;

@Getter
@AllArgsConstructor
public class DefaultConnection<T> implements Connection<T> {

    private final List<Edge<T>> edges;

    private final PageInfo pageInfo;

    private final long totalCount;
}
