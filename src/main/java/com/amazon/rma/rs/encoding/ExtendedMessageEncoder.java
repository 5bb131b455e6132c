package com.amazon.rma.rs.encoding;

/**
 * Extends MessageEncoder with a UUID write.
 */
public interface ExtendedMessageEncoder extends MessageEncoder {
  /**
   * Takes an entry timestamp and a sending flag together with the UUID.
   */
  void writeUuid(UUID uuid,
                 long entryTs,
                 boolean isSending);
}
