/*
 * Round-trips batches from each encoder factory through BatchReader and checks the decoded header,
 * string tables and event lines. Together the tests pin down which table each string lands in and
 * each event's type number. They also cover how reset(false) and reset(true) differ, when repeated
 * settings are dropped, how the static publisher and buffer size follow the latest V4 factory
 * call, and that refused input leaves the batch unchanged.
 */
package com.amazon.rma.rs.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.rma.rs.encoding.strings.StringLists;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class MessageEncoderTest {
  /**
   * One day in milliseconds: the repeat window that the setting tests probe from both sides.
   */
  private static final long DAY = 86400000L;

  /** One event of each of the thirteen kinds, the second with metadata of each value kind. */
  private static void recordAllKinds(final MessageEncoder encoder) throws Exception {
    // Covers long, int, boolean and string values; the invalid-input test shows that a Double is
    // refused.
    final Map metadata = new HashMap();
    metadata.put("long", 1L << 40);
    metadata.put("int", -5);
    metadata.put("bool", true);
    metadata.put("str", "x");
    encoder.recordMarker("home", 1000);
    encoder.recordContextWithMetadata("book", 1050, metadata);
    encoder.recordPoint("book", "bookmark", 50, 1100);
    encoder.recordSpan("book", "highlight", 40, 60, 1199);
    // The same id passed twice is stored once in the last table, and -1 comes back as a signed
    // value.
    encoder.recordContent(ContentType.MAGAZINE, "B001", "B001", -1, 2, 3, 1200);
    encoder.recordReference("book", "notes", 1200);
    encoder.recordAction("book", "turn", 1200);
    encoder.recordActionSpan("book", "select", 60, 65, 1200);
    encoder.recordAuxContent("footnote", true, false, true, false, 1200);
    encoder.recordMetadata("book", Collections.singletonMap("str", "y"), 1200);
    encoder.recordBooleanSetting("book", "night", true, false, 1200);
    encoder.recordIntSetting("book", "font", -3, true, 1300);
    encoder.recordStringSetting("book", "theme", "dark", false, 1300);
  }

  private static BatchReader read(final MessageEncoder encoder, final long sentTime)
      throws Exception {
    return new BatchReader(encoder.serialize(sentTime));
  }

  @Test
  public void v4WritesEveryKindOfEvent() throws Exception {
    final MessageEncoder encoder = MessageEncoders.createV4WithV6Lists(null);
    recordAllKinds(encoder);
    assertTrue(encoder.hasEvents());
    final BatchReader batch = read(encoder, 5000);

    assertEquals(3, batch.format);
    assertEquals(6, batch.version);
    assertEquals(5000, batch.sentTime);
    // Table order: contexts and reference targets, point names, span names, action names, aux
    // content, setting names, string setting values, metadata keys, metadata string values,
    // content ids. Each string is stored once per table.
    assertEquals(Arrays.asList(
        Arrays.asList("home", "book", "notes"),
        Arrays.asList("bookmark"),
        Arrays.asList("highlight"),
        Arrays.asList("turn", "select"),
        Arrays.asList("footnote"),
        Arrays.asList("night", "font", "theme"),
        Arrays.asList("dark"),
        Arrays.asList("bool", "int", "long", "str"),
        Arrays.asList("x", "y"),
        Arrays.asList("B001")), batch.tables);
    assertEquals(13, batch.eventCount);
    // Type numbers: marker 0, action 1, context 2, span 3, reference 4, metadata 5, boolean, int
    // and string settings 6, 7 and 8, action span 9, aux content 10, point 11, content 12. A time
    // appears only when it differs from the previous event's, so the events at 1050 and 1199 carry
    // none. c2 is MAGAZINE's id.
    assertEquals(Arrays.asList(
        "0 t10 0",
        "2 {0=1,1=-5,2=1099511627776,3=s0} 1",
        "11 t11 1 0 @50",
        "3 1 0 @40 @60",
        "12 t12 c2 0 0 -1 2 3",
        "4 1 2",
        "1 1 0",
        "9 1 1 @60 @65",
        "10 0 1 0 1 0",
        "5 {3=s1} 1",
        "6 1 0 1 0",
        "7 t13 1 1 -3 1",
        "8 1 2 0 0"), batch.events());

    final MessageEncoder numericKeys = MessageEncoders.createV4WithV6Lists(null);
    numericKeys.recordMarkerWithMetadata("home", 1000, Collections.singletonMap(1, 5));
    final BatchReader numericBatch = read(numericKeys, 0);
    // A non-string key is stored as its string form.
    assertEquals(Arrays.asList("1"), numericBatch.tables.get(7));
    assertEquals(Arrays.asList("0 t10 {0=5} 0"), numericBatch.events());
  }

  @Test
  public void v3WritesWhatV4WritesButForTheListVersion() throws Exception {
    // A fixed id lets both encoders start from the same batch id and sequence number.
    final UUID id = new UUID(0x0123456789abcdefL, 0xfedcba9876543210L);
    final ExtendedMessageEncoder v3 = (ExtendedMessageEncoder) MessageEncoders.createV3WithV8Lists();
    final ExtendedMessageEncoder v4 =
        (ExtendedMessageEncoder) MessageEncoders.createV4WithV6Lists(null);
    v3.writeUuid(id, 42, false);
    v4.writeUuid(id, 42, false);
    recordAllKinds(v3);
    recordAllKinds(v4);
    final BatchReader fromV3 = read(v3, 5000);
    final BatchReader fromV4 = read(v4, 5000);

    // Only the list version differs, 8 from the V8 lists against 6; the format, tables, flags and
    // body match byte for byte.
    assertEquals(8, fromV3.version);
    assertEquals(3, fromV3.format);
    assertEquals(id, fromV3.batchId);
    assertEquals(id, fromV4.batchId);
    assertEquals(42, fromV3.sequenceNumber);
    assertEquals(fromV4.sequenceNumber, fromV3.sequenceNumber);
    assertEquals(fromV4.sentTime, fromV3.sentTime);
    assertEquals(fromV4.tables, fromV3.tables);
    assertEquals(fromV4.eventCount, fromV3.eventCount);
    assertArrayEquals(fromV4.flags, fromV3.flags);
    assertArrayEquals(fromV4.body, fromV3.body);
  }

  @Test
  public void repeatedSettingsAreDroppedWithinTheWindow() throws Exception {
    for (final MessageEncoder encoder : Arrays.asList(
        MessageEncoders.createV3WithV6Lists(), MessageEncoders.createV4WithV6Lists(null))) {
      // Trace: the setting at 0 is written. The int and string settings at DAY - 1 share its name,
      // fall inside its window and are dropped. The three calls at 100 pass true and are written.
      // DAY + 99 is written although the settings at 100 lie within a day, and DAY + 100 is then
      // dropped. The same name under another context is written.
      encoder.recordBooleanSetting("book", "night", true, false, 0);
      encoder.recordIntSetting("book", "night", 1, false, DAY - 1);
      encoder.recordStringSetting("book", "night", "on", false, DAY - 1);
      encoder.recordBooleanSetting("book", "night", true, true, 100);
      encoder.recordIntSetting("book", "night", 1, true, 100);
      encoder.recordStringSetting("book", "night", "on", true, 100);
      encoder.recordBooleanSetting("book", "night", false, false, DAY + 99);
      encoder.recordBooleanSetting("book", "night", false, false, DAY + 100);
      encoder.recordBooleanSetting("other", "night", false, false, DAY + 100);
      assertEquals(Arrays.asList("6 t0 0 0 1 0", "6 t1 0 0 1 1", "7 0 0 1 1", "8 0 0 0 1",
          "6 t864001 0 0 0 0", "6 1 0 0 0"), read(encoder, 0).events());

      // reset(false) keeps the history, so the same setting stays dropped; reset(true) clears it
      // and the setting is written again.
      encoder.reset(false);
      encoder.recordBooleanSetting("book", "night", true, false, DAY + 200);
      assertFalse(encoder.hasEvents());
      encoder.reset(true);
      encoder.recordBooleanSetting("book", "night", true, false, DAY + 200);
      assertEquals(1, read(encoder, 0).eventCount);
    }

    // This factory's encoder writes both identical settings.
    final MessageEncoder withoutHistory = MessageEncoders.createV3WithV0Lists();
    withoutHistory.recordBooleanSetting("book", "night", true, false, 0);
    withoutHistory.recordBooleanSetting("book", "night", true, false, 0);
    assertEquals(2, read(withoutHistory, 0).eventCount);
  }

  @Test
  public void eachResetStartsANewBatch() throws Exception {
    for (final ExtendedMessageEncoder encoder : Arrays.asList(
        MessageEncoders.createV3WithV0Lists(),
        (ExtendedMessageEncoder) MessageEncoders.createV4WithV8Lists(null))) {
      final UUID id = UUID.randomUuid();
      encoder.writeUuid(id, 7, false);
      // serialize does not end the batch, so a second read sees the same id and sequence number.
      assertEquals(id, read(encoder, 0).batchId);
      assertEquals(7, read(encoder, 0).sequenceNumber);

      encoder.recordPoint("book", "bookmark", 5, 1000);
      // reset(false) drops the events and strings, advances the sequence number from 7 to 8 and
      // picks a new id.
      encoder.reset(false);
      BatchReader batch = read(encoder, 0);
      assertEquals(8, batch.sequenceNumber);
      assertNotEquals(id, batch.batchId);
      assertEquals(0, batch.eventCount);
      assertEquals(Collections.emptyList(), batch.tables.get(0));
      assertFalse(encoder.hasEvents());

      encoder.recordMarker("home", 1000);
      // reset(true) also restarts the sequence at 0 and restarts the time and position deltas, so
      // the next event again carries an absolute t10 and @5.
      encoder.reset(true);
      final BatchReader next = read(encoder, 0);
      assertEquals(0, next.sequenceNumber);
      assertNotEquals(batch.batchId, next.batchId);
      assertEquals(0, next.eventCount);
      encoder.recordPoint("book", "bookmark", 5, 1000);
      assertEquals(Arrays.asList("11 t10 0 0 @5"), read(encoder, 0).events());
    }
  }

  @Test
  public void serializeAndPublishWithoutNativeLibraryReturnsTheMessage() throws Exception {
    final MessageEncoder encoder = MessageEncoders.createV4WithV6Lists(null);
    recordAllKinds(encoder);
    // Here the published form equals the plain serialized bytes.
    assertArrayEquals(encoder.serialize(5000), encoder.serializeAndPublish(5000, true));
  }

  private static final class QueuePublisher implements IReadingStreamsMessagePublisher {
    private final Integer streamId;
    private final Integer bufferSize;
    /**
     * The queue holds one payload, so a second payload to the same publisher would make add throw.
     */
    private final BlockingQueue<byte[]> published = new ArrayBlockingQueue<byte[]>(1);

    QueuePublisher(final Integer streamId, final Integer bufferSize) {
      this.streamId = streamId;
      this.bufferSize = bufferSize;
    }

    public Integer getStreamId() {
      return streamId;
    }

    public Integer getBufferSize() {
      return bufferSize;
    }

    public void publish(final byte[] payload) {
      published.add(payload);
    }
  }

  @Test
  public void publishAsyncHandsBytesToTheLatestPublisher() throws Exception {
    final QueuePublisher first = new QueuePublisher(100, null);
    final QueuePublisher latest = new QueuePublisher(7, 2048);
    // Each V4 factory call with a publisher replaces the shared one, so only the latest publisher
    // gets the bytes and sets the buffer size.
    MessageEncoders.createV4WithV6Lists(first);
    final MessageEncoder encoder = MessageEncoders.createV4WithV8Lists(latest);
    assertEquals(2048, MessageEncoderV4.getBufferSize());

    encoder.recordMarker("home", 1000);
    final byte[] message = encoder.serializeAndPublish(2000, true);
    MessageEncoderV4.publishAsync(message);
    // Delivery is asynchronous, hence the timed poll.
    assertSame(message, latest.published.poll(10, TimeUnit.SECONDS));
    assertTrue(first.published.isEmpty());

    MessageEncoders.createV4WithV6Lists(new QueuePublisher(7, null));
    // A publisher without a buffer size gives DEFAULT_BUFFER_SIZE, and a null publisher gives
    // 4096.
    assertEquals(MessageEncoderV4.DEFAULT_BUFFER_SIZE, MessageEncoderV4.getBufferSize());
    MessageEncoders.createV4WithV6Lists(null);
    assertEquals(4096, MessageEncoderV4.getBufferSize());
  }

  @Test
  public void callersListsArePreloadedAndNotWritten() throws Exception {
    final Map lists = new HashMap();
    lists.put("context", new String[] {"home", "book"});
    final MessageEncoder encoder =
        MessageEncoders.createV3WithoutHistory(new StringLists(2, lists));
    encoder.recordMarker("book", 1000);
    encoder.recordMarker("notes", 1000);
    encoder.recordMarker("home", 1000);
    final BatchReader batch = read(encoder, 0);
    assertEquals(2, batch.version);
    assertEquals(Arrays.asList("notes"), batch.tables.get(0));
    assertEquals(Arrays.asList("0 t10 1", "0 2", "0 0"), batch.events());
  }

  private interface Call {
    void on(MessageEncoder encoder) throws Exception;
  }

  @Test
  public void invalidInputIsRefusedAndLeavesTheBatchAsItWas() throws Exception {
    // Each call breaks one rule: a null name or type, a negative time or position, an end before
    // its start, a Double metadata value, a null metadata map or a negative send time.
    final Call[] calls = {
        e -> e.recordMarker(null, 1000),
        e -> e.recordContext(null, 1000),
        e -> e.recordReference("book", null, 1000),
        e -> e.recordPoint("book", "bookmark", 5, -1),
        e -> e.recordPoint("book", null, 5, 1000),
        e -> e.recordPoint("book", "bookmark", -1, 1000),
        e -> e.recordSpan("book", "highlight", 10, 9, 1000),
        e -> e.recordSpan("book", "highlight", -1, 9, 1000),
        e -> e.recordActionSpan("book", "select", 10, 9, 1000),
        e -> e.recordAction("book", null, 1000),
        e -> e.recordAuxContent(null, true, true, true, true, 1000),
        e -> e.recordMarkerWithMetadata("book", 1000, Collections.singletonMap("k", 1.5)),
        e -> e.recordContent(null, "B001", "x", 0, 0, 0, 1000),
        e -> e.recordMetadata("book", null, 1000),
        e -> e.recordBooleanSetting("book", null, true, false, 1000),
        e -> e.recordIntSetting(null, "font", 1, false, 1000),
        e -> e.recordStringSetting("book", "theme", "dark", true, -5),
        e -> e.serialize(-1),
    };
    for (final MessageEncoder encoder : Arrays.asList(
        MessageEncoders.createV3WithV6Lists(), MessageEncoders.createV4WithV6Lists(null))) {
      encoder.recordPoint("book", "bookmark", 5, 1000);
      // serialize leaves the batch as it is, so equal bytes afterwards show that each refused call
      // changed nothing.
      final byte[] before = encoder.serialize(0);
      for (final Call call : calls) {
        try {
          call.on(encoder);
          fail("accepted invalid input on " + encoder.getClass().getSimpleName());
        } catch (IllegalArgumentException expected) {
          assertArrayEquals(before, encoder.serialize(0));
        }
      }
    }
  }

  @Test
  public void sizeInBytesIsTheUncompressedMessageLength() throws Exception {
    for (final MessageEncoder encoder : Arrays.asList(
        MessageEncoders.createV3WithV5Lists(), MessageEncoders.createV4WithV6Lists(null))) {
      ((ExtendedMessageEncoder) encoder).writeUuid(UUID.randomUuid(), 300, false);
      recordAllKinds(encoder);
      final BatchReader batch = read(encoder, 0);
      // The extra byte is the one-byte format varint written before the compressed part.
      assertEquals(1 + batch.uncompressedSize, encoder.getSizeInBytes());
    }
  }
}
