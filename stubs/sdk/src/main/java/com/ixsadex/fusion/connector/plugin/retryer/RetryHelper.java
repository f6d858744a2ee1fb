// Stands in for the connector SDK (older form): exponential-backoff retries of a call, on guava-retrying.
package com.ixsadex.fusion.connector.plugin.retryer;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Predicate;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class RetryHelper {
  private final RetryerBuilder<Object> builder;

  private RetryHelper(RetryerBuilder<Object> builder) {
    this.builder = builder;
  }

  /**
   * A call is retried when it throws an exception that one of the predicates accepts or that is of one of the
   * classes, unless its message matches one of the ignore regexes; or when its result matches the result
   * predicate. The n-th retry waits multiplier * 2^n ms, at most maxSleepMs; no attempt starts after
   * maxAttempts attempts or stopAfterMs after the first.
   */
  public static RetryHelper exponentialRetryBuilder(String requestId, Integer multiplier, Integer maxSleepMs, Integer stopAfterMs,
      Integer maxAttempts, List<String> ignoreExceptionRegexes, RetryStats stats, List<? extends Predicate<Throwable>> retryOn,
      Predicate<Object> retryOnResult, List<? extends Class<? extends Throwable>> retryOnClasses) {
    Predicate<Throwable> retryable = e -> (retryOn != null && retryOn.stream().anyMatch(p -> p.apply(e))
        || retryOnClasses != null && retryOnClasses.stream().anyMatch(c -> c.isInstance(e)))
        && (ignoreExceptionRegexes == null || ignoreExceptionRegexes.stream().noneMatch(r -> String.valueOf(e.getMessage()).matches(r)));
    RetryerBuilder<Object> builder = RetryerBuilder.newBuilder()
        .retryIfException(retryable)
        .withWaitStrategy(WaitStrategies.exponentialWait(multiplier, maxSleepMs, TimeUnit.MILLISECONDS))
        .withStopStrategy(attempt -> attempt.getAttemptNumber() >= maxAttempts || attempt.getDelaySinceFirstAttempt() >= stopAfterMs)
        .withRetryListener(new RetryListener() {
          @Override
          public <V> void onRetry(Attempt<V> attempt) {
            stats.attempted(attempt.getAttemptNumber() > 1, attempt.hasException());
          }
        });
    return new RetryHelper(retryOnResult == null ? builder : builder.retryIfResult(retryOnResult));
  }

  /**
   * Runs the call with retries. A failure that is not retried is thrown as an ExecutionException, and the last
   * one when no attempt is left as a RetryException; each holds the call's own exception as its cause.
   */
  @SuppressWarnings("unchecked")
  public <V> V call(Callable<V> callable) throws ExecutionException, RetryException {
    return (V) builder.build().call((Callable<Object>) callable);
  }
}
