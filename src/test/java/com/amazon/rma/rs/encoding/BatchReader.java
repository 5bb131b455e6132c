/*
 * Decodes a message so tests can compare its parts: a varint format number, then a GZIP stream
 * holding the batch id, sequence number, send time, list version, ten string tables, event count,
 * a block of flag bits and a body of varints. The constructor reads everything up to the body.
 * events() then walks the flag bits and the body in step, carrying bitIndex and the last time and
 * position from one event to the next, so a second call finds both already consumed.
 */
package com.amazon.rma.rs.encoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Test-only reader of the batch format that the encoders write.
 */
final class BatchReader {
  final int format;
  /** Length of the GZIP stream's content once decompressed. */
  final int uncompressedSize;
  final UUID batchId;
  final long sequenceNumber;
  final long sentTime;
  final int version;
  /** The ten string tables, in the order serialize writes them. */
  final List<List<String>> tables = new ArrayList<List<String>>();
  final int eventCount;
  final byte[] flags;
  final byte[] body;

  private final DataInputStream in;
  private int bitIndex;
  /**
   * Stays -1 until the first timed event, which is absolute; each later time is added to the
   * previous one, so t10 followed by a delta of 1 reads as t11.
   */
  private long lastTime = -1;
  /**
   * Positions use the same scheme and are shared by all event types, so a span's start is a delta
   * from the previous event's position.
   */
  private long lastPosition = -1;

  BatchReader(final byte[] message) throws IOException {
    final ByteArrayInputStream raw = new ByteArrayInputStream(message);
    // Read from the raw bytes before GZIPInputStream wraps them, so the format number sits outside
    // the compressed stream.
    format = (int) varint(raw);
    final ByteArrayOutputStream content = new ByteArrayOutputStream();
    final InputStream gzip = new GZIPInputStream(raw);
    for (int b = gzip.read(); b != -1; b = gzip.read()) {
      content.write(b);
    }
    uncompressedSize = content.size();
    final DataInputStream header =
        new DataInputStream(new ByteArrayInputStream(content.toByteArray()));
    batchId = new UUID(header.readLong(), header.readLong());
    sequenceNumber = varint(header);
    sentTime = header.readLong();
    version = (int) varint(header);
    for (int t = 0; t < 10; t++) {
      final List<String> table = new ArrayList<String>();
      for (long n = varint(header); n > 0; n--) {
        final byte[] bytes = new byte[(int) varint(header)];
        header.readFully(bytes);
        table.add(new String(bytes, "UTF-8"));
      }
      tables.add(table);
    }
    eventCount = (int) varint(header);
    flags = new byte[(int) varint(header)];
    header.readFully(flags);
    // The body is whatever follows the flags; available() is exact here because the source is an
    // in-memory array.
    body = new byte[header.available()];
    header.readFully(body);
    in = new DataInputStream(new ByteArrayInputStream(body));
  }

  /**
   * Reads every event as a line: the type, "t" and the hundredths time when the time changed, the
   * metadata pairs in braces (key index = value, string values as "s" and their index), then the
   * event's own fields: string indexes, "@" and absolute positions, flag bits as 1 or 0.
   */
  List<String> events() throws IOException {
    final List<String> events = new ArrayList<String>();
    for (int e = 0; e < eventCount; e++) {
      // Types are unary in the flag bits: type 3 is the bits 0, 0, 0, 1.
      final int type = zerosBeforeOne();
      final StringBuilder line = new StringBuilder().append(type);
      if (bit()) {
        lastTime = lastTime == -1 ? varint(in) : lastTime + varint(in);
        line.append(" t").append(lastTime);
      }
      if (bit()) {
        line.append(" {");
        for (long n = varint(in); n > 0; n--) {
          line.append(varint(in)).append('=');
          // The value kind is also unary: 0 is a string-table index, 1 is a single flag bit, and
          // anything else is a zigzag varint.
          final int kind = zerosBeforeOne();
          line.append(kind == 0 ? "s" + varint(in) : kind == 1 ? (bit() ? "1" : "0") : "" + signed());
          line.append(n > 1 ? "," : "}");
        }
      }
      final String fields;
      // Letters: v is a varint, z a zigzag varint, c an unsigned byte, b a flag bit, and p or e a
      // position.
      switch (type) {
        case 0: case 2: case 5: fields = "v"; break;
        case 1: case 4: fields = "vv"; break;
        case 3: case 9: fields = "vvpe"; break;
        case 6: fields = "vvbb"; break;
        case 7: fields = "vvzb"; break;
        case 8: fields = "vvvb"; break;
        case 10: fields = "vbbbb"; break;
        case 11: fields = "vvp"; break;
        case 12: fields = "cvvzzz"; break;
        default: throw new IOException("unknown event type " + type);
      }
      for (final char field : fields.toCharArray()) {
        line.append(' ').append(field(field));
      }
      events.add(line.toString());
    }
    // Both streams must end together: no body bytes may be left, and the bits used, rounded up to
    // whole bytes, must fill the flag block exactly.
    if (in.read() != -1 || (bitIndex + 7) / 8 != flags.length) {
      throw new IOException("bytes left after the events");
    }
    return events;
  }

  private String field(final char kind) throws IOException {
    switch (kind) {
      case 'v': return "" + varint(in);
      case 'z': return "" + signed();
      case 'c': return "c" + in.readUnsignedByte();
      case 'b': return bit() ? "1" : "0";
      default:
        final boolean end = kind == 'e';
        // An end position is an unsigned delta from the start just read; other positions are
        // signed deltas. After @50, a span at @40 @60 stores -10 and then 20.
        lastPosition = lastPosition == -1 ? varint(in)
            : lastPosition + (end ? varint(in) : signed());
        return "@" + lastPosition;
    }
  }

  private boolean bit() {
    // Bits fill each byte from the lowest upward, so bit 9 is bit 1 of the second byte.
    final boolean bit = (flags[bitIndex / 8] >> (bitIndex % 8) & 1) == 1;
    bitIndex++;
    return bit;
  }

  private int zerosBeforeOne() {
    int zeros = 0;
    while (!bit()) {
      zeros++;
    }
    return zeros;
  }

  private long signed() throws IOException {
    final long zigzag = varint(in);
    // Zigzag decoding turns 0, 1, 2, 3 and 5 into 0, -1, 1, -2 and -3.
    return (zigzag >>> 1) ^ -(zigzag & 1);
  }

  /**
   * Each byte carries seven value bits, lowest group first, with the top bit set on every byte but
   * the last; 0xac 0x02 gives 44 + (2 << 7) = 300.
   */
  private static long varint(final InputStream input) throws IOException {
    long value = 0;
    for (int shift = 0; ; shift += 7) {
      final int b = input.read();
      if (b == -1) {
        throw new IOException("truncated varint");
      }
      value |= (long) (b & 0x7f) << shift;
      if ((b & 0x80) == 0) {
        return value;
      }
    }
  }
}
