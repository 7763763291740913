package org.meltero.graphql.data;

import lombok.Getter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.meltero.data.relay.Cursor;

/**
 * A cursor made of one string item per sort order. Its value is opaque: each item is written in URL-safe Base64
 * behind {@value #ITEM}, a null item as {@value #NULL_ITEM}, and the items are joined by {@value #SEPARATOR}.
 */
@Getter
public class ConnectionCursor implements Cursor, graphql.relay.ConnectionCursor {

    private static final String ITEM = "=";
    private static final String NULL_ITEM = "~";
    private static final String SEPARATOR = ".";

    private final List<String> items;

    public ConnectionCursor(List<String> items) {
        this.items = items;
    }

    public ConnectionCursor(Cursor cursor) {
        this(decode(cursor.getValue()));
    }

    private static List<String> decode(String value) {
        // An empty value means no items; splitting it would give one empty item, whose substring
        // would throw.
        if (value.isEmpty()) {
            return List.of();
        }
        // The separator is escaped because split takes a regex, where a lone dot matches any
        // character.
        return Arrays.stream(value.split("\\" + SEPARATOR, -1))
                .map(item -> NULL_ITEM.equals(item) ? null
                        : new String(Base64.getUrlDecoder().decode(item.substring(ITEM.length())), StandardCharsets.UTF_8))
                .collect(Collectors.toList());
    }

    @Override
    public String getValue() {
        // URL-safe Base64 without padding has no =, ~ or ., so markers and separator cannot clash:
        // ["1965", null] gives "=MTk2NQ.~", [""] gives "=", [] gives "".
        return items.stream()
                .map(item -> item == null ? NULL_ITEM
                        : ITEM + Base64.getUrlEncoder().withoutPadding().encodeToString(item.getBytes(StandardCharsets.UTF_8)))
                .collect(Collectors.joining(SEPARATOR));
    }

    // GraphQL writes a String field from toString()
    @Override
    public String toString() {
        return getValue();
    }
}
