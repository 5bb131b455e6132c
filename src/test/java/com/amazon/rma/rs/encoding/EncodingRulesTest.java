/*
 * Checks the encoders' building blocks one at a time: content type lookup by id and by code, the
 * version and variant bits of random UUIDs, and that each varint size function matches the bytes
 * its writer emits. Also checks the bit layout BitPacker produces and the time window of the
 * setting history.
 */
package com.amazon.rma.rs.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class EncodingRulesTest {
  /**
   * Ordered by id, so each index is the id that fromId must map back to.
   */
  private static final ContentType[] ALL = {
      ContentType.EBOOK, ContentType.EBSP, ContentType.MAGAZINE, ContentType.NEWSPAPER,
      ContentType.BLOG, ContentType.PDOC, ContentType.SIDE, ContentType.UNKNOWN,
      ContentType.AUDIBLE, ContentType.KDK, ContentType.PERSONAL};

  @Test
  public void contentTypesAreFoundByCodeAndId() {
    for (int id = 0; id < ALL.length; id++) {
      assertSame(ALL[id], ContentType.fromId(id));
      assertSame(ALL[id], ContentType.fromCode(ALL[id].code));
    }
    // A null code maps to SIDE and an unrecognized code to UNKNOWN, while ids outside 0 to 10 give
    // null.
    assertSame(ContentType.SIDE, ContentType.fromCode(null));
    assertSame(ContentType.UNKNOWN, ContentType.fromCode("ebok"));
    assertNull(ContentType.fromId(-1));
    assertNull(ContentType.fromId(11));
  }

  @Test
  public void randomUuidsAreVersion4WithTheIetfVariant() {
    final UUID uuid = UUID.randomUuid();
    // The version nibble is bits 12 to 15 of the high half; the variant's top two bits, 10, read
    // as 2.
    assertEquals(4, (uuid.mostSignificantBits >>> 12) & 0xf);
    assertEquals(2, uuid.leastSignificantBits >>> 62);
    assertNotEquals(uuid, UUID.randomUuid());
  }

  private interface Writer {
    void write(DataOutputStream output, long value) throws Exception;
  }

  private static byte[] written(final Writer writer, final long value) throws Exception {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    writer.write(new DataOutputStream(bytes), value);
    return bytes.toByteArray();
  }

  @Test
  public void sizeFunctionsAgreeWithTheWritersAtEachBoundary() throws Exception {
    for (int bits = 1; bits <= 64; bits++) {
      // high is the largest value that fits in the given number of bits, or -1 for 64. With the
      // three values around it, each width change is tried on both signs, e.g. 127, 128, -128 and
      // -129 for 7 bits. The int checks take the low 32 bits of each value.
      final long high = bits == 64 ? -1L : (1L << bits) - 1;
      for (final long value : new long[] {high, high + 1, -high - 1, -high - 2}) {
        final int asInt = (int) value;
        assertEquals(EncodingUtils.varint32Size(asInt),
            written((o, v) -> EncodingUtils.writeVarint32(o, (int) v), asInt).length);
        assertEquals(EncodingUtils.signedVarint32Size(asInt),
            written((o, v) -> EncodingUtils.writeSignedVarint32(o, (int) v), asInt).length);
        assertEquals(EncodingUtils.varint64Size(value),
            written(EncodingUtils::writeVarint64, value).length);
        assertEquals(EncodingUtils.signedVarint64Size(value),
            written(EncodingUtils::writeSignedVarint64, value).length);
      }
    }
    // 300 is 0b100101100: the low seven bits, 0x2c, plus the continuation bit make 0xac, followed
    // by 0x02.
    assertArrayEquals(new byte[] {(byte) 0xac, 0x02},
        written((o, v) -> EncodingUtils.writeVarint32(o, (int) v), 300));
    // Zigzag maps -1, 1, -2 and -64 to 1, 2, 3 and 127, each fitting in one byte.
    assertArrayEquals(new byte[] {1, 2, 3, 127},
        new byte[] {
            written((o, v) -> EncodingUtils.writeSignedVarint32(o, (int) v), -1)[0],
            written((o, v) -> EncodingUtils.writeSignedVarint32(o, (int) v), 1)[0],
            written(EncodingUtils::writeSignedVarint64, -2)[0],
            written(EncodingUtils::writeSignedVarint64, -64)[0]});
    final ByteArrayOutputStream utf8 = new ByteArrayOutputStream();
    EncodingUtils.writeString(new DataOutputStream(utf8), "\u00e9");
    // The length prefix counts UTF-8 bytes: one char here takes two bytes.
    assertArrayEquals(new byte[] {2, (byte) 0xc3, (byte) 0xa9}, utf8.toByteArray());
  }

  @Test
  public void bitPackerWritesZerosAndAOneAcrossByteBoundaries() throws Exception {
    final BitPacker packer = new BitPacker();
    for (int i = 0; i < 5; i++) {
      packer.writeBit(true);
    }
    // Writes four zeros and then a one, so the ten bits so far take two bytes, low bits first:
    // 0x1f, then 0x02.
    packer.writeBits(4);
    assertEquals(2, packer.getSize());
    // Fourteen more zeros and a one put the next set bit at bit 24, and the final one lands at bit
    // 25, giving 0x00 and 0x03.
    packer.writeBits(14);
    packer.writeBit(true);
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    packer.writeTo(new DataOutputStream(bytes), bytes);
    assertArrayEquals(new byte[] {0x1f, 0x02, 0x00, 0x03}, bytes.toByteArray());
  }

  @Test
  public void historyCountsARepeatAsRecentUntilTheWindowEnds() {
    final TimeDedupedEventHistory history = new TimeDedupedEventHistory(1000);
    history.record("book", "night", 5000);
    assertTrue(history.isRecent("book", "night", 5999));
    // A time before the recorded one counts as recent, but a time a full window after it does not.
    assertTrue(history.isRecent("book", "night", 4000));
    assertFalse(history.isRecent("book", "night", 6000));
    // Both the context and the name must match.
    assertFalse(history.isRecent("book", "font", 5000));
    assertFalse(history.isRecent("home", "night", 5000));
    history.clear();
    assertFalse(history.isRecent("book", "night", 5000));
  }
}
