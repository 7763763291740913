/*
 * Immutable page metadata for a graphql-java relay connection: the cursors of the first and last
 * edge on a page, and whether more matches exist before and after it. The executor's connect
 * method builds one for each page it returns.
 */
package org.meltero.graphql.data;

import graphql.relay.PageInfo;

public class ConnectionPageInfo implements PageInfo {

    private final ConnectionCursor startCursor;
    private final ConnectionCursor endCursor;
    private final Boolean hasPreviousPage;
    private final Boolean hasNextPage;

    public ConnectionPageInfo(ConnectionCursor startCursor, ConnectionCursor endCursor, Boolean hasPreviousPage, Boolean hasNextPage) {
        this.startCursor = startCursor;
        this.endCursor = endCursor;
        this.hasPreviousPage = hasPreviousPage;
        this.hasNextPage = hasNextPage;
    }

    /**
     * Unboxes the stored flag, so a null passed to the constructor throws NullPointerException
     * here. The Boolean getters below return the value exactly as it was given.
     */
    public boolean isHasPreviousPage() {
        return hasPreviousPage;
    }

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    @Override
    public ConnectionCursor getStartCursor() {
        return startCursor;
    }

    @Override
    public ConnectionCursor getEndCursor() {
        return endCursor;
    }

    public Boolean getHasPreviousPage() {
        return hasPreviousPage;
    }

    public Boolean getHasNextPage() {
        return hasNextPage;
    }
}
