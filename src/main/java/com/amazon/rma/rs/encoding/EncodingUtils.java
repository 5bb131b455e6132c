package com.amazon.rma.rs.encoding;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The class is created as a utility library
 * for encoding messages
 */
public final class EncodingUtils {

  /**
   * We will never create this class instance
   */
  private EncodingUtils() { }

  /**
   * Returns size of any signed or unisgned int32 value.
   */
  public static int varint32Size(int value) {
    // Negative values are written as 32 unsigned bits, which need five 7-bit groups.
    if (value < 0) {
      return 5;
    } else if (value < (1 << 7)) {
      // Each byte carries 7 payload bits, so every threshold is a further power of 2^7.
      return 1;
    } else if (value < (1 << 14)) {
      return 2;
    } else if (value < (1 << 21)) {
      return 3;
    } else if (value < (1 << 28)) {
      return 4;
    } else {
      return 5;
    }
  }

  /**
   * Returns size of any signed or unisgned int64 value.
   */
  public static int varint64Size(long value) {
    // A negative long uses all 64 bits, which needs ten 7-bit groups.
    if (value < 0) {
      return 10;
    } else if (value < (1L << 7)) {
      return 1;
    } else if (value < (1L << 14)) {
      return 2;
    } else if (value < (1L << 21)) {
      return 3;
    } else if (value < (1L << 28)) {
      return 4;
    } else if (value < (1L << 35)) {
      return 5;
    } else if (value < (1L << 42)) {
      return 6;
    } else if (value < (1L << 49)) {
      return 7;
    } else if (value < (1L << 56)) {
      return 8;
    } else {
      // Covers values from 2^56 up to Long.MAX_VALUE, which fit in 63 bits, or nine groups.
      return 9;
    }
  }

  /**
   * Get size of a signed int32 when encoded in a varint format.
   * Note: this method uses zigzag encoding.
   */
  public static int signedVarint32Size(int value) {
    // Zigzag maps the range -2^6 to 2^6-1 onto 0 to 127, so it fits in one byte. For example, -64
    // becomes 127 and 64 becomes 128.
    if (value < -(1 << 6) || value > (1 << 6) - 1) {
      if (value < -(1 << 13) || value > (1 << 13) - 1) {
        if (value < -(1 << 20) || value > (1 << 20) - 1) {
          if (value < -(1 << 27) || value > (1 << 27) - 1) {
            return 5;
          } else {
            return 4;
          }
        } else {
          return 3;
        }
      } else {
        return 2;
      }
    } else {
      return 1;
    }
  }

  /**
   * Get size of a signed int64 when encoded in a varint format.
   * Note: this method uses zigzag encoding.
   */
  public static int signedVarint64Size(long value) {
    if (value < -(1L << 6) || value > (1L << 6) - 1) {
      if (value < -(1L << 13) || value > (1L << 13) - 1) {
        if (value < -(1L << 20) || value > (1L << 20) - 1) {
          if (value < -(1L << 27) || value > (1L << 27) - 1) {
            if (value < -(1L << 34) || value > (1L << 34) - 1) {
              if (value < -(1L << 41) || value > (1L << 41) - 1) {
                if (value < -(1L << 48) || value > (1L << 48) - 1) {
                  if (value < -(1L << 55) || value > (1L << 55) - 1) {
                    if (value < -(1L << 62) || value > (1L << 62) - 1) {
                      return 10;
                    } else {
                      return 9;
                    }
                  } else {
                    return 8;
                  }
                } else {
                  return 7;
                }
              } else {
                return 6;
              }
            } else {
              return 5;
            }
          } else {
            return 4;
          }
        } else {
          return 3;
        }
      } else {
        return 2;
      }
    } else {
      return 1;
    }
  }

  public static long divideByHundred(long val) {
    return val / 100;
  }

  /**
   * Writes out a Java string to a binary stream, prefixed
   * with its UTF-8 length in bytes as a varint.
   */
  public static void writeString(DataOutput output, String str)
    throws IOException {

    // The prefix is the UTF-8 byte count, not the char count. For example, "é" is one char but two
    // bytes.
    byte[] rawString = str.getBytes("UTF-8");
    writeVarint32(output, rawString.length);
    output.write(rawString);
  }

  /**
   * Writes an int value as a varint to a binary output stream.
   */
  public static void writeVarint32(DataOutput output, int value)
    throws IOException {

    int val = value;
    while (true) {
      // Low 7 bits first, with the high bit set on every byte except the last. For example, 300 is
      // written as 0xAC 0x02.
      if ((val & ~0x7F) == 0) {
        output.writeByte(val);
        return;
      } else {
        output.writeByte((val & 0x7F) | 0x80);
        // An unsigned shift makes a negative value reach zero after five bytes. A signed shift
        // would never reach zero.
        val >>>= 7;
      }
    }
  }

  /**
   * Writes a long value as a varint to a binary output stream.
   */
  public static void writeVarint64(DataOutput output, long value)
    throws IOException {

    long val = value;
    while (true) {
      if ((val & ~0x7FL) == 0) {
        output.writeByte((int) val);
        return;
      } else {
        output.writeByte(((int) val & 0x7F) | 0x80);
        val >>>= 7;
      }
    }
  }

  /**
   * Write a signed integer to varint format on a binary stream.
   * Note: this method uses zigzag encoding.
   */
  public static void writeSignedVarint32(DataOutput output, int value) 
    throws IOException {

    // Zigzag encoding: 0 becomes 0, -1 becomes 1, 1 becomes 2, and -2 becomes 3, so small
    // magnitudes stay short.
    writeVarint32(output, (value << 1) ^ (value >> 31));
  }

  /**
   * Write a signed long to varint format on a binary stream.
   * Note: this method uses zigzag encoding.
   */
  public static void writeSignedVarint64(DataOutput output, long value) 
    throws IOException {

    writeVarint64(output, (value << 1) ^ (value >> 63));
  }

}
