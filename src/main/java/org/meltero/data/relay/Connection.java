/*
 * A Relay-style page: its edges, its page info and a total count.
 */
package org.meltero.data.relay;

import graphql.relay.PageInfo;

import java.util.List;

public interface Connection<T> {

    List<Edge<T>> getEdges();

    PageInfo getPageInfo();

    long getTotalCount();
}
