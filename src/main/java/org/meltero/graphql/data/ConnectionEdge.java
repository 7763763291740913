/*
 * Joins the relay Edge and graphql-java Edge contracts, fixing the cursor type to
 * ConnectionCursor.
 */
package org.meltero.graphql.data;

import org.meltero.data.relay.Edge;

public interface ConnectionEdge<T> extends Edge<T>, graphql.relay.Edge<T> {

    @Override
    T getNode();

    @Override
    ConnectionCursor getCursor();

}
