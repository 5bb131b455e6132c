package com.amazon.rma.rs.encoding;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages a string table for writing out to a serialized message.
 */
public class StringCollector {
  /** Buffer for writing out variable-length output. */
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
  /** Wrapper for buffer that supports more advanced encoding. */
  private final DataOutput dataOutput = new DataOutputStream(buffer);
  /** Mapping from string to string table index for previously-added strings. */
  private final Map indexByString;
  /** List of strings to pre-populate the string table with. */
  private final String[] initialStrings;

  /**
   * Creates a new string collector that pre-populates the string table with the given strings.
   *
   * @param initialStrings strings to pre-load the string table with
   */
  public StringCollector(final String[] initialStrings) {
    // A null preload is treated as an empty one.
    this.initialStrings = initialStrings == null ? new String[] {} : initialStrings;
    // The capacity is twice the preload size, leaving room for added strings before the map grows.
    this.indexByString = new HashMap(this.initialStrings.length * 2);
    clear();
  }

  /**
   * Makes the collector return to initial state (as if just constructed).
   */
  public void clear() {
    buffer.reset();
    indexByString.clear();
    for (int i = 0; i < initialStrings.length; i++) {
      // Preloaded strings take indexes 0 to n-1 and are never written out, so a reader must hold
      // the same lists. Entries must be distinct: a repeated one keeps only its last index and
      // lowers the map size used to count added strings.
      indexByString.put(initialStrings[i], new Integer(i));
    }
  }

  /**
   * Returns the index at which this string should be written in the string table.
   *
   * @param string the string to check
   * @return this string's index in the string table
   * @throws IOException if an error occurs writing out the string
   */
  public int indexOf(final String string) throws IOException {
    // null is stored as "", so both share one index.
    final String key = string != null ? string : "";
    Integer index = (Integer) indexByString.get(key);
    if (index == null) {
      // New indexes continue after the preload. Example: with 3 preloaded strings, the first new
      // string gets index 3.
      index = new Integer(indexByString.size());
      indexByString.put(key, index);
      EncodingUtils.writeString(dataOutput, key);
    }
    return index;
  }

  /**
   * Includes both the size needed to store the strings themselves, as well as a varint32
   * to store the length.
   *
   * @return the size in bytes
   */
  public int getSize() {
    // Only strings added since clear are counted, because only those are serialized.
    final int tableSize = indexByString.size() - initialStrings.length;
    return EncodingUtils.varint32Size(tableSize) + buffer.size();
  }

  /**
   * Writes the size of this string table, as well as all the strings themselves,
   * to the given output stream.
   *
   * @param head head stream (for writing out size)
   * @param tail tail stream (for writing out strings)
   * @throws IOException if there is an error writing to either stream
   */
  public void writeTo(final DataOutput head, final OutputStream tail) throws IOException {
    final int tableSize = indexByString.size() - initialStrings.length;
    // In serialize, head and tail both lead into the same GZIP stream, so the count comes just
    // before the strings.
    EncodingUtils.writeVarint32(head, tableSize);
    buffer.writeTo(tail);
  }
}
