package com.amazon.rma.rs.encoding.strings;

import java.util.Collections;

/**
 * Version 0 string lists. Their entries are not part of this library, so the lists are empty and
 * every string goes into the message's own tables.
 */
public final class StringListsV0 {
  /**
   * An immutable empty map: every lookup misses and any put throws.
   */
  public static final StringLists INSTANCE = new StringLists(0, Collections.EMPTY_MAP);
}
