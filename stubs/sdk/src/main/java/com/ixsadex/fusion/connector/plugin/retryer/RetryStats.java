// Stands in for the connector SDK (older form): counts of the calls made through RetryHelper, shown by toString.
package com.ixsadex.fusion.connector.plugin.retryer;

import java.util.concurrent.atomic.AtomicLong;

public class RetryStats {
  private final AtomicLong attempts = new AtomicLong();
  private final AtomicLong retries = new AtomicLong();
  private final AtomicLong failures = new AtomicLong();

  void attempted(boolean retry, boolean failed) {
    attempts.incrementAndGet();
    retries.addAndGet(retry ? 1 : 0);
    failures.addAndGet(failed ? 1 : 0);
  }

  @Override
  public String toString() {
    return "RetryStats{attempts=" + attempts + ", retries=" + retries + ", failedAttempts=" + failures + "}";
  }
}
