package com.amazon.rma.rs.encoding.strings;

import java.util.Collections;

/**
 * Version 5 string lists. Their entries are not part of this library, so the lists are empty and
 * every string goes into the message's own tables.
 */
public final class StringListsV5 {
  /**
   * Same empty lists as the other versions; only the header number differs.
   */
  public static final StringLists INSTANCE = new StringLists(5, Collections.EMPTY_MAP);
}
