package com.amazon.rma.rs.encoding;

import com.amazon.rma.rs.encoding.strings.StringLists;
import com.amazon.rma.rs.encoding.strings.StringListsV0;
import com.amazon.rma.rs.encoding.strings.StringListsV5;
import com.amazon.rma.rs.encoding.strings.StringListsV6;
import com.amazon.rma.rs.encoding.strings.StringListsV8;

/**
 * Utility class for creating various useful message encoders.
 */
public final class MessageEncoders {
  /**
   * Creates a MessageEncoder with a duplicate filtering time window set to
   * 24 hours, configured with the version 6 string lists.
   *
   * @return a MessageEncoder instance
   */

  public static MessageEncoder createV3WithV6Lists() {
    // 86400000 ms is the 24 hour window; each call builds its own history, so encoders never share
    // de-duplication state.
    return new MessageEncoderV3(new TimeDedupedEventHistory(86400000L),
        StringListsV6.INSTANCE);
  }
  /**
   * Building a V4 encoder replaces the static publisher used by all MessageEncoderV4 instances.
   */
  public static MessageEncoder createV4WithV6Lists(final IReadingStreamsMessagePublisher publisher) {
    return new MessageEncoderV4(publisher,
            new TimeDedupedEventHistory(86400000L),
            StringListsV6.INSTANCE);
  }

  /**
   * Creates a MessageEncoder with a duplicate filtering time window set to
   * 24 hours, configured with the version 8 string lists.
   *
   * @return a MessageEncoder instance
   */
  public static MessageEncoder createV3WithV8Lists() {
    return new MessageEncoderV3(new TimeDedupedEventHistory(86400000L),
            StringListsV8.INSTANCE);
  }
  public static MessageEncoder createV4WithV8Lists(final IReadingStreamsMessagePublisher publisher) {
    return new MessageEncoderV4(publisher,
            new TimeDedupedEventHistory(86400000L),
            StringListsV8.INSTANCE);
  }
  /**
   * Creates a MessageEncoder with a duplicate filtering time window set to
   * 24 hours, configured with the version 5 string lists.
   *
   * @return a MessageEncoder instance
   */
  public static MessageEncoder createV3WithV5Lists() {
    return new MessageEncoderV3(new TimeDedupedEventHistory(86400000L),
        StringListsV5.INSTANCE);
  }

  /**
   * Creates a MessageEncoder that does no setting de-duplication and encodes with the version 0
   * string lists.
   *
   * @return a MessageEncoder instance
   */
  public static ExtendedMessageEncoder createV3WithV0Lists() {
    return createV3WithoutHistory(StringListsV0.INSTANCE);
  }

  /**
   * Creates a MessageEncoder implementation using the given string lists.
   *
   * <p>
   * The returned encoder does no setting de-duplication.
   *
   * @param lists static string lists
   * @return a MessageEncoder instance
   */
  public static ExtendedMessageEncoder createV3WithoutHistory(final StringLists lists) {
    // A null history disables setting de-duplication.
    return new MessageEncoderV3(null, lists);
  }

  // Do not instantiate.
  private MessageEncoders() { }
}
