package com.amazon.rma.rs.encoding;

/**
 * Publishes encoded payload bytes under the stream id it reports.
 */
public interface IReadingStreamsMessagePublisher {
  public Integer getStreamId();
  public void publish(byte[] payload);
}
