/*
 * Paging request: after/before cursors, first/last counts, an offset and a sort.
 */
package org.meltero.data.relay;

import org.springframework.data.domain.Sort;

public interface Pageable {

    Cursor getAfter();

    Cursor getBefore();

    Integer getFirst();

    Integer getLast();

    Integer getOffset();

    Sort getSort();
}
