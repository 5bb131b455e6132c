package com.amazon.rma.rs.encoding;

/**
 * Publishes encoded payload bytes under the stream id it reports.
 */
public interface IReadingStreamsMessagePublisher {
  public Integer getStreamId();
  public void publish(byte[] payload);

  /** Returns the buffer size this publisher asks for, or {@code null} to use the default. */
  public default Integer getBufferSize() {
    return null;
  }
}
