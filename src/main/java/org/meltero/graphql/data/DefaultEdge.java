/*
 * Pairs a node with its connection cursor; Lombok derives accessors, equality and string form from
 * both fields.
 */
package org.meltero.graphql.data;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.meltero.data.relay.Cursor;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DefaultEdge<T> implements ConnectionEdge<T> {

    private T node;

    private ConnectionCursor cursor;

    public DefaultEdge(T node, ConnectionCursor cursor) {
        this.node = node;
        this.cursor = cursor;
    }

    /**
     * Accepts a relay Cursor and wraps it, so the stored field is still a ConnectionCursor.
     */
    public DefaultEdge(T node, Cursor cursor) {
        this.node = node;
        this.cursor = new ConnectionCursor(cursor);
    }
}
