/*
 * Makes random version 4 UUIDs from sixteen SecureRandom bytes, kept as two big-endian 64-bit
 * halves, with equality and hashing over both halves.
 */
package com.amazon.rma.rs.encoding;

import java.security.SecureRandom;

public class UUID {
  static SecureRandom random = new SecureRandom();
  public final long mostSignificantBits;
  public final long leastSignificantBits;

  public static UUID randomUuid() {
    byte[] randomBytes = new byte[16];
    random.nextBytes(randomBytes);
    // Per RFC 4122, the high nibble of byte 6 becomes 4 (version) and the top two bits of byte 8
    // become 10 (variant).
    randomBytes[6] &= 0x0f;  /* clear version        */
    randomBytes[6] |= 0x40;  /* set to version 4     */
    randomBytes[8] &= 0x3f;  /* clear variant        */
    randomBytes[8] |= 0x80;  /* set to IETF variant  */
    long msb = 0;
    long lsb = 0;
    for (int i = 0; i<8; i++) {
      // The 0xff mask stops a negative byte from sign-extending into the higher bits already
      // packed; byte 0 ends up most significant.
      msb = (msb << 8) | (randomBytes[i] & 0xff);
    }
    for (int i = 8; i<16; i++) {
      lsb = (lsb << 8) | (randomBytes[i] & 0xff);
    }
    return new UUID(msb, lsb);
  }

  public UUID(long mostSignificantBits, long leastSignificantBits) {
    this.mostSignificantBits = mostSignificantBits;
    this.leastSignificantBits = leastSignificantBits;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || o.getClass() != this.getClass()) return false;

    UUID uuid = (UUID) o;
    return this.mostSignificantBits == uuid.mostSignificantBits &&
            this.leastSignificantBits == uuid.leastSignificantBits;
  }

  @Override
  public int hashCode() {
    int result = 7;
    // Each long is folded to an int by XOR-ing its upper and lower 32 bits.
    result = 31 * result + (int) (mostSignificantBits ^ (mostSignificantBits >>> 32));
    result = 31 * result + (int) (leastSignificantBits ^ (leastSignificantBits >>> 32));
    return result;
  }
}
