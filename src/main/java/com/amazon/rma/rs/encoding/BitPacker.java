/*
 * Packs bits into bytes, lowest bit first: writeBit and writeBits fill currentByte, advanceBit
 * moves each full byte into the buffer, and getSize and writeTo add any partly filled byte as one
 * more byte.
 */
package com.amazon.rma.rs.encoding;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public class BitPacker {
  private final ByteArrayOutputStream buffer;
  private int currentByte;
  private int bitCount;

  public BitPacker() {
    this.buffer = new ByteArrayOutputStream(2000);
  }

  public void writeBit(boolean bit) {
    if (bit) {
      this.currentByte |= 1 << this.bitCount;
    }

    advanceBit();
  }

  /**
   * Writes numBits zero bits followed by a single one bit.
   */
  public void writeBits(int numBits) {
    int totalBits = numBits;

    // When the zeros fill the rest of the current byte, it is flushed early; e.g. bitCount 3,
    // numBits 6 leaves 1 zero, so the one bit lands at bit 1 of the next byte.
    if (8 - this.bitCount <= totalBits) {
      totalBits -= 8 - this.bitCount;
      buffer.write(this.currentByte);
      this.currentByte = 0;
      this.bitCount = 0;
    }

    while (totalBits >= 8) {
      buffer.write(0);
      totalBits -= 8;
    }

    if (totalBits > 0) {
      this.bitCount += totalBits;
    }

    this.currentByte |= (1 << this.bitCount);
    advanceBit();
  }

  public void clear() {
    buffer.reset();
    this.currentByte = 0;
    this.bitCount = 0;
  }

  public int getSize() {
    // A partly filled byte counts as a whole byte, matching what writeTo emits.
    return buffer.size() + ((this.bitCount > 0) ? 1 : 0);
  }

  public void writeTo(DataOutput head, OutputStream tail) throws IOException {
    buffer.writeTo(tail);

    if (this.bitCount > 0) {
      tail.write(this.currentByte);
    }
  }

  private void advanceBit() {
    this.bitCount++;
    if (this.bitCount == 8) {
      buffer.write(this.currentByte);
      this.currentByte = 0;
      this.bitCount = 0;
    }
  }
}
