/*
 * Turns a domain node, under a given sort, into the cursor that marks its place.
 */
package org.meltero.data.querydsl;

import org.meltero.data.relay.Cursor;
import org.springframework.data.domain.Sort;
import org.springframework.data.util.TypeInformation;

public interface CursorEncoder {

    Cursor encode(TypeInformation<?> informationForDomainType, Sort sort, Object node);
}
