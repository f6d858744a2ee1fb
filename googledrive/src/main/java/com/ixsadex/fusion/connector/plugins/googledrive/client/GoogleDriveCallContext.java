package com.ixsadex.fusion.connector.plugins.googledrive.client;

import com.ixsadex.fusion.connector.plugin.retryer.RetryStats;

/**
 * This class contains attributes during a call.
 * It contains the RetryStats during a call.
 */
public class GoogleDriveCallContext {

  private RetryStats retryStats;

  public GoogleDriveCallContext() {
    // Each context gets its own RetryStats, so retry counts are never shared between calls that
    // use separate contexts.
    retryStats = new RetryStats();
  }

  /**
   * Returns the retry stats for the call.
   *
   * @return - the retry stats for the call.
   */
  public RetryStats getRetryStats() {
    return retryStats;
  }
}
