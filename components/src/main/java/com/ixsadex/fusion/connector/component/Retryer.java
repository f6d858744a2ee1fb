package com.ixsadex.fusion.connector.component;

import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * Runs a call, retrying it by the policy of the implementation.
 */
public interface Retryer {

  <T> T get(Callable<T> callable);

  void run(CheckedRunnable runnable);

  /**
   * Also retries a failure that the predicate accepts.
   */
  Retryer withRetryOn(Predicate<Throwable> throwablePredicate);

  /**
   * Also retries a call whose result the predicate accepts.
   */
  <T> Retryer withRetryIf(Predicate<T> predicate);
}
