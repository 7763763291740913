/*
 * Pairs one node of a page with the cursor that marks its place.
 */
package org.meltero.data.relay;

public interface Edge<T> {

    T getNode();

    Cursor getCursor();
}
