package org.meltero.data.relay;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A {@link Cursor} holding the string that a client sent.
 */
@Getter
@RequiredArgsConstructor
public class SimpleCursor implements Cursor {

    private final String value;

    /**
     * A null string gives no cursor, so absent arguments stay null.
     */
    public static SimpleCursor ofNullable(String value) {
        return value == null ? null : new SimpleCursor(value);
    }
}
