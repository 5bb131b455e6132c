package com.amazon.rma.rs.encoding;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages history for messages that are time-deduplicated.
 */
public class TimeDedupedEventHistory {
  /** Maximum number of milliseconds to look backwards in history. */
  private final long mWindowMillis;
  /** Event histories per context. */
  private final Map mHistoryByContext = new HashMap();

  /**
   * Creates a new time-deduped event history with the given parameters.
   *
   * @param windowMillis time window for de-duplication
   */
  public TimeDedupedEventHistory(final long windowMillis) {
      mWindowMillis = windowMillis;
  }

  /**
   * Purges all historical records.
   */
  public void clear() {
    mHistoryByContext.clear();
  }

  /**
   * Accepts a new event for later determination of duplicates.
   *
   * @param context event's context
   * @param id identifier for distinguishing duplicates
   * @param timestamp event's timestamp
   */
  public void record(final String context, final String id, final long timestamp) {
    // Only the latest timestamp per context and id is kept. Entries never expire; only clear
    // removes them.
    this.historyFor(context).put(id, new Long(timestamp));
  }

  /**
   * Checks whether this event is a time-dependant duplicate of a previous event.
   *
   * @param context event's context
   * @param id identifier for distinguishing duplicates
   * @param timestamp event's timestamp
   * @return {@code true} if this event is a time-dependant duplicate, {@code false} otherwise
   */
  public boolean isRecent(final String context, final String id, final long timestamp) {
    final Long lastTimestamp = (Long) this.historyFor(context).get(id);
    // The comparison is strict. Example: with a window of 86400000 and a last time of 0, time
    // 86399999 is recent and 86400000 is not. An earlier timestamp gives a negative difference and
    // counts as recent.
    return lastTimestamp != null && (timestamp - lastTimestamp.longValue()) < mWindowMillis;
  }

  /**
   * A lookup creates an empty map, so isRecent also adds an entry for a context it has never seen.
   */
  private Map historyFor(final String context) {
    Map contextHistory = (Map) mHistoryByContext.get(context);
    if (contextHistory == null) {
      contextHistory = new HashMap();
      mHistoryByContext.put(context, contextHistory);
    }
    return contextHistory;
  }
}
