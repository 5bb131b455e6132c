/*
 * Builds a publisher that reports stream 7 and each payload's length, then passes it to the V4
 * factory. Records four events at times offset from the current clock and prints the encoder's
 * running size. Serializes the batch and hands the bytes to the static publishAsync, which
 * delivers them to the publisher most recently given to a V4 factory.
 */
import com.amazon.rma.rs.encoding.IReadingStreamsMessagePublisher;
import com.amazon.rma.rs.encoding.MessageEncoder;
import com.amazon.rma.rs.encoding.MessageEncoderV4;
import com.amazon.rma.rs.encoding.MessageEncoders;

import java.util.HashMap;
import java.util.Map;

/**
 * Records a few reading events with a V4 encoder, serializes them and hands the message to a
 * publisher that prints what it is given.
 */
public class Example {
  /**
   * Silences the unchecked put on the raw metadata map below.
   */
  @SuppressWarnings("unchecked")
  public static void main(final String[] args) throws Exception {
    final IReadingStreamsMessagePublisher publisher = new IReadingStreamsMessagePublisher() {
      public Integer getStreamId() {
        return 7;
      }

      public void publish(final byte[] payload) {
        System.out.println("published to stream " + getStreamId() + ": " + payload.length + " bytes");
      }
    };
    final MessageEncoder encoder = MessageEncoders.createV4WithV6Lists(publisher);
    final long now = System.currentTimeMillis();
    final Map metadata = new HashMap();
    metadata.put("chapter", 3);

    encoder.recordMarker("reader", now);
    encoder.recordPoint("reader", "bookmark", 1200, now + 500);
    encoder.recordSpanWithMetadata("reader", "highlight", 1300, 1350, now + 900, metadata);
    encoder.recordBooleanSetting("reader", "nightMode", true, false, now + 1000);
    System.out.println("batch size: " + encoder.getSizeInBytes() + " bytes");

    final byte[] message = encoder.serializeAndPublish(now + 2000, true);
    MessageEncoderV4.publishAsync(message);
  }
}
