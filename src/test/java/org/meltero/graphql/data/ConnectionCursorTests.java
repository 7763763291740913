/*
 * Round-trips cursor items through the string value and back, covering a null, an empty string and
 * an item holding the separator and marker characters.
 */
package org.meltero.graphql.data;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.meltero.data.relay.SimpleCursor;

import static org.assertj.core.api.Assertions.assertThat;

class ConnectionCursorTests {

    @Test
    void valueGivesBackTheSameItems() {
        List<String> items = Arrays.asList("1965", null, "", "a.b=~");
        String value = new ConnectionCursor(items).getValue();
        assertThat(new ConnectionCursor(new SimpleCursor(value)).getItems()).isEqualTo(items);
    }
}
