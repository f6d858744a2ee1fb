/*
 * Runs callables and runnables through a Failsafe retry policy built from the connector's retry
 * settings, and decides for each failure whether to retry or abort. The constructor builds the
 * policy and the exclusion patterns. isExcluded serves both as the abort test in the policy and as
 * the filter that keeps aborted failures out of the error log. RetryWait computes each delay and
 * may stretch it for throttled requests within the thread's CallDeadline. Each call builds a fresh
 * Failsafe executor around the one shared policy, so withRetryOn, withRetryIf and
 * addExcludePattern affect every later call on the instance.
 */
package com.ixsadex.connector.plugins.sharepoint.retryer;

import com.google.common.collect.Lists;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionMatchText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointThrottledException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointSignInException;
import com.ixsadex.fusion.connector.component.CheckedRunnable;
import com.ixsadex.fusion.connector.component.FailedAttempt;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.component.SuccessfulAttempt;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;

import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.inject.Inject;

import net.jodah.failsafe.ExecutionContext;
import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.SyncFailsafe;
import net.jodah.failsafe.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointFailsafeRetryer implements Retryer {

  private static final Logger logger = LoggerFactory.getLogger(SharepointFailsafeRetryer.class);

  private static final String ATTEMPT_LOGGING_MESSAGE = "Failed attempt logged. ExecutionCount={}, Time={} ms, StartTime={}, Failure={}";

  private static final String SUCCESSFUL_RETRY_MESSAGE = "Successful retry logged. ExecutionCount={}, Time={} ms, StartTime={}";

  public static final Pattern PATTERN_FOR_FIELD_PROP_DOES_NOT_EXIST = Pattern.compile("(?i).*The field or property .* does not exist.*");
  private static final double DEFAULT_DELAY_FACTOR = 2.0;

  /**
   * Shared instance with zero retries, so each call runs exactly once.
   */
  public static SharepointFailsafeRetryer DEFAULT = new SharepointFailsafeRetryer();

  private final RetryPolicy retryPolicy;
  /**
   * Each exclusion pattern must match the whole class name or the whole message, because matches()
   * is used, not find().
   */
  private final List<Pattern> patternsCache = Lists.newArrayList();

  private SharepointFailsafeRetryer() {
    this.retryPolicy = new RetryPolicy().withMaxRetries(0);
  }

  @Inject
  public SharepointFailsafeRetryer(SharepointConfig config) {
    RetryConfig.Properties retryConfig = config.properties().fetchRetryProperties();
    if (retryConfig == null) {
      this.retryPolicy = new RetryPolicy().withMaxRetries(0);

    } else {

      if (retryConfig.errorExclusions() != null && !retryConfig.errorExclusions().isEmpty()) {
        retryConfig.errorExclusions().forEach(patternString -> patternsCache.add(Pattern.compile(patternString)));
      }

      double someFactor = retryConfig.delayFactor();
      // Only exactly 1.0 or a finite value above 1.0 is kept; for example 0.5, NaN or infinity is
      // replaced by 2.0.
      if (someFactor != 1.0 && (! (someFactor > 1.0) || Double.isInfinite(someFactor))) {
        logger.warn("The retry delay factor {} is not usable; using {} instead.", someFactor, DEFAULT_DELAY_FACTOR);
        someFactor = DEFAULT_DELAY_FACTOR;
      }
      RetryPolicy policy = new RetryPolicy();
      if (someFactor == 1.0) {
        policy.withDelay(retryConfig.delayMs(), TimeUnit.MILLISECONDS);
      } else {
        policy.withBackoff(retryConfig.delayMs(), retryConfig.maxDelayTimeMs(), TimeUnit.MILLISECONDS, someFactor);
      }

      // RetryWait gets the same delay, cap and factor as above; excluded failures and
      // UnknownHostException abort at once, and any other Exception is retried within the count
      // and time limits.
      this.retryPolicy = policy.withDelay(
          new RetryWait(retryConfig.delayMs(), retryConfig.maxDelayTimeMs(), someFactor) )
            .withMaxRetries(retryConfig.maxRetries())
            .withMaxDuration(retryConfig.maxTimeLimitMs(), TimeUnit.MILLISECONDS)
          .abortOn(failure -> isExcluded(failure))
          .abortOn(UnknownHostException.class)
          .retryOn(Exception.class);
    }
  }

  /**
   * Returns true for failures that must not be retried; the checks run in order and the first
   * decisive one wins.
   */
  private boolean isExcluded(Throwable throwable) {

    // A sign-in exception anywhere in the chain is never retried.
    if (SharepointSignInException.find(throwable) != null) {
      return true;
    }

    // Inside a Failsafe wrapper, only a client exception at the root with status 400 to 404 falls
    // through to the later checks; for example, status 500 or a root that is not a client
    // exception is excluded here.
    if (ExceptionUtils.indexOfType(throwable, FailsafeException.class) >= 0) {
      Throwable root = ExceptionUtils.getRootCause(throwable);
      if (root instanceof SharePointClientException) {
        if (((SharePointClientException) root).getStatusCode() < 400 || ((SharePointClientException) root).getStatusCode() > 404) {
          return true; // exclude
        }
        // else, continue with the checks below.
      } else {
        return true; // other FailSafeException, do not retry.
      }
    }

    String text = ExceptionMatchText.messageOf(throwable);

    if (StringUtils.containsIgnoreCase(text,
          "0x81020071")) { // exclude
      return true;
    }

    if (StringUtils.containsIgnoreCase(text,
        "'VroomDriveID' does not exist.")) { // exclude
      return true;
    }

    // The field-or-property pattern is tested against the root cause message, and only when the
    // top-level text is non-null.
    if (text != null
        && PATTERN_FOR_FIELD_PROP_DOES_NOT_EXIST.matcher(ExceptionMatchText.rootCauseMessageOf(throwable)).matches()) {
      return true;
    }

    // An unwrapped client exception is excluded only for status 400 through 404, so 404 aborts
    // while 503 is retried; it never reaches the configured patterns.
    if (throwable instanceof SharePointClientException) {
      int statusCode = ((SharePointClientException) throwable).getStatusCode();
      return statusCode >= 400 && statusCode <= 404;
    }

    // getCanonicalName returns null for anonymous and local classes, so both sides of the
    // predicate check for null.
    String canonicalName = throwable.getClass().getCanonicalName();
    Predicate<Pattern> patternPredicate =
        p -> (canonicalName != null && p.matcher(canonicalName).matches())
            || (text != null && p.matcher(text).matches());
    return patternsCache.stream().anyMatch(patternPredicate);
  }

  public <T> T get(Callable<T> callable,
      Consumer<SuccessfulAttempt> successfulAttemptConsumer,
      Consumer<FailedAttempt> failedAttemptConsumer) {
    // Any RuntimeException other than FailsafeException is wrapped, so callers catch one type for
    // runtime failures.
    try {
      return failsafe().get(callable);
    } catch (FailsafeException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new FailsafeException(e);
    }
  }

  public void run(CheckedRunnable runnable, Consumer<SuccessfulAttempt> successfulAttemptConsumer,
      Consumer<FailedAttempt> failedAttemptConsumer) {
    try {
      failsafe().run(runnable::run);
    } catch (FailsafeException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new FailsafeException(e);
    }
  }

  @Override
  public <T> T get(Callable<T> callable) {
    try {
      return failsafe().get(callable);
    } catch (FailsafeException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new FailsafeException(e);
    }
  }

  private SyncFailsafe<Object> failsafe() {
    return Failsafe.with(retryPolicy).onSuccess((result, context) -> {
      // A single execution means no retry happened, so only successes that needed at least one
      // retry are logged.
      if (context.getExecutions() > 1) {
        logger.info(SUCCESSFUL_RETRY_MESSAGE, context.getExecutions(), context.getElapsedTime().toMillis(),
            context.getStartTime().toMillis());
      }
    }).onFailedAttempt((result, failure, context) -> {
      // Excluded failures abort the policy and are not logged as errors; the cause is one argument
      // beyond the placeholders, so SLF4J logs it as the exception when it is non-null.
      if (!isExcluded(failure)) {
        logger
            .error(ATTEMPT_LOGGING_MESSAGE, context.getExecutions(), context.getElapsedTime().toMillis(),
                context.getStartTime().toMillis(), failure, failure.getCause());
      }
    });
  }

  public void run(CheckedRunnable runnable) {
    try {
      failsafe().run(runnable::run);
    } catch (FailsafeException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new FailsafeException(e);
    }
  }

  public Retryer withRetryOn(Predicate<Throwable> throwablePredicate) {
    // Adds a retry condition to the shared policy for all later calls on this instance, and also
    // on DEFAULT when it is called there.
    retryPolicy.retryOn(throwablePredicate::test);
    return this;
  }

  public <T> Retryer withRetryIf(Predicate<T> predicate) {
    //noinspection unchecked
    retryPolicy.retryIf(predicate::test);
    return this;
  }

  /**
   * Include in the failure analysis the pattern by which retries are to be excluded.
   */
  public <T> Retryer addExcludePattern(Pattern exclusionPattern) {
    this.patternsCache.add(exclusionPattern);
    return this;
  }

  static final class RetryWait implements RetryPolicy.DelayFunction<Object, Throwable> {
    private final long delayMs;
    private final long maxDelayMs;
    private final double factor;

    RetryWait(long delayMs, long maxDelayMs, double factor) {
      this.delayMs = delayMs;
      this.maxDelayMs = maxDelayMs;
      this.factor = factor;
    }

    /**
     * Delay after the given execution count is the delay times factor to the power of executions
     * minus one, capped at the maximum; with 100 ms, factor 2 and cap 1000 ms, executions 1, 2 and
     * 3 give 100, 200 and 400, and 5 gives 1600, which is capped to 1000.
     */
    long term(int executions) {
      if (factor == 1) {
        return delayMs;
      }
      double term = delayMs * Math.pow(factor, Math.max(0, executions - 1));
      return (long) Math.min(term, maxDelayMs);
    }

    public Duration computeDelay(Object result, Throwable failure, ExecutionContext context) {
      long term = term(context.getExecutions());
      long wait = term;
      // A throttled failure may wait as long as the server asked, but only while this thread has a
      // deadline, and never past the maximum delay or the time left; for example, term 200,
      // requested 5000, cap 3000 and left 1000 give a wait of 1000 ms, and a grant no larger than
      // the term keeps the term.
      if (failure instanceof SharePointThrottledException) {
        Long left = CallDeadline.remainingMillis();
        if (left != null) {
          long requested = ((SharePointThrottledException) failure).retryAfterMillis();
          long grant = Math.min(requested, Math.min(maxDelayMs, left.longValue()));
          if (grant > term) {
            wait = grant;
            logger.info("Status {} asked to retry after {} ms; waiting {} ms before the retry, if there is one.",
                ((SharePointThrottledException) failure).getStatusCode(), requested, wait);
          }
        }
      }
      return new Duration(wait, TimeUnit.MILLISECONDS);
    }
  }

}
