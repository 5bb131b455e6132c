package com.amazon.rma.rs.encoding.strings;

import java.util.Map;

/**
 * A versioned set of named string lists that the encoders preload into their string tables.
 */
public class StringLists {
  /** Version written into every message header, naming the lists the string indexes refer to. */
  public final int version;

  /** Map from list name to {@code String[]}; a missing name means no preloaded strings. */
  public final Map namedLists;

  /**
   * Creates string lists of the given version.
   *
   * @param version the list version written into message headers
   * @param lists map from list name to {@code String[]}
   */
  public StringLists(final int version, final Map lists) {
    this.version = version;
    // Keeps the caller's map itself, not a copy, so later changes to it show through.
    this.namedLists = lists;
  }
}
