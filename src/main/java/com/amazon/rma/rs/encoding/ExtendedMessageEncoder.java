package com.amazon.rma.rs.encoding;

/**
 * Extends MessageEncoder with a UUID write.
 */
public interface ExtendedMessageEncoder extends MessageEncoder {
  /**
   * Starts a new batch with the given UUID and sequence number; the flag is passed on to reset.
   */
  void writeUuid(UUID batchId,
                 long sequenceNumber,
                 boolean forceSequenceReset);
}
