/*
 * Narrows graphql-java's Relay edge so getCursor returns the project's ConnectionCursor type.
 */
package org.meltero.graphql.data;

public interface Edge<T> extends graphql.relay.Edge<T> {

    @Override
    ConnectionCursor getCursor();

    T getNode();
}
