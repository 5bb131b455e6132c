package com.amazon.rma.rs.encoding;

import java.io.IOException;
import java.util.Map;

/**
 * Interface for a message encoding class.
 */
public interface MessageEncoder {

  /**
   * Discard all recorded events and start a new batch.
   */
  void reset(boolean forceSequenceReset);

  // *******************************************************
  // Write methods.

  /**
   * Record a point event.
   */
  void recordPoint(String context,
                   String pointType,
                   int position,
                   long timestamp) throws IOException, IllegalArgumentException;

  /**
   * Record a point event with metadata.
   */
  void recordPointWithMetadata(String context,
                               String pointType,
                               int position,
                               long timestamp,
                               Map metadata) throws IOException, IllegalArgumentException;

  /**
   * Record a span event.
   */
  void recordSpan(String context,
                  String spanType,
                  int start,
                  int end,
                  long timestamp) throws IOException, IllegalArgumentException;

  /**
   * Record a span event with metadata.
   */
  void recordSpanWithMetadata(String context,
                              String spanType,
                              int start,
                              int end,
                              long timestamp,
                              Map metadata) throws IOException, IllegalArgumentException;

  /**
   * Check current encoding size.
   *
   * @return  Size of current encoded message, in bytes.
   */
  int getSizeInBytes();

  /**
   * Does the current batch hold any events?
   */
  boolean hasEvents();

  /**
   * Record a context event.
   */
  void recordContext(String context, long timestamp) throws IOException, IllegalArgumentException;

  /**
   * Record a context event with metadata.
   */
  void recordContextWithMetadata(String context, long timestamp, Map metadata) throws IOException, IllegalArgumentException;

  /**
   * Record a content event.
   */
  void recordContent(
    ContentType type,
    String name,
    String text,
    int count,
    int location1,
    int location2,
    long timestamp) throws IOException, IllegalArgumentException;

  /**
   * Record a content event with metadata.
   */
  void recordContentWithMetadata(
    ContentType type,
    String name,
    String text,
    int count,
    int location1,
    int location2,
    long timestamp,
    Map metadata) throws IOException, IllegalArgumentException;

  /**
   * Record a reference event.
   */
  void recordReference(String context, String target, long timestamp) throws IOException, IllegalArgumentException;

  /**
   * Record a reference event with metadata.
   */
  void recordReferenceWithMetadata(String context, String target, long timestamp, Map metadata) throws IOException, IllegalArgumentException;

  /**
   * Record an action event.
   */
  void recordAction(String context, String actionId, long timestamp) throws IOException, IllegalArgumentException;

  /**
   * Record an action event with metadata.
   */
  void recordActionWithMetadata(String context, String actionId, long timestamp, Map metadata) throws IOException, IllegalArgumentException;

  /**
   * Record an action span event.
   */
  void recordActionSpan(String context, String actionId, int start, int end, long timestamp) throws IOException, IllegalArgumentException;

  /**
   * Record an action span event with metadata.
   */
  void recordActionSpanWithMetadata(String context, String actionId, int start, int end, long timestamp, Map metadata) throws IOException, IllegalArgumentException;

  /**
   * Record an auxiliary content event with its four flags.
   */
  void recordAuxContent(String auxContentType, boolean primaryContent, boolean repeatedContent, boolean interactiveContent, boolean recommendedContent, long timestamp) throws IOException, IllegalArgumentException;

  /**
   * Record an auxiliary content event with its four flags and metadata.
   */
  void recordAuxContentWithMetadata(String auxContentType, boolean primaryContent, boolean repeatedContent, boolean interactiveContent, boolean recommendedContent, long timestamp, Map metadata) throws IOException, IllegalArgumentException;

  /**
   * Record a metadata event for a context.
   */
  void recordMetadata(String context, Map metadata, long timestamp) throws IOException, IllegalArgumentException;

  /**
   * Record a boolean setting event.
   */
  void recordBooleanSetting(String context, String settingId, boolean value, boolean force, long timestamp) throws IOException, IllegalArgumentException;

  /**
   * Record a boolean setting event with metadata.
   */
  void recordBooleanSettingWithMetadata(String context, String settingId, boolean value, boolean force, long timestamp, Map metadata) throws IOException, IllegalArgumentException;

  /**
   * Record an integer setting event.
   */
  void recordIntSetting(String context, String settingId, int value, boolean force, long timestamp) throws IOException, IllegalArgumentException;

  /**
   * Record an integer setting event with metadata.
   */
  void recordIntSettingWithMetadata(String context, String settingId, int value, boolean force, long timestamp, Map metadata) throws IOException, IllegalArgumentException;

  /**
   * Record a string setting event.
   */
  void recordStringSetting(String context, String settingId, String value, boolean force, long timestamp) throws IOException, IllegalArgumentException;

  /**
   * Record a string setting event with metadata.
   */
  void recordStringSettingWithMetadata(String context, String settingId, String value, boolean force, long timestamp, Map metadata) throws IOException, IllegalArgumentException;

  /**
   * Record a marker event.
   */
  void recordMarker(String context, long timestamp) throws IOException, IllegalArgumentException;

  /**
   * Record a marker event with metadata.
   */
  void recordMarkerWithMetadata(String context, long timestamp, Map metadata) throws IOException, IllegalArgumentException;

  // *******************************************************
  // Object Encode Methods.

  /**
   * Serialize the current batch into a message.
   */
  byte[] serialize(long sentTimestamp) throws IOException, IllegalArgumentException;

  /**
   * Serialize the current batch into a message, publishing it first when asked.
   */
  byte[] serializeAndPublish(long timestamp, boolean publish) throws IOException, IllegalArgumentException;

}
