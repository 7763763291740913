/*
 * An opaque position in a paged result, carried as a string value.
 */
package org.meltero.data.relay;

public interface Cursor {

    String getValue();
}
