package com.amazon.rma.rs.encoding;

import java.io.IOException;
import java.util.Map;

/**
 * Interface for a message encoding class.
 */
public interface MessageEncoder {

  /**
   * Enable/disable compression.
   */
  void setCompressed(boolean isCompressed);

  // *******************************************************
  // Write methods.

  /**
   * Write an entry event.
   */
  void writeEntry(String deviceType,
                  String deviceSN,
                  int priority,
                  long ts) throws IOException, IllegalArgumentException;

  /**
   * Write an entry event with properties.
   */
  void writeEntryWithProps(String deviceType,
                           String deviceSN,
                           int priority,
                           long ts,
                           Map props) throws IOException, IllegalArgumentException;

  /**
   * Write an entry event with an integer value.
   */
  void writeIntEntry(String deviceType,
                     String deviceSN,
                     int priority,
                     int value,
                     long ts) throws IOException, IllegalArgumentException;

  /**
   * Write an entry event with an integer value and properties.
   */
  void writeIntEntryWithProps(String deviceType,
                              String deviceSN,
                              int priority,
                              int value,
                              long ts,
                              Map props) throws IOException, IllegalArgumentException;

  /**
   * Check current encoding size.
   *
   * @return  Size of current encoded message, in bytes.
   */
  int getSizeInBytes();

  /**
   * Is the message writer full?
   */
  boolean isFull();

  /**
   * Write a marker event.
   */
  void writeMarker(String deviceType, long ts) throws IOException, IllegalArgumentException;

  /**
   * Write a marker event with the given properties.
   */
  void writeMarkerWithProps(String deviceType, long ts, Map props) throws IOException, IllegalArgumentException;

  /**
   * Write a content event.
   */
  void writeContent(
    ContentType section,
    String asin,
    String state,
    int position,
    int amount,
    int kdpId,
    long ts) throws IOException, IllegalArgumentException;

  /**
   * Write a content event with custom properties.
   */
  void writeContentWithProps(
    ContentType section,
    String asin,
    String state,
    int position,
    int amount,
    int kdpId,
    long ts,
    Map props) throws IOException, IllegalArgumentException;

  /**
   * Write a generic tag event.
   */
  void writeTag(String section, String tagName, long ts) throws IOException, IllegalArgumentException;

  /**
   * Write a generic tag event with the given properties.
   */
  void writeTagWithProps(String section, String tagName, long ts, Map props) throws IOException, IllegalArgumentException;

  /**
   * Write a generic flag event.
   */
  void writeFlag(String section, String state, long ts) throws IOException, IllegalArgumentException;

  /**
   * Write a generic flag event with custom properties.
   */
  void writeFlagWithProps(String section, String state, long ts, Map props) throws IOException, IllegalArgumentException;

  /**
   * Write an event with a 32-bit value.
   */
  void writeCount(String section, String state, int value, int option, long ts) throws IOException, IllegalArgumentException;

  /**
   * Write an event with a 32-bit value and custom properties.
   */
  void writeCountWithProps(String section, String state, int value, int option, long ts, Map props) throws IOException, IllegalArgumentException;

  /**
   * Write an event with four boolean properties.
   */
  void writeBooleans(String section, boolean big, boolean small, boolean low, boolean high, long ts) throws IOException, IllegalArgumentException;

  /**
   * Write an event with four boolean properties as well as custom metadata.
   */
  void writeBooleansWithProps(String section, boolean big, boolean small, boolean low, boolean high, long ts, Map props) throws IOException, IllegalArgumentException;

  /**
   * Write an event with the given properties map.
   */
  void writeMapEvent(String section, Map props, long ts) throws IOException, IllegalArgumentException;

  /**
   * Write an event with a boolean value and a flag.
   */
  void writeFlags(String section, String subsection, boolean boolValue, boolean flag, long ts) throws IOException, IllegalArgumentException;

  /**
   * Write an event with a boolean value, a flag, and custom properties.
   */
  void writeFlagsWithProps(String section, String subsection, boolean boolValue, boolean flag, long ts, Map props) throws IOException, IllegalArgumentException;

  /**
   * Write an event with an integer value and a flag.
   */
  void writeIntFlag(String section, String subsection, int integer, boolean flag, long ts) throws IOException, IllegalArgumentException;

  /**
   * Write an event with an integer value, a flag, and custom properties.
   */
  void writeIntFlagWithProps(String section, String subsection, int integer, boolean flag, long ts, Map props) throws IOException, IllegalArgumentException;

  /**
   * Write an event with a string value and a flag.
   */
  void writeStringFlag(String section, String subsection, String string, boolean flag, long ts) throws IOException, IllegalArgumentException;

  /**
   * Write an event with a string value, a flag, and custom properties.
   */
  void writeStringFlagWithProps(String section, String subsection, String string, boolean flag, long ts, Map props) throws IOException, IllegalArgumentException;

  /**
   * Write a signal event.
   */
  void writeSignal(String section, long ts) throws IOException, IllegalArgumentException;

  /**
   * Write a signal event and custom properties.
   */
  void writeSignalWithProps(String section, long ts, Map props) throws IOException, IllegalArgumentException;

  // *******************************************************
  // Object Encode Methods.

  /**
   * Get the encoded object.
   */
  byte[] getBlock(long ts) throws IOException, IllegalArgumentException;

  /**
   * Get the encoded object, using the given padding flag.
   */
  byte[] getBlockPadded(long ts, boolean padding) throws IOException, IllegalArgumentException;

}
