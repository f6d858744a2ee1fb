package com.ixsadex.fusion.connector.retry;

import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.RetryPolicy;

/**
 * The retry policy shared by the Solr and job-state calls.
 */
public class RetryPolicyUtil {

  /**
   * Up to 5 retries, waiting 1 s and doubling up to 30 s.
   */
  public static final RetryPolicy RETRY_POLICY = new RetryPolicy()
      .withBackoff(1, 30, TimeUnit.SECONDS)
      .withMaxRetries(5);
}
