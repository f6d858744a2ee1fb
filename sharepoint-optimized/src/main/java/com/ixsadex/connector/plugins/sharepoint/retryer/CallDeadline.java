/*
 * Keeps a per-thread deadline in milliseconds of a monotonic clock, so the retry wait for a
 * throttled request can be limited to the time the current call has left. A caller gets a span
 * from spanMillis, starts it on the working thread with begin, reads what is left with
 * remainingMillis, and removes it with clear; useClock swaps the clock.
 */
package com.ixsadex.connector.plugins.sharepoint.retryer;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugin.api.config.CoreConfig;

import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Per-thread deadline for a call, used to bound how long a throttled request may wait before its
 * next retry.
 */
public final class CallDeadline {

  private static final long DEFAULT_PLUGIN_INACTIVITY_SECONDS = 600;
  private static final long DEFAULT_INDEXING_INACTIVITY_SECONDS = 86400;

  /**
   * Absolute deadline on the clock below; unset means no call has begun on this thread or it was
   * cleared.
   */
  private static final ThreadLocal<Long> DEADLINE = new ThreadLocal<>();

  /**
   * Shared by all threads and volatile, so a replacement set by useClock is seen at once; it is
   * based on nanoTime, so its values only mean something as differences.
   */
  private static volatile LongSupplier clock = () -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

  private CallDeadline() {}

  public static long spanMillis(SharepointConfig config) {
    long plugin = DEFAULT_PLUGIN_INACTIVITY_SECONDS;
    long indexing = DEFAULT_INDEXING_INACTIVITY_SECONDS;
    try {
      CoreConfig.FetchSystemSettings settings = config.coreProperties().fetchSettings();
      if (settings.pluginInactivityTimeout() > 0) {
        plugin = settings.pluginInactivityTimeout();
      }
      if (settings.indexingInactivityTimeout() > 0) {
        indexing = settings.indexingInactivityTimeout();
      }
    } catch (RuntimeException ignore) {
      // Settings unavailable; keep the defaults.
    }
    // Half of the smaller inactivity timeout, in milliseconds, capped against overflow.
    long minimumSeconds = Math.min(plugin, indexing);
    long millis;
    // With the defaults, min(600, 86400) is 600 seconds, which gives 300000 ms; seconds above
    // Long.MAX_VALUE / 500 would overflow the multiply, so the result is capped instead.
    if (minimumSeconds > Long.MAX_VALUE / 500) {
      millis = Long.MAX_VALUE / 2;
    } else {
      millis = minimumSeconds * 500;
    }
    return millis;
  }

  public static void begin(long spanMillis) {
    long now = clock.getAsLong();
    // Saturates at Long.MAX_VALUE rather than wrapping when now plus the span would overflow.
    DEADLINE.set(spanMillis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + spanMillis);
  }

  public static void clear() {
    DEADLINE.remove();
  }

  public static Long remainingMillis() {
    Long deadline = DEADLINE.get();
    // Null when no deadline is set on this thread; the value turns negative once the deadline has
    // passed.
    return deadline == null ? null : Long.valueOf(deadline.longValue() - clock.getAsLong());
  }

  public static LongSupplier useClock(LongSupplier replacement) {
    LongSupplier previous = clock;
    clock = replacement;
    return previous;
  }
}
