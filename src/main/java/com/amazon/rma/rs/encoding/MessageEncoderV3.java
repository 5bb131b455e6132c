package com.amazon.rma.rs.encoding;

import com.amazon.rma.rs.encoding.strings.StringLists;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Encodes batches of events into a compressed message.  Every batch carries a
 * unique ID, and each event can carry an optional map of metadata.  Event
 * types and boolean flags are bit-packed separately from the event body.
 */
public class MessageEncoderV3 implements ExtendedMessageEncoder {
  public static final int typeContextOnly = 0;
  public static final int typeAction = 1;
  public static final int typeContext = 2;
  public static final int typeSpan = 3;
  public static final int typeContextPair = 4;
  public static final int typeMetadata = 5;
  public static final int typeBoolSetting = 6;
  public static final int typeIntSetting = 7;
  public static final int typeStringSetting = 8;
  public static final int typeActionSpan = 9;
  public static final int typeAuxContent = 10;
  public static final int typePoint = 11;
  public static final int typeContent = 12;
  /**
   * The format version that serialize writes as its uncompressed leading varint and that
   * getSizeInBytes counts. It shares the value 3 with typeSpan.
   */
  public static final int typeSpanAlias = 3;

  // When packing metadata, so the unpacker knows which type the value is
  public static final int valueKindString = 0;
  public static final int valueKindBoolean = 1;
  public static final int valueKindInteger = 2;
  public static final int valueKindLong = 3;

  private final int version;
  private final StringCollector contextCollector;
  private final StringCollector pointTypeCollector;
  private final StringCollector spanTypeCollector;
  private final StringCollector actionIdCollector;
  private final StringCollector auxContentTypeCollector;
  private final StringCollector settingIdCollector;
  private final StringCollector settingValueCollector;
  private final StringCollector metadataKeyCollector;
  private final StringCollector metadataValueCollector;
  private final StringCollector contentCollector;
  private final TimeDedupedEventHistory eventHistory;
  // holds the compressed output built by serialize()
  private final ByteArrayOutputStream compressedBuffer;
  private final ByteArrayOutputStream bodyBuffer; // accumulated batch body buffer
  private final DataOutput bodyOutput; // writes into bodyBuffer
  private final BitPacker flagBits; // bit-packed event types and flags in batch

  // event sequencing state
  private long lastTimestamp = -1;
  /**
   * -1 means no position has been written in this batch yet. Every position passed in is checked
   * to be non-negative first, so the sentinel never matches a real position. lastTimestamp uses -1
   * the same way for the bucketed time.
   */
  private int lastPosition = -1;

  private int eventCount;              // number of events in current batch
  private long resetCount;             // number of resets since the event history was last cleared
  private UUID batchId;

  /**
   * Constructs an encoder using the given event history and string lists.
   * @param eventHistory history used to suppress repeated setting events; may be null
   * @param lists The string lists used by the encoder
   */
  public MessageEncoderV3(final TimeDedupedEventHistory eventHistory, final StringLists lists) {
    // Unlike the other collectors, this one is not seeded from a named list in lists.
    this.contentCollector = new StringCollector(new String[0]);
    this.batchId = UUID.randomUuid();
    this.compressedBuffer = new ByteArrayOutputStream(6000);
    this.bodyBuffer = new ByteArrayOutputStream(6000);
    this.bodyOutput = new DataOutputStream(this.bodyBuffer);
    this.flagBits = new BitPacker();
    this.eventHistory = eventHistory;
    this.version = lists.version;
    // Each named list is cast to String[], so an entry of any other type throws ClassCastException
    // here, while the encoder is being built.
    this.contextCollector = new StringCollector((String[]) lists.namedLists.get("context"));
    this.pointTypeCollector = new StringCollector((String[]) lists.namedLists.get("pointType"));
    this.spanTypeCollector = new StringCollector((String[]) lists.namedLists.get("spanType"));
    this.actionIdCollector = new StringCollector((String[]) lists.namedLists.get("actionID"));
    this.auxContentTypeCollector = new StringCollector((String[]) lists.namedLists.get("auxContentType"));
    this.settingIdCollector = new StringCollector((String[]) lists.namedLists.get("settingID"));
    this.settingValueCollector = new StringCollector((String[]) lists.namedLists.get("settingValue"));
    this.metadataKeyCollector = new StringCollector((String[]) lists.namedLists.get("metadataKey"));
    this.metadataValueCollector = new StringCollector((String[]) lists.namedLists.get("metadataValue"));
  }


  /**
   * Starts a new batch with a fresh batch ID, clearing all string collectors,
   * buffered events and sequencing state.  The reset count goes back to zero
   * when the event history is cleared and is incremented otherwise.
   *
   * @param clearEventHistory true to also clear the event history
   */
  public synchronized void reset(boolean clearEventHistory) {
    // Clearing the history restarts the count at 0. Any other reset counts one more reset against
    // the same history.
    if (clearEventHistory) {
      if (this.eventHistory != null) {
        this.eventHistory.clear();
      }
      this.resetCount = 0;
    } else {
      this.resetCount++;
    }

    this.contextCollector.clear();
    this.pointTypeCollector.clear();
    this.spanTypeCollector.clear();
    this.actionIdCollector.clear();
    this.auxContentTypeCollector.clear();
    this.settingIdCollector.clear();
    this.settingValueCollector.clear();
    this.metadataKeyCollector.clear();
    this.metadataValueCollector.clear();
    this.contentCollector.clear();

    // The body bytes, the flag bits and both sequencing sentinels are cleared together. A decoder
    // sees delta-encoded times and positions only relative to earlier events in the same batch.
    this.bodyBuffer.reset();
    this.flagBits.clear();

    this.lastTimestamp = -1;
    this.lastPosition = -1;

    this.eventCount = 0;

    // Every batch, including one started by reset, gets its own ID. writeUuid overwrites it
    // afterwards.
    this.batchId = UUID.randomUuid();
  }


  /**
   * Adds a Point event to the current batch.
   *
   * @param context the context in which the point occurred
   * @param type the type of the point
   * @param position the position of the point
   * @param timestamp the time of the point
   */
  public synchronized void recordPoint(final String context, final String type,
                                    final int position, final long timestamp)
      throws IOException {
      recordPointWithMetadata(context, type, position, timestamp, null);
  }


  /**
   * Adds a Point event to the current batch.
   *
   * @param context the context in which the point occurred
   * @param type the type of the point
   * @param position the position of the point
   * @param timestamp the time of the point
   * @param metadata an optional map of metadata
   */
  public synchronized void recordPointWithMetadata(final String context, final String type,
                                    final int position, final long timestamp,
                                    final Map metadata) throws IOException {
    validateInputs(timestamp, metadata);
    requireContext(context);

    if (type == null) {
      throw new IllegalArgumentException("Point type cannot be null");
    } else if (position < 0) {
      throw new IllegalArgumentException("Invalid position " + position);
    }

    // Field order after the header is the wire layout for this event type: context index,
    // point-type index, then position.
    writeHeader(typePoint, timestamp, metadata);
    writeStringIndex(this.contextCollector, context);
    writeStringIndex(this.pointTypeCollector, type);
    // A point's position is written as a signed delta, because it may fall before the previous
    // position.
    writePosition(position, false);
  }


  /**
   * Adds an Span event to the current batch.
   *
   * @param context the context in which the span occurred
   * @param type the type of the span
   * @param start the start position of the span
   * @param end the end position of the span
   * @param timestamp the time of the span
   */
  public synchronized void recordSpan(final String context, final String type,
                                   final int start, final int end,
                                   final long timestamp) throws IOException {
    recordSpanWithMetadata(context, type, start, end, timestamp, null);
  }


  /**
   * Adds an Span event to the current batch.
   *
   * @param context the context in which the span occurred
   * @param type the type of the span
   * @param start the start position of the span
   * @param end the end position of the span
   * @param timestamp the time of the span
   * @param metadata an optional map of metadata
   */
  public synchronized void recordSpanWithMetadata(final String context, final String type,
                                   final int start, final int end,
                                   final long timestamp, final Map metadata)
      throws IOException {
    validateInputs(timestamp, metadata);
    requireContext(context);

    if (type == null) {
      throw new IllegalArgumentException("Span type cannot be null");
    } else if (start < 0 || end < start) {
      throw new IllegalArgumentException("Invalid position range [" +
          start + ", " + end + "]");
    }

    writeHeader(typeSpan, timestamp, metadata);
    writeStringIndex(this.contextCollector, context);
    writeStringIndex(this.spanTypeCollector, type);
    // The start of a span is a signed delta from the previous position and may be negative.
    writePosition(start, false);
    // The end is a delta from this span's start, which writePosition has just stored. Since end >=
    // start was checked, the delta is never negative and is written unsigned. For example, start 8
    // and end 12 write 4.
    writePosition(end, true);
  }


  /**
   * Returns an estimate of the uncompressed size of the current batch, in
   * bytes.
   *
   * @return the size of the batch
   */
  public synchronized int getSizeInBytes() {
    // This is the uncompressed size only. The leading varint is counted although serialize
    // writes it outside the GZIP stream. 16 is the two UUID longs and 8 is the timestamp long.
    // GZIP framing and compression are not counted.
    return EncodingUtils.varint32Size(typeSpanAlias) + 16 + // UUID
        EncodingUtils.varint64Size(this.resetCount) + 8 + // timestamp
        EncodingUtils.varint32Size(this.version) + // string list version
        this.contextCollector.getSize() + this.pointTypeCollector.getSize() +
        this.spanTypeCollector.getSize() +
        this.actionIdCollector.getSize() + this.auxContentTypeCollector.getSize() +
        this.settingIdCollector.getSize() + this.settingValueCollector.getSize() +
        this.metadataKeyCollector.getSize() + this.metadataValueCollector.getSize() +
        this.contentCollector.getSize() +  // serialized string forms
        EncodingUtils.varint32Size(this.eventCount) + // eventCount
        EncodingUtils.varint32Size(this.flagBits.getSize()) +  // flagGroup size
        this.flagBits.getSize() +  // bit-packed flags
        this.bodyBuffer.size();               // body bytes (w/o GZIP overhead)
  }


  public synchronized boolean hasEvents() {
    return this.eventCount > 0;
  }


  /**
   * Adds a Context event to the currently building message.
   *
   * @param context the ID of the context to add
   * @param timestamp the timestamp in milliseconds
   */
  public synchronized void recordContext(final String context,
                                      final long timestamp) throws IOException {
    recordContextWithMetadata(context, timestamp, null);
  }


  /**
   * Adds a Context event to the currently building message.
   *
   * @param context the ID of the context to add
   * @param timestamp the timestamp in milliseconds
   * @param metadata an optional map of metadata
   */
  public synchronized void recordContextWithMetadata(final String context,
                                      final long timestamp, final Map metadata)
      throws IOException {
    validateInputs(timestamp, metadata);
    requireContext(context);

    writeHeader(typeContext, timestamp, metadata);
    writeStringIndex(this.contextCollector, context);
  }


  /**
   * Adds a Content event to the currently building message.
   *
   * @param contentType the type of the event
   * @param name the name of the content
   * @param text an optional text of the content
   * @param count an integer count
   * @param location1 the first location
   * @param location2 the second location
   * @param timestamp the timestamp in milliseconds
   */
  public synchronized void recordContent(final ContentType contentType,
                                      final String name,
                                      final String text,
                                      final int count,
                                      final int location1,
                                      final int location2,
                                      final long timestamp) throws IOException {
    recordContentWithMetadata(contentType, name, text, count, location1, location2, timestamp,
        null);
  }


  /**
   * Adds a Content event to the currently building message.
   *
   * @param contentType the type of the event
   * @param name the name of the content
   * @param text an optional text of the content
   * @param count an integer count
   * @param location1 the first location
   * @param location2 the second location
   * @param timestamp the timestamp in milliseconds
   * @param metadata an optional map of metadata
   */
  public synchronized void recordContentWithMetadata(final ContentType contentType,
                                      final String name,
                                      final String text,
                                      final int count,
                                      final int location1,
                                      final int location2,
                                      final long timestamp, final Map metadata)
      throws IOException {
    validateInputs(timestamp, metadata);

    if (contentType == null) {
      throw new IllegalArgumentException("Content type cannot be null");
    }

    writeHeader(typeContent, timestamp, metadata);

    // writeByte keeps only the low 8 bits of the id.
    this.bodyOutput.writeByte(contentType.id);
    // Both identifiers share contentCollector, so equal strings in either slot resolve to the same
    // index.
    writeStringIndex(this.contentCollector, name);
    writeStringIndex(this.contentCollector, text);
    EncodingUtils.writeSignedVarint32(this.bodyOutput, count);
    EncodingUtils.writeSignedVarint32(this.bodyOutput, location1);
    EncodingUtils.writeSignedVarint32(this.bodyOutput, location2);
  }


  /**
   * Adds a Context Pair event to the currently building message.
   *
   * @param firstId the first ID to link
   * @param secondId the second ID to link
   * @param timestamp the timestamp in milliseconds
   */
  public synchronized void recordReference(final String firstId,
                                          final String secondId,
                                          final long timestamp) throws IOException {
    recordReferenceWithMetadata(firstId, secondId, timestamp, null);
  }


  /**
   * Adds a Context Pair event to the currently building message.
   *
   * @param firstId the first ID to link
   * @param secondId the second ID to link
   * @param timestamp the timestamp in milliseconds
   * @param metadata an optional map of metadata
   */
  public synchronized void recordReferenceWithMetadata(final String firstId,
                                          final String secondId,
                                          final long timestamp, final Map metadata)
      throws IOException {
    validateInputs(timestamp, metadata);
    requireContext(firstId);
    requireContext(secondId);

    writeHeader(typeContextPair, timestamp, metadata);

    writeStringIndex(this.contextCollector, firstId);
    writeStringIndex(this.contextCollector, secondId);
  }


  /**
   * Adds an Action event to the currently building message.
   *
   * @param context the context in which the agent action occurred
   * @param id the ID of the agent action
   * @param timestamp the time of the action
   */
  public synchronized void recordAction(final String context, final String id,
                                     final long timestamp) throws IOException {
    recordActionWithMetadata(context, id, timestamp, null);
  }


  /**
   * Adds an Action event to the currently building message.
   *
   * @param context the context in which the agent action occurred
   * @param id the ID of the agent action
   * @param timestamp the time of the action
   * @param metadata an optional map of metadata
   */
  public synchronized void recordActionWithMetadata(final String context, final String id,
                                     final long timestamp, final Map metadata)
      throws IOException {
    validateInputs(timestamp, metadata);
    requireContext(context);

    if (id == null) {
      throw new IllegalArgumentException("Action ID cannot be null");
    }

    writeHeader(typeAction, timestamp, metadata);
    writeStringIndex(this.contextCollector, context);
    writeStringIndex(this.actionIdCollector, id);
  }


  /**
   * Adds an Action Span event to the currently building message.
   *
   * @param context the context in which the agent action occurred
   * @param id the ID of the agent action
   * @param start the start position
   * @param end the end position
   * @param timestamp the time of the action
   */
  public synchronized void recordActionSpan(final String context, final String id,
                                         final int start, final int end,
                                         final long timestamp) throws IOException {
    recordActionSpanWithMetadata(context, id, start, end, timestamp, null);
  }


  /**
   * Adds an Action Span event to the currently building message.
   *
   * @param context the context in which the agent action occurred
   * @param id the ID of the agent action
   * @param start the start position
   * @param end the end position
   * @param timestamp the time of the action
   * @param metadata an optional map of metadata
   */
  public synchronized void recordActionSpanWithMetadata(final String context, final String id,
                                         final int start, final int end,
                                         final long timestamp, final Map metadata)
      throws IOException {
    validateInputs(timestamp, metadata);
    requireContext(context);

    if (id == null) {
      throw new IllegalArgumentException("Action ID cannot be null");
    } else if (start < 0 || end < start) {
      throw new IllegalArgumentException("Invalid position range [" +
          start + ", " + end + "]");
    }

    writeHeader(typeActionSpan, timestamp, metadata);
    writeStringIndex(this.contextCollector, context);
    writeStringIndex(this.actionIdCollector, id);
    writePosition(start, false);
    writePosition(end, true);
  }


  /**
   * Adds an AuxContent event to the currently building message.
   *
   * @param auxContentType the type of AuxContent being recorded
   * @param primaryContent first flag of the event
   * @param repeatedContent second flag of the event
   * @param interactiveContent third flag of the event
   * @param recommendedContent fourth flag of the event
   * @param timestamp when the event was observed
   */
  public synchronized void recordAuxContent(final String auxContentType,
                                         final boolean primaryContent,
                                         final boolean repeatedContent,
                                         final boolean interactiveContent,
                                         final boolean recommendedContent,
                                         final long timestamp) throws IOException {
    recordAuxContentWithMetadata(auxContentType, primaryContent, repeatedContent,
        interactiveContent, recommendedContent, timestamp, null);
  }


  /**
   * Adds an AuxContent event to the currently building message.
   *
   * @param auxContentType the type of AuxContent being recorded
   * @param primaryContent first flag of the event
   * @param repeatedContent second flag of the event
   * @param interactiveContent third flag of the event
   * @param recommendedContent fourth flag of the event
   * @param timestamp when the event was observed
   * @param metadata an optional map of metadata
   */
  public synchronized void recordAuxContentWithMetadata(final String auxContentType,
                                         final boolean primaryContent,
                                         final boolean repeatedContent,
                                         final boolean interactiveContent,
                                         final boolean recommendedContent,
                                         final long timestamp,
                                         final Map metadata) throws IOException {
    validateInputs(timestamp, metadata);
    if (auxContentType == null) {
      throw new IllegalArgumentException("auxContentType cannot be null");
    }

    writeHeader(typeAuxContent, timestamp, metadata);
    writeStringIndex(this.auxContentTypeCollector, auxContentType);

    // Write the bit pack values.
    this.flagBits.writeBit(primaryContent);
    this.flagBits.writeBit(repeatedContent);
    this.flagBits.writeBit(interactiveContent);
    this.flagBits.writeBit(recommendedContent);
  }


  public synchronized void recordMetadata(final String context, final Map metadata,
                                       final long timestamp) throws IOException {
    validateInputs(timestamp, metadata);
    requireContext(context);

    if (metadata == null) {
      throw new IllegalArgumentException("metadata cannot be null");
    }

    writeHeader(typeMetadata, timestamp, metadata);
    writeStringIndex(this.contextCollector, context);
  }


  public synchronized void recordBooleanSetting(final String context,
                                          final String id,
                                          final boolean value,
                                          final boolean force,
                                          final long timestamp)
      throws IOException {
    recordBooleanSettingWithMetadata(context, id, value, force, timestamp, null);
  }


  public synchronized void recordBooleanSettingWithMetadata(final String context,
                                          final String id,
                                          final boolean value,
                                          final boolean force,
                                          final long timestamp,
                                          final Map metadata)
      throws IOException {
    validateInputs(timestamp, metadata);
    requireContext(context);

    if (id == null) {
      throw new IllegalArgumentException("Setting ID cannot be null");
    }

    // With a history present, a setting with force set is always recorded and written.
    // Any other setting is dropped when the history reports a recent one for the same context and
    // ID. A dropped event adds nothing to eventCount, the flags or the body, and its metadata is
    // discarded. Validation above still runs first, so bad input throws even when the event would
    // be dropped.
    if (this.eventHistory != null) {
      if (force || !this.eventHistory.isRecent(context, id, timestamp)) {
        this.eventHistory.record(context, id, timestamp);
      } else {
        return;  // suppress event storage
      }
    }

    writeHeader(typeBoolSetting, timestamp, metadata);
    writeStringIndex(this.contextCollector, context);
    writeStringIndex(this.settingIdCollector, id);
    // The value comes first, then force. Both live only in the flag bits, not in the
    // body.
    this.flagBits.writeBit(value);
    this.flagBits.writeBit(force);
  }


  public synchronized void recordIntSetting(
      final String context,
      final String id,
      final int value,
      final boolean force,
      final long timestamp) throws IOException {
    recordIntSettingWithMetadata(context, id, value, force, timestamp, null);
  }


  public synchronized void recordIntSettingWithMetadata(
      final String context,
      final String id,
      final int value,
      final boolean force,
      final long timestamp,
      final Map metadata) throws IOException {
    validateInputs(timestamp, metadata);
    requireContext(context);

    if (id == null) {
      throw new IllegalArgumentException("Setting ID cannot be null");
    }

    if (this.eventHistory != null) {
      if (force || !this.eventHistory.isRecent(context, id, timestamp)) {
        this.eventHistory.record(context, id, timestamp);
      } else {
        return;  // suppress event storage
      }
    }

    writeHeader(typeIntSetting, timestamp, metadata);
    writeStringIndex(this.contextCollector, context);
    writeStringIndex(this.settingIdCollector, id);
    // The int value is a signed varint, so negative settings encode compactly.
    EncodingUtils.writeSignedVarint32(this.bodyOutput, value);
    this.flagBits.writeBit(force);
  }


  public synchronized void recordStringSetting(
      final String context,
      final String id,
      final String value,
      final boolean force,
      final long timestamp) throws IOException {
    recordStringSettingWithMetadata(context, id, value, force, timestamp, null);
  }


  public synchronized void recordStringSettingWithMetadata(
      final String context,
      final String id,
      final String value,
      final boolean force,
      final long timestamp,
      final Map metadata) throws IOException {
    validateInputs(timestamp, metadata);
    requireContext(context);

    if (id == null) {
      throw new IllegalArgumentException("Setting ID cannot be null");
    }

    if (this.eventHistory != null) {
      if (force || !this.eventHistory.isRecent(context, id, timestamp)) {
        this.eventHistory.record(context, id, timestamp);
      } else {
        return;  // suppress event storage
      }
    }

    writeHeader(typeStringSetting, timestamp, metadata);
    writeStringIndex(this.contextCollector, context);
    writeStringIndex(this.settingIdCollector, id);
    writeStringIndex(this.settingValueCollector, value);
    this.flagBits.writeBit(force);
  }


  /**
   * Resets the encoder, then sets the batchID and reset count.
   *
   * @param batchID new batchID
   * @param resetCount number of resets with no history clear
   * @param clearEventHistory true to clear event history
   */
  public synchronized void writeUuid(final UUID batchID, final long resetCount,
                                     final boolean clearEventHistory) {
    // reset must run first, because it replaces batchId and changes resetCount. Assigning before
    // it would lose both values.
    reset(clearEventHistory);
    this.batchId = batchID;
    this.resetCount = resetCount;
  }


  /**
   * Adds a ContextOnly event to the currently building message.
   *
   * @param context the ID of the context to add
   * @param timestamp the timestamp in milliseconds
   */
  public synchronized void recordMarker(final String context,
                                          final long timestamp)
      throws IOException {
    recordMarkerWithMetadata(context, timestamp, null);
  }


  /**
   * Adds a ContextOnly event to the currently building message.
   *
   * @param context the ID of the context to add
   * @param timestamp the timestamp in milliseconds
   * @param metadata an optional map of metadata
   */
  public synchronized void recordMarkerWithMetadata(final String context,
                                          final long timestamp,
                                          final Map metadata)
      throws IOException {
    validateInputs(timestamp, metadata);
    requireContext(context);

    writeHeader(typeContextOnly, timestamp, metadata);
    writeStringIndex(this.contextCollector, context);
  }


  /**
   * Returns the encoded batch: an uncompressed leading version varint followed
   * by a GZIP stream holding the header values, string collectors, event count,
   * bit flags and event body.
   *
   * @return the byte array
   */
  public synchronized byte[] serialize(final long timestamp) throws IOException {
    if (timestamp < 0) {
      throw new IllegalArgumentException("Timestamps cannot be negative: " +
          timestamp);
    }

    this.compressedBuffer.reset();
    // DataOutputStream does no buffering, so this varint reaches compressedBuffer before the GZIP
    // header that the next line writes. It stays uncompressed and comes first in the output.
    EncodingUtils.writeVarint32(new DataOutputStream(this.compressedBuffer), typeSpanAlias);
    // 5000 is the GZIP stream's output buffer size in bytes.
    GZIPOutputStream gzipStream = new GZIPOutputStream(this.compressedBuffer, 5000);
    DataOutput dataOutput = new DataOutputStream(gzipStream);

    // The write order from here through the body is the format the decoder reads: batch ID,
    // resetCount, timestamp, list version, the ten collectors in this fixed order, event count,
    // flag byte count, flags, body.
    dataOutput.writeLong(this.batchId.mostSignificantBits);
    dataOutput.writeLong(this.batchId.leastSignificantBits);
    EncodingUtils.writeVarint64(dataOutput, this.resetCount);
    dataOutput.writeLong(timestamp);
    EncodingUtils.writeVarint32(dataOutput, this.version);
    this.contextCollector.writeTo(dataOutput, gzipStream);
    this.pointTypeCollector.writeTo(dataOutput, gzipStream);
    this.spanTypeCollector.writeTo(dataOutput, gzipStream);
    this.actionIdCollector.writeTo(dataOutput, gzipStream);
    this.auxContentTypeCollector.writeTo(dataOutput, gzipStream);
    this.settingIdCollector.writeTo(dataOutput, gzipStream);
    this.settingValueCollector.writeTo(dataOutput, gzipStream);
    this.metadataKeyCollector.writeTo(dataOutput, gzipStream);
    this.metadataValueCollector.writeTo(dataOutput, gzipStream);
    this.contentCollector.writeTo(dataOutput, gzipStream);
    EncodingUtils.writeVarint32(dataOutput, this.eventCount);
    EncodingUtils.writeVarint32(dataOutput, this.flagBits.getSize());
    this.flagBits.writeTo(dataOutput, gzipStream);
    this.bodyBuffer.writeTo(gzipStream);
    // Closing finishes the GZIP trailer. Closing a ByteArrayOutputStream has no effect, so
    // compressedBuffer can still be read below. The batch itself is not cleared, so a second call
    // encodes the same events again.
    gzipStream.close();

    return this.compressedBuffer.toByteArray();
  }


  // interface implementation
  public byte[] serializeAndPublish(final long timestamp, final boolean publish) throws IOException {
    // The boolean argument is not read. This method is not synchronized itself, but serialize
    // is.
    return serialize(timestamp);
  }


  /**
   * Rejects negative timestamps and metadata values of unsupported types.
   *
   * @param timestamp the event's time in milliseconds
   */
  private void validateInputs(final long timestamp, final Map metadata) {
    // All checks run before writeHeader, so a rejected event leaves the batch untouched. Null or
    // empty metadata skips the value check.
    if (timestamp < 0) {
      throw new IllegalArgumentException("Timestamps cannot be negative: " + timestamp);
    }

    // Ensure that metadata values are of supported types
    if (metadata != null && metadata.size() > 0) {
      // The only value types writeHeader can encode are Integer, Long, Boolean and String.
      // Anything else must be rejected here, or it would be counted in the pair count with no
      // value written.
      for (Object value: metadata.values()) {
        if (!(value instanceof Integer) && !(value instanceof Long) &&
            !(value instanceof Boolean) &&
            !(value instanceof String)) {
          throw new IllegalArgumentException("Unsupported type for metadata " +
              "value: " + (value == null ? null : value.getClass().getName()) +
              ".  Only Integer, Long, " +
              "Boolean, and String are supported.");
        }
      }
    }
  }


  private void requireContext(final String context) {
    if (context == null) {
      throw new IllegalArgumentException("Context cannot be null");
    }
  }


  private void writeHeader(final int eventType, final long timestamp,
                           final Map metadata)
      throws IOException {
    // Per event, the flag bits are: event type, time-changed bit, metadata-present bit, then one
    // value kind per metadata key (plus a bit for booleans). Any event-specific bits come after
    // that.
    this.eventCount++;
    this.flagBits.writeBits(eventType);

    // Equal bucketed times share one flag bit and no body bytes. For buckets 10, 10 and 12, the
    // first event writes flag 1 and body 10, the second writes flag 0, and the third writes flag 1
    // and body 2.
    final long bucketedTimestamp = EncodingUtils.divideByHundred(timestamp);
    if (this.lastTimestamp != -1 && this.lastTimestamp == bucketedTimestamp) {
      this.flagBits.writeBit(false);
    } else {
      this.flagBits.writeBit(true);

      if (this.lastTimestamp == -1) { // write current timestamp verbatim
        EncodingUtils.writeVarint64(this.bodyOutput, bucketedTimestamp);
      } else { // delta-encode this time from last time
        EncodingUtils.writeVarint64(this.bodyOutput, bucketedTimestamp - this.lastTimestamp);
      }

      this.lastTimestamp = bucketedTimestamp;
    }
    if (metadata == null || metadata.size() == 0) {
      this.flagBits.writeBit(false);
    } else {
      this.flagBits.writeBit(true);

      // Write the count of key-value pairs
      EncodingUtils.writeVarint32(this.bodyOutput, metadata.size());

      // Sort the keys so they are written in a stable order
      List<String> sortedKeys = new ArrayList<String>(metadata.size());
      // Keys are turned into strings with toString before sorting, and the values are then looked
      // up by the original keys those strings came from.
      Map<String, Object> originalKeys = new HashMap<String, Object>();
      Iterator iterator = metadata.keySet().iterator();
      while (iterator.hasNext()) {
        Object key = iterator.next();
        sortedKeys.add(key.toString());
        originalKeys.put(key.toString(), key);
      }
      // Sorting makes equal maps encode to the same bytes whatever the map's iteration order.
      Collections.sort(sortedKeys);

      Iterator<String> it = sortedKeys.iterator();
      while (it.hasNext()) {
        String key = it.next();
        writeStringIndex(this.metadataKeyCollector, key);

        Object value = metadata.get(originalKeys.get(key));
        // The value kind goes into the flag bits. A boolean value lives entirely in the flags,
        // while int, long and string values add body bytes.
        if (value instanceof Integer) {
          // Write the value type
          this.flagBits.writeBits(valueKindInteger);
          EncodingUtils.writeSignedVarint32(this.bodyOutput, ((Integer)value).intValue());
        } else if (value instanceof Long) {
          // Write the value type
          this.flagBits.writeBits(valueKindLong);
          EncodingUtils.writeSignedVarint64(this.bodyOutput, ((Long)value).longValue());
        } else if (value instanceof Boolean) {
          // Write the value type
          this.flagBits.writeBits(valueKindBoolean);
          this.flagBits.writeBit(((Boolean)value).booleanValue());
        } else if (value instanceof String) {
          // Write the value type
          this.flagBits.writeBits(valueKindString);
          writeStringIndex(this.metadataValueCollector, ((String)value));
        }
      }
    }
  }


  private void writePosition(final int position, final boolean rangeEnd)
      throws IOException {
    // Positions share one chain across all event types in a batch. For a point at 5, then a span
    // 8..12, then a point at 2: 5 is written verbatim, then signed 3, unsigned 4, and signed -10.
    if (this.lastPosition == -1) {  // write current position verbatim
      EncodingUtils.writeVarint32(this.bodyOutput, position);
    } else {  // delta-encode this position from the last one
      int delta = position - this.lastPosition;
      if (rangeEnd) {
        EncodingUtils.writeVarint32(this.bodyOutput, delta);
      } else {
        EncodingUtils.writeSignedVarint32(this.bodyOutput, delta);
      }
    }
    this.lastPosition = position;
  }


  private void writeStringIndex(final StringCollector collector, final String item)
      throws IOException {
    // The body holds only the collector's index for the string, never its text.
    int index = collector.indexOf(item);
    EncodingUtils.writeVarint32(this.bodyOutput, index);
  }
}
