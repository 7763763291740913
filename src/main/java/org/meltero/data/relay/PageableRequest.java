/*
 * Holds Pageable arguments as given; the static factory of takes them in field order: after,
 * before, first, last, offset, sort.
 */
package org.meltero.data.relay;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.springframework.data.domain.Sort;

@Getter
@AllArgsConstructor(staticName = "of")
public class PageableRequest implements Pageable {

    private final Cursor after;

    private final Cursor before;

    private final Integer first;

    private final Integer last;

    private final Integer offset;

    private final Sort sort;
}
