package com.amazon.rma.rs.encoding;

import com.amazon.rma.rs.encoding.strings.StringLists;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** Version of MessageEncoder that defines an UUID and a sequence number for each RS message. */
public class MessageEncoderV4 implements ExtendedMessageEncoder {
  /** Format version byte included in serialized representation. */
  public static final int FORMAT_VERSION = 3;

  // Event types.
  /** Type ID for a context change event (i.e., an application marker). */
  public static final int TYPE_CONTEXT = 0;

  /** Type ID for an action event. */
  public static final int TYPE_ACTION = 1;

  /** Type ID for a context-only event (i.e., no page context change). */
  public static final int TYPE_CONTEXT_ONLY = 2;

  /** Type ID for a selection span event. */
  public static final int TYPE_SPAN = 3;

  /** Type ID for a page reference event. */
  public static final int TYPE_REFERENCE = 4;

  /** Type ID for a page metadata event. */
  public static final int TYPE_METADATA = 5;

  /** Type ID for a change to a boolean setting event. */
  public static final int TYPE_BOOLEAN_SETTING = 6;

  /** Type ID for a change to an integer setting event. */
  public static final int TYPE_INT_SETTING = 7;

  /** Type ID for a change to a string setting event. */
  public static final int TYPE_STRING_SETTING = 8;

  /** Type ID for an action span event. */
  public static final int TYPE_ACTION_SPAN = 9;

  /** Type ID for an application auxiliary content change event. */
  public static final int TYPE_AUX_CONTENT = 10;

  /** Type ID for a selection point event. */
  public static final int TYPE_POINT = 11;

  /** Type ID for a content event. */
  public static final int TYPE_CONTENT = 12;

  // Metadata value types.
  public static final int VALUE_TYPE_STRING = 0x0;
  public static final int VALUE_TYPE_BOOLEAN = 0x01;
  public static final int VALUE_TYPE_INTEGER = 0x02;
  public static final int VALUE_TYPE_LONG = 0x03;

  /** Default buffer size, used when the publisher provides none. */
  public static final int DEFAULT_BUFFER_SIZE = 4096;

  // Significant static resources.
  private static IReadingStreamsMessagePublisher publisher = null;

  // Configuration and state parameters.
  private final int version;
  private final StringCollector contextStrings;
  private final StringCollector pointTypeStrings;
  private final StringCollector spanTypeStrings;
  private final StringCollector actionIdStrings;
  private final StringCollector auxContentTypeStrings;
  private final StringCollector settingIdStrings;
  private final StringCollector settingValueStrings;
  private final StringCollector metadataKeyStrings;
  private final StringCollector metadataValueStrings;
  /**
   * Content has no preloaded list, and name and text share this one table, so each distinct string
   * is written once per batch whichever field it came from.
   */
  private final StringCollector contentStrings = new StringCollector(new String[0]);

  /**
   * A null history turns off setting de-duplication; every setting event is then written.
   */
  private final TimeDedupedEventHistory eventHistory;

  // Per-message temporary state info.
  private final ByteArrayOutputStream compressedBuffer = new ByteArrayOutputStream(6000);
  /**
   * Event bytes are split in two: varint fields go to rawBuffer, while type tags and flags go to
   * bitPacker. serialize writes the bits first, then the raw bytes.
   */
  private final ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream(6000);
  private final DataOutput rawOutput = new DataOutputStream(rawBuffer);
  private final BitPacker bitPacker = new BitPacker();
  /**
   * A value of -1 means nothing has been written in this batch yet, so the next event writes an
   * absolute value instead of a delta.
   */
  private long lastTimestamp = -1;
  private int lastPosition = -1;
  private int eventCount = 0;

  // V4 updates.
  private long sequenceNumber;
  /**
   * Every encoder starts with its own random batch id; reset and writeUuid replace it.
   */
  private UUID batchId = UUID.randomUuid();

  /**
   * Creates a new message encoder that will use the given string lists and will compress repeated
   * settings within the given time window.
   *
   * @param publisher the message publisher shared by all encoders of this class
   * @param eventHistory an optional event history to use for compacting repeated setting settings
   *     (set {@code null} to disable)
   * @param lists a list of formatted string lists
   */
  public MessageEncoderV4(
      final IReadingStreamsMessagePublisher publisher,
      final TimeDedupedEventHistory eventHistory,
      final StringLists lists) {
    // The publisher field is static, so each constructor call replaces the publisher that
    // getPublisher, getBufferSize and publishAsync use for every instance of this class.
    MessageEncoderV4.publisher = publisher;
    this.eventHistory = eventHistory;
    // The list version goes into every message header so the reader knows which preloaded lists
    // the string indexes refer to.
    this.version = lists.version;
    // A key missing from namedLists gives null, which StringCollector treats as an empty
    // preload; a value of another array type fails this cast.
    contextStrings =
        new StringCollector((String[]) lists.namedLists.get("context"));

    pointTypeStrings =
        new StringCollector((String[]) lists.namedLists.get("pointType"));

    spanTypeStrings =
        new StringCollector((String[]) lists.namedLists.get("spanType"));

    actionIdStrings =
        new StringCollector((String[]) lists.namedLists.get("actionID"));

    auxContentTypeStrings =
        new StringCollector((String[]) lists.namedLists.get("auxContentType"));

    settingIdStrings =
        new StringCollector((String[]) lists.namedLists.get("settingID"));

    settingValueStrings =
        new StringCollector((String[]) lists.namedLists.get("settingValue"));

    metadataKeyStrings =
        new StringCollector((String[]) lists.namedLists.get("metadataKey"));

    metadataValueStrings =
        new StringCollector((String[]) lists.namedLists.get("metadataValue"));
  }

  /**
   * Discards all events stored within this encoder and starts a new batch with a fresh UUID.
   *
   * @param forceSequenceReset if {@code true}, the event history is cleared and the sequence
   *                           number is reset to 0. Otherwise, the sequence number is incremented.
   */
  public synchronized void reset(boolean forceSequenceReset) {
    // A forced reset also forgets the de-duplication history, so settings suppressed in the old
    // sequence are written again in the new one.
    if (forceSequenceReset) {
      if (eventHistory != null) {
        eventHistory.clear();
      }
      // Reset to 0 the next time a message is serialized.
      sequenceNumber = 0L;
    } else {
      // Reset to the next sequence number the next time a message is serialized.
      sequenceNumber += 1;
    }
    // Every table and buffer must be cleared together. Event indexes only make sense against
    // strings added since the last clear, and each table holds just those strings.
    contextStrings.clear();
    pointTypeStrings.clear();
    spanTypeStrings.clear();
    actionIdStrings.clear();
    auxContentTypeStrings.clear();
    settingIdStrings.clear();
    settingValueStrings.clear();
    metadataKeyStrings.clear();
    metadataValueStrings.clear();
    contentStrings.clear();
    rawBuffer.reset();
    bitPacker.clear();
    // Back to -1 so the first event of the next batch carries an absolute timestamp and position.
    lastTimestamp = -1;
    lastPosition = -1;
    eventCount = 0;
    // Replace the UUID after serializing, but before using the encoder again.
    batchId = UUID.randomUuid();
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized void recordPoint(
      final String context, final String pointType, final int position, final long timestamp)
      throws IOException {
    recordPointWithMetadata(context, pointType, position, timestamp, null);
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized void recordPointWithMetadata(
      final String context,
      final String pointType,
      final int position,
      final long timestamp,
      final Map metadata)
      throws IOException {
    // Checks run before writeEventHeader, so a rejected event leaves eventCount and both buffers
    // unchanged.
    validateArguments(timestamp, metadata);
    requireContext(context);
    if (pointType == null) {
      throw new IllegalArgumentException("Point type cannot be null");
    }
    if (position < 0) {
      throw new IllegalArgumentException("Invalid position " + position);
    }
    writeEventHeader(TYPE_POINT, timestamp, metadata);
    writeStringIndex(contextStrings, context);
    writeStringIndex(pointTypeStrings, pointType);
    // A single point is never the end of a range, so its step from the previous position may be
    // negative and is written signed.
    writePosition(position, false);
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized void recordSpan(
      final String context,
      final String spanType,
      final int start,
      final int end,
      final long timestamp)
      throws IOException {
    recordSpanWithMetadata(context, spanType, start, end, timestamp, null);
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized void recordSpanWithMetadata(
      final String context,
      final String spanType,
      final int start,
      final int end,
      final long timestamp,
      final Map metadata)
      throws IOException {
    validateArguments(timestamp, metadata);
    requireContext(context);
    if (spanType == null) {
      throw new IllegalArgumentException("Span type cannot be null");
    }
    // Requiring end >= start keeps the end step non-negative, which writePosition writes as an
    // unsigned varint.
    if (start < 0 || end < start) {
      throw new IllegalArgumentException("Invalid position range [" + start + ", " + end + "]");
    }
    writeEventHeader(TYPE_SPAN, timestamp, metadata);
    writeStringIndex(contextStrings, context);
    writeStringIndex(spanTypeStrings, spanType);
    // Start is stepped from the previous event's position and may go backwards; end is stepped
    // from start. Example: previous end 120, span [80, 95] writes start -40 signed and end 15
    // unsigned.
    writePosition(start, false);
    writePosition(end, true);
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized int getSizeInBytes() {
    // Duplicates some state used in @serialize for simplicity.
    final int headerSize =
        /* batch format version */
        EncodingUtils.varint32Size(FORMAT_VERSION)
            /* batch id */
            + 16
            /* sequenceNumber */
            + EncodingUtils.varint64Size(sequenceNumber)
            /* sentTime */
            + 8
            /* version */
            + EncodingUtils.varint32Size(version)
            /* string lists */
            + contextStrings.getSize()
            + pointTypeStrings.getSize()
            + spanTypeStrings.getSize()
            + actionIdStrings.getSize()
            + auxContentTypeStrings.getSize()
            + settingIdStrings.getSize()
            + settingValueStrings.getSize()
            + metadataKeyStrings.getSize()
            + metadataValueStrings.getSize()
            + contentStrings.getSize()
            /* eventCount */
            + EncodingUtils.varint32Size(eventCount)
            /* bitCount */
            + EncodingUtils.varint32Size(bitPacker.getSize())
            /* bitPacker size */
            + bitPacker.getSize();

    // This is the uncompressed size. serialize returns GZIP output plus a leading version varint,
    // so its real length differs. Any field added to serialize must be counted here too.
    return headerSize + rawBuffer.size();
  }

  public static int getBufferSize() {
    // With no publisher, or a null buffer size from it, the default is used.
    if (null != publisher && null != publisher.getBufferSize()) {
      return publisher.getBufferSize();
    }
    return DEFAULT_BUFFER_SIZE;
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized boolean hasEvents() {
    // Setting events dropped as duplicates are never counted.
    return eventCount > 0;
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized void recordContext(final String context, final long timestamp)
      throws IOException {
    recordContextWithMetadata(context, timestamp, null);
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized void recordContextWithMetadata(
      final String context, final long timestamp, final Map metadata) throws IOException {
    validateArguments(timestamp, metadata);
    requireContext(context);
    writeEventHeader(TYPE_CONTEXT_ONLY, timestamp, metadata);
    writeStringIndex(contextStrings, context);
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized void recordContent(
      final ContentType type,
      final String name,
      final String text,
      final int count,
      final int location1,
      final int location2,
      final long timestamp)
      throws IOException {
    recordContentWithMetadata(
        type, name, text, count, location1, location2, timestamp, null);
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized void recordContentWithMetadata(
      final ContentType type,
      final String name,
      final String text,
      final int count,
      final int location1,
      final int location2,
      final long timestamp,
      final Map metadata)
      throws IOException {
    validateArguments(timestamp, metadata);
    if (type == null) {
      throw new IllegalArgumentException("Content type cannot be null");
    }
    writeEventHeader(TYPE_CONTENT, timestamp, metadata);
    // writeByte keeps only the low 8 bits of the id.
    rawOutput.writeByte(type.id);
    // Name and text are not null-checked; the collector stores null as "", so null and empty
    // encode the same.
    writeStringIndex(contentStrings, name);
    writeStringIndex(contentStrings, text);
    // These values are not range-checked and may be negative, so they are written as signed
    // varints.
    EncodingUtils.writeSignedVarint32(rawOutput, count);
    EncodingUtils.writeSignedVarint32(rawOutput, location1);
    EncodingUtils.writeSignedVarint32(rawOutput, location2);
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized void recordReference(
      final String context, final String target, final long timestamp)
      throws IOException {
    recordReferenceWithMetadata(context, target, timestamp, null);
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized void recordReferenceWithMetadata(
      final String context, final String target, final long timestamp, final Map metadata)
      throws IOException {
    validateArguments(timestamp, metadata);
    requireContext(context);
    // The target is looked up in the context table, so a page seen both as context and as target
    // is stored once.
    requireContext(target);
    writeEventHeader(TYPE_REFERENCE, timestamp, metadata);
    writeStringIndex(contextStrings, context);
    writeStringIndex(contextStrings, target);
  }

  @Override
  public synchronized void recordAction(
      final String context, final String actionId, final long timestamp) throws IOException {
    recordActionWithMetadata(context, actionId, timestamp, null);
  }

  @Override
  public synchronized void recordActionWithMetadata(
      final String context,
      final String actionId,
      final long timestamp,
      final Map metadata)
      throws IOException {
    validateArguments(timestamp, metadata);
    requireContext(context);
    if (actionId == null) {
      throw new IllegalArgumentException("Action ID cannot be null");
    }
    writeEventHeader(TYPE_ACTION, timestamp, metadata);
    writeStringIndex(contextStrings, context);
    writeStringIndex(actionIdStrings, actionId);
  }

  @Override
  public synchronized void recordActionSpan(
      final String context,
      final String actionId,
      final int start,
      final int end,
      final long timestamp)
      throws IOException {
    recordActionSpanWithMetadata(context, actionId, start, end, timestamp, null);
  }

  private native void publishNativeRSMessage();

  /**
   * Each call starts a new thread. The publisher is read again when that thread runs, so it uses
   * whatever a later constructor installed. A failure to start the thread is swallowed and the
   * data is not published.
   */
  public static void publishAsync(final byte[] data) {
    if (null != publisher) {
      try {
        new Thread(new Runnable() {
          @Override
          public void run() {
            getPublisher().publish(data);
          }
        }).start();
      } catch (Exception ex) {
        return;
      }
    }
  }

  @Override
  public synchronized void recordActionSpanWithMetadata(
      final String context,
      final String actionId,
      final int start,
      final int end,
      final long timestamp,
      final Map metadata)
      throws IOException {
    validateArguments(timestamp, metadata);
    requireContext(context);
    if (actionId == null) {
      throw new IllegalArgumentException("Action ID cannot be null");
    }
    if (start < 0 || end < start) {
      throw new IllegalArgumentException("Invalid position range [" + start + ", " + end + "]");
    }
    writeEventHeader(TYPE_ACTION_SPAN, timestamp, metadata);
    writeStringIndex(contextStrings, context);
    writeStringIndex(actionIdStrings, actionId);
    writePosition(start, false);
    writePosition(end, true);
  }

  @Override
  public synchronized void recordAuxContent(
      final String auxContentType,
      final boolean primaryContent,
      final boolean repeatedContent,
      final boolean interactiveContent,
      final boolean recommendedContent,
      final long timestamp)
      throws IOException {
    recordAuxContentWithMetadata(
        auxContentType,
        primaryContent,
        repeatedContent,
        interactiveContent,
        recommendedContent,
        timestamp,
        null);
  }

  @Override
  public synchronized void recordAuxContentWithMetadata(
      final String auxContentType,
      final boolean primaryContent,
      final boolean repeatedContent,
      final boolean interactiveContent,
      final boolean recommendedContent,
      final long timestamp,
      final Map metadata)
      throws IOException {
    validateArguments(timestamp, metadata);
    if (auxContentType == null) {
      throw new IllegalArgumentException("auxContentType cannot be null");
    }
    writeEventHeader(TYPE_AUX_CONTENT, timestamp, metadata);
    writeStringIndex(auxContentTypeStrings, auxContentType);
    // Four flags in fixed order after the type string index; a reader must take them in the same
    // order.
    bitPacker.writeBit(primaryContent);
    bitPacker.writeBit(repeatedContent);
    bitPacker.writeBit(interactiveContent);
    bitPacker.writeBit(recommendedContent);
  }

  @Override
  public synchronized void recordMetadata(
      final String context, final Map metadata, final long timestamp) throws IOException {
    validateArguments(timestamp, metadata);
    requireContext(context);
    if (metadata == null) {
      throw new IllegalArgumentException("metadata cannot be null");
    }
    // An empty map passes the null check but is encoded as having no metadata.
    writeEventHeader(TYPE_METADATA, timestamp, metadata);
    writeStringIndex(contextStrings, context);
  }

  @Override
  public synchronized void recordBooleanSetting(
      final String context,
      final String settingId,
      final boolean value,
      final boolean force,
      final long timestamp)
      throws IOException {
    recordBooleanSettingWithMetadata(context, settingId, value, force, timestamp, null);
  }

  @Override
  public synchronized void recordBooleanSettingWithMetadata(
      final String context,
      final String settingId,
      final boolean value,
      final boolean force,
      final long timestamp,
      final Map metadata)
      throws IOException {
    validateArguments(timestamp, metadata);
    requireContext(context);
    if (settingId == null) {
      throw new IllegalArgumentException("Setting ID cannot be null");
    }
    // Consider recording the event in the history, drop it if its a duplicate.
    if (eventHistory != null) {
      // Duplicates are keyed on context and setting id only, so a changed value within the window
      // is dropped too. A forced event still records its timestamp, which restarts the window. A
      // dropped event returns before writeEventHeader and is not counted.
      if (force || !eventHistory.isRecent(context, settingId, timestamp)) {
        eventHistory.record(context, settingId, timestamp);
      } else {
        return;
      }
    }
    writeEventHeader(TYPE_BOOLEAN_SETTING, timestamp, metadata);
    writeStringIndex(contextStrings, context);
    writeStringIndex(settingIdStrings, settingId);
    bitPacker.writeBit(value);
    bitPacker.writeBit(force);
  }

  @Override
  public synchronized void recordIntSetting(
      final String context,
      final String settingId,
      final int value,
      final boolean force,
      final long timestamp)
      throws IOException {
    recordIntSettingWithMetadata(context, settingId, value, force, timestamp, null);
  }

  @Override
  public synchronized void recordIntSettingWithMetadata(
      final String context,
      final String settingId,
      final int value,
      final boolean force,
      final long timestamp,
      final Map metadata)
      throws IOException {
    validateArguments(timestamp, metadata);
    requireContext(context);
    if (settingId == null) {
      throw new IllegalArgumentException("Setting ID cannot be null");
    }
    // Consider recording the event in the history, drop it if its a duplicate.
    if (eventHistory != null) {
      if (force || !eventHistory.isRecent(context, settingId, timestamp)) {
        eventHistory.record(context, settingId, timestamp);
      } else {
        return;
      }
    }
    writeEventHeader(TYPE_INT_SETTING, timestamp, metadata);
    writeStringIndex(contextStrings, context);
    writeStringIndex(settingIdStrings, settingId);
    EncodingUtils.writeSignedVarint32(rawOutput, value);
    bitPacker.writeBit(force);
  }

  @Override
  public synchronized void recordStringSetting(
      final String context,
      final String settingId,
      final String value,
      final boolean force,
      final long timestamp)
      throws IOException {
    recordStringSettingWithMetadata(context, settingId, value, force, timestamp, null);
  }

  @Override
  public synchronized void recordStringSettingWithMetadata(
      final String context,
      final String settingId,
      final String value,
      final boolean force,
      final long timestamp,
      final Map metadata)
      throws IOException {
    validateArguments(timestamp, metadata);
    requireContext(context);
    if (settingId == null) {
      throw new IllegalArgumentException("Setting ID cannot be null");
    }
    // Consider recording the event in the history, drop it if its a duplicate.
    if (eventHistory != null) {
      if (force || !eventHistory.isRecent(context, settingId, timestamp)) {
        eventHistory.record(context, settingId, timestamp);
      } else {
        return;
      }
    }
    writeEventHeader(TYPE_STRING_SETTING, timestamp, metadata);
    writeStringIndex(contextStrings, context);
    writeStringIndex(settingIdStrings, settingId);
    writeStringIndex(settingValueStrings, value);
    bitPacker.writeBit(force);
  }

  @Override
  public synchronized void writeUuid(
      final UUID batchId,
      final long sequenceNumber,
      final boolean forceSequenceReset) {
    // reset runs first because it replaces batchId and changes sequenceNumber; the assignments
    // after it override both, so the flag only decides whether the history is cleared.
    reset(forceSequenceReset);
    this.batchId = batchId;
    this.sequenceNumber = sequenceNumber;
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized void recordMarker(final String context, final long timestamp)
      throws IOException {
    recordMarkerWithMetadata(context, timestamp, null);
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized void recordMarkerWithMetadata(
      final String context, final long timestamp, final Map metadata)
      throws IOException {
    validateArguments(timestamp, metadata);
    requireContext(context);
    writeEventHeader(TYPE_CONTEXT, timestamp, metadata);
    writeStringIndex(contextStrings, context);
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized byte[] serialize(final long sentTimestamp) throws IOException {
    // serialize does not clear any state; call reset or writeUuid before recording the next batch.
    if (sentTimestamp < 0) {
      throw new IllegalArgumentException("Timestamps cannot be negative: " + sentTimestamp);
    }
    // Reset streams and create fresh write util instances.
    compressedBuffer.reset();
    // Bookkeeping information for forwards/backwards compatibility.
    // The format version is written uncompressed, before the GZIP header.
    EncodingUtils.writeVarint32(new DataOutputStream(compressedBuffer), FORMAT_VERSION);
    // Everything written from here on is compressed; the field order must match getSizeInBytes and
    // the reader.
    final GZIPOutputStream compressedStream = new GZIPOutputStream(compressedBuffer, 5000);
    final DataOutput compressedOutput = new DataOutputStream(compressedStream);

    // Write out information for forwards/backwards compatibility:
    compressedOutput.writeLong(batchId.mostSignificantBits);
    compressedOutput.writeLong(batchId.leastSignificantBits);
    EncodingUtils.writeVarint64(compressedOutput, sequenceNumber);
    compressedOutput.writeLong(sentTimestamp);
    EncodingUtils.writeVarint32(compressedOutput, version);
    // The count goes through compressedOutput and the bytes through compressedStream.
    // DataOutputStream has no buffer of its own, so both reach the GZIP stream in call order.
    contextStrings.writeTo(compressedOutput, compressedStream);
    pointTypeStrings.writeTo(compressedOutput, compressedStream);
    spanTypeStrings.writeTo(compressedOutput, compressedStream);
    actionIdStrings.writeTo(compressedOutput, compressedStream);
    auxContentTypeStrings.writeTo(compressedOutput, compressedStream);
    settingIdStrings.writeTo(compressedOutput, compressedStream);
    settingValueStrings.writeTo(compressedOutput, compressedStream);
    metadataKeyStrings.writeTo(compressedOutput, compressedStream);
    metadataValueStrings.writeTo(compressedOutput, compressedStream);
    contentStrings.writeTo(compressedOutput, compressedStream);
    EncodingUtils.writeVarint32(compressedOutput, eventCount);
    EncodingUtils.writeVarint32(compressedOutput, bitPacker.getSize());
    // Write out information for the body of the message.
    bitPacker.writeTo(compressedOutput, compressedStream);
    rawBuffer.writeTo(compressedStream);

    // Flush GZIP stream buffer to underlying byte array.
    compressedStream.close();
    return compressedBuffer.toByteArray();
  }

  public synchronized byte[] serializeAndPublish(
      long timestamp, final boolean publish) throws IOException {
    if (publish) {
      try {
        // The native call comes before serialization. A missing native library is ignored, and the
        // message is still serialized and returned.
        publishNativeRSMessage();
      } catch (UnsatisfiedLinkError ignored) {
      }
    }
    return serialize(timestamp);
  }

  private void validateArguments(final long timestamp, final Map metadata) {
    if (timestamp < 0) {
      throw new IllegalArgumentException("Timestamps cannot be negative: " + timestamp);
    }
    // Only values are type-checked here; keys are only turned into strings when the header is
    // written.
    if (metadata != null && metadata.size() > 0) {
      for (final Object value : metadata.values()) {
        if (!(value instanceof Integer)
            && !(value instanceof Long)
            && !(value instanceof Boolean)
            && !(value instanceof String)) {
          throw new IllegalArgumentException(
                "Unsupported type for metadata value: "
                    + (value == null ? null : value.getClass().getName())
                    + ".  Only Integer, Long, Boolean, and String are supported.");
        }
      }
    }
  }

  private void requireContext(final String context) {
    if (context == null) {
      throw new IllegalArgumentException("Context cannot be null");
    }
  }

  private void writeEventHeader(final int type, final long timestamp, final Map metadata)
      throws IOException {
    // The type tag, timestamp-changed bit and metadata bit always come first in the bit stream, in
    // that order.
    eventCount++;
    bitPacker.writeBits(type);
    // Timestamps are stored divided by a hundred. Example: 1000 then 1300 writes 10, then a delta
    // of 3. Events whose timestamps divide to the same value write only a false bit.
    final long encodedTimestamp = EncodingUtils.divideByHundred(timestamp);
    if (lastTimestamp == -1 || lastTimestamp != encodedTimestamp) {
      bitPacker.writeBit(true);
      if (lastTimestamp == -1) {
        // Write full timestamp.
        EncodingUtils.writeVarint64(rawOutput, encodedTimestamp);
      } else {
        // Write timestamp delta.
        EncodingUtils.writeVarint64(rawOutput, encodedTimestamp - lastTimestamp);
      }
      lastTimestamp = encodedTimestamp;
    } else {
      bitPacker.writeBit(false);
    }

    // An empty map is encoded exactly like null.
    if (metadata == null || metadata.size() == 0) {
      bitPacker.writeBit(false);
    } else {
      bitPacker.writeBit(true);
      EncodingUtils.writeVarint32(rawOutput, metadata.size());
      // Sort for predictable encoding for input into GZIP.
      final List<String> sortedKeys = new ArrayList<String>(metadata.size());
      final Map<String, Object> originalKeys = new HashMap<String, Object>();
      for (final Object key : metadata.keySet()) {
        sortedKeys.add(key.toString());
        originalKeys.put(key.toString(), key);
      }
      Collections.sort(sortedKeys);
      // Write out the key-value pairs.
      for (final String key : sortedKeys) {
        writeStringIndex(metadataKeyStrings, key);
        final Object value = metadata.get(originalKeys.get(key));
        if (value instanceof Integer) {
          // The tag goes to bitPacker and the payload to rawBuffer; a Boolean payload is itself a
          // single bit in bitPacker.
          bitPacker.writeBits(VALUE_TYPE_INTEGER);
          EncodingUtils.writeSignedVarint32(rawOutput, (Integer) value);
        } else if (value instanceof Long) {
          bitPacker.writeBits(VALUE_TYPE_LONG);
          EncodingUtils.writeSignedVarint64(rawOutput, (Long) value);
        } else if (value instanceof Boolean) {
          bitPacker.writeBits(VALUE_TYPE_BOOLEAN);
          bitPacker.writeBit((Boolean) value);
        } else if (value instanceof String) {
          bitPacker.writeBits(VALUE_TYPE_STRING);
          writeStringIndex(metadataValueStrings, (String) value);
        }
      }
    }
  }

  /**
   * A range's end is stepped from its start and written unsigned; any other position may step
   * back and is written signed. The field lastPosition tracks the last position written by any
   * event in the batch.
   */
  private void writePosition(final int position, final boolean rangeEnd) throws IOException {
    if (this.lastPosition == -1) {
      EncodingUtils.writeVarint32(rawOutput, position);
    } else {
      final int step = position - this.lastPosition;
      if (rangeEnd) {
        EncodingUtils.writeVarint32(rawOutput, step);
      } else {
        EncodingUtils.writeSignedVarint32(rawOutput, step);
      }
    }
    this.lastPosition = position;
  }

  private void writeStringIndex(final StringCollector collector, final String string)
      throws IOException {
    // An unseen string is appended to the collector's table at this point and gets the next index.
    final int index = collector.indexOf(string);
    EncodingUtils.writeVarint32(rawOutput, index);
  }

  /**
   * Return the global message publisher for this reading stream.
   *
   * @return the publisher, or {@code null} if none was set
   */
  static IReadingStreamsMessagePublisher getPublisher() {
    // Shared by every MessageEncoderV4 instance, since the field is static.
    return publisher;
  }
}
