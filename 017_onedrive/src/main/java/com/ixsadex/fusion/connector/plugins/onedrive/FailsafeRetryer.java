/*
 * Adapts the Failsafe library to the Retryer interface. The public constructor turns a RetryConfig
 * into a RetryPolicy with exponential backoff, a retry count and a total time cap, and get and run
 * execute callables under that policy. Which failures are retried is decided at failure time by a
 * lambda that reads retryOnPredicates, so predicates added later through withRetryOn still apply
 * to the same policy. DEFAULT carries a policy with zero retries, so each call through it runs
 * once.
 */
package com.ixsadex.fusion.connector.plugins.onedrive;

import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.component.CheckedRunnable;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;

public class FailsafeRetryer implements Retryer {

  private final RetryConfig.Properties retryConfig;
  private final RetryPolicy retryPolicy;
  private List<Predicate<Throwable>> retryOnPredicates = new ArrayList<>();

  public static final FailsafeRetryer DEFAULT = new FailsafeRetryer();

  private FailsafeRetryer() {
    this.retryConfig = null;
    this.retryPolicy = new RetryPolicy().withMaxRetries(0);
  }

  @SuppressWarnings("SimplifiableIfStatement")
  public FailsafeRetryer(RetryConfig.Properties retryConfig) {
    this.retryConfig = retryConfig;
    this.retryPolicy = new RetryPolicy();
    retryOnPredicates = new ArrayList<>();
    retryPolicy.withBackoff(retryConfig.delayMs(), retryConfig.maxDelayTimeMs(), TimeUnit.MILLISECONDS, retryConfig.delayFactor())
        .withMaxRetries(retryConfig.maxRetries())
        .withMaxDuration(retryConfig.maxTimeLimitMs(), TimeUnit.MILLISECONDS)
        .retryOn(t -> {
          // When any retry-on predicate exists, a match forces a retry. With no match and no error
          // exclusions the failure is not retried; otherwise it falls through to the exclusion
          // check below. With no predicates and no exclusions, every failure is retried.
          if (!retryOnPredicates.isEmpty()) {
            if (retryOnPredicates.stream().anyMatch(throwablePredicate -> throwablePredicate.test(t))) {
              return true;
            } else {
              if (isCollectionNullOrEmpty(retryConfig.errorExclusions())) {
                return false;
              }
            }
          }
          if (isCollectionNullOrEmpty(retryConfig.errorExclusions())) {
            return true;
          }
          // Each exclusion regex must match the whole canonical class name or the whole message.
          // For example, java\.io\..* blocks a retry of java.io.IOException, while IOException
          // alone would not match that class name.
          for (String doNotRetryExceptionRegex : retryConfig.errorExclusions()) {
            final Pattern pattern = Pattern.compile(doNotRetryExceptionRegex);
            if (pattern.matcher(t.getClass().getCanonicalName()).matches()) {
              return false;
            }
            if (!Strings.isNullOrEmpty(t.getMessage()) && pattern.matcher(t.getMessage()).matches()) {
              return false;
            }
          }
          return true;
        });
  }

  private <E> boolean isCollectionNullOrEmpty(Collection<E> collection) {
    return (collection == null || collection.isEmpty());
  }

  @Override
  public <T> T get(Callable<T> fn) {
    // FailsafeException passes through unchanged and any other runtime exception is wrapped in
    // one, so callers receive runtime failures as FailsafeException without double wrapping.
    try {
      return Failsafe.with(retryPolicy).get(fn);
    } catch (FailsafeException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new FailsafeException(e);
    }
  }

  public void run(CheckedRunnable r) {
    try {
      Failsafe.with(retryPolicy).run(r::run);
    } catch (FailsafeException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new FailsafeException(e);
    }
  }

  @Override
  public Retryer withRetryOn(Predicate<Throwable> predicate) {
    retryOnPredicates.add(predicate);
    return this;
  }

  /**
   * Adds a result predicate to the shared policy, so a returned value that passes it triggers
   * another attempt in addition to the failure rule above.
   */
  public <T> Retryer withRetryIf(Predicate<T> predicate) {
    retryPolicy.retryIf(predicate::test);
    return this;
  }

}
