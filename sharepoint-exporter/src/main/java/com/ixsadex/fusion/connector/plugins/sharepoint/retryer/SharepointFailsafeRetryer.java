/*
 * Runs callables and runnables under a Failsafe retry policy with exponential backoff, counts
 * retry outcomes in export stats and logs failed attempts. The constructor builds one policy that
 * every call shares, while failsafe() attaches fresh listeners on each call. isExcluded both stops
 * retries for known permanent errors and keeps them out of the stats and logs. Runtime exceptions
 * come back wrapped in FailsafeException.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.retryer;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.component.CheckedRunnable;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExportStats;

import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.SyncFailsafe;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SharepointFailsafeRetryer implements Retryer {

  private static final Logger logger = LoggerFactory.getLogger(SharepointFailsafeRetryer.class);

  private static final String ATTEMPT_LOGGING_MESSAGE = "Failed attempt logged. ExecutionCount={}, Time={} ms, StartTime={}, Failure={}";
  private static final String SUCCESSFUL_RETRY_MESSAGE = "Successful retry logged. ExecutionCount={}, Time={} ms, StartTime={}";
  public static final Pattern PATTERN_FOR_FIELD_PROP_DOES_NOT_EXIST = Pattern.compile("(?i).*The field or property .* does not exist.*");

  // A mutable static instance with zero retries and its own stats, and the builder methods change
  // its policy for every user.
  public static SharepointFailsafeRetryer DEFAULT = new SharepointFailsafeRetryer();

  private final RetryPolicy retryPolicy;
  // Holds both configured and added exclusion patterns, and each one must match the whole class
  // name or message, not a substring of it.
  private final List<Pattern> patternsCache = Lists.newArrayList();
  private final SharepointExportStats exportStats;

  private SharepointFailsafeRetryer() {
    this.retryPolicy = new RetryPolicy().withMaxRetries(0);
    exportStats = new SharepointExportStats();
  }

  public SharepointFailsafeRetryer(RetryConfig.Properties retryConfig, SharepointExportStats stats) {
    this.exportStats = stats;
    // exportStats is set before this early return so the final field is assigned. The resulting
    // policy runs the task once and has no abort rules.
    if(retryConfig == null) {
      this.retryPolicy = new RetryPolicy().withMaxRetries(0);
      return;
    }
    if(retryConfig.errorExclusions() != null && !retryConfig.errorExclusions().isEmpty()) {
      retryConfig.errorExclusions().forEach(p -> patternsCache.add(Pattern.compile(p)));
    }
    // The delay starts at delayMs and doubles on each retry up to maxDelayTimeMs, so 500 and 3000
    // give 500, 1000, 2000 and 3000 ms. A failure that triggers an abort rule is not retried even
    // though it is an Exception.
    this.retryPolicy = new RetryPolicy()
        .withBackoff(retryConfig.delayMs(), retryConfig.maxDelayTimeMs(), TimeUnit.MILLISECONDS, 2d)
        .withMaxRetries(retryConfig.maxRetries())
        .withMaxDuration(retryConfig.maxTimeLimitMs(), TimeUnit.MILLISECONDS)
        .abortOn(this::isExcluded)
        .abortOn(UnknownHostException.class)
        .retryOn(Exception.class);
  }

  // Checks the fixed markers first, then status codes, then patterns. A null message fails both
  // substring checks and skips the root-cause check.
  private boolean isExcluded(Throwable throwable) {
    if(StringUtils.containsIgnoreCase(throwable.getMessage(), "0x81020071")) {
      return true;
    }
    if(StringUtils.containsIgnoreCase(throwable.getMessage(), "'VroomDriveID' does not exist.")) {
      return true;
    }

    if(throwable.getMessage()!=null && PATTERN_FOR_FIELD_PROP_DOES_NOT_EXIST.matcher(ExceptionUtils.getRootCauseMessage(throwable)).matches()) {
      return true;
    }
    // client errors 400-404 are not worth retrying
    if(throwable instanceof SharepointException) {
      // Returns here for any SharepointException, so the configured patterns are never checked for
      // it. A 404 aborts, while a 429 or 500 keeps retrying.
      int statusCode = ((SharepointException)throwable).getStatusCode();
      return statusCode>=400 && statusCode<=404;
    }
    String canonicalName = throwable.getClass().getCanonicalName();
    String message = throwable.getMessage();
    Predicate<Pattern> patternPredicate = p -> p.matcher(canonicalName).matches() || (message != null && p.matcher(message).matches());
    return patternsCache.stream().anyMatch(patternPredicate);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T get(Callable<T> callable) {
    try{
      return failsafe().get(callable);
    } catch (FailsafeException e1) {
      throw e1;
    } catch (RuntimeException e) {
      // Wraps any other runtime exception, so callers see FailsafeException for runtime failures.
      throw new FailsafeException(e);
    }

  }

  private SyncFailsafe<Object> failsafe() {

    return Failsafe.with(retryPolicy)
        .onSuccess((result, context) -> {
          // More than one execution means a retry succeeded, so success on the third try
          // increments successfulOnRetry_3.
          if(context.getExecutions() > 1) {
            exportStats.inc("successfulOnRetry_" + context.getExecutions());
            logger.info(SUCCESSFUL_RETRY_MESSAGE, context.getExecutions(), context.getElapsedTime().toMillis(), context.getStartTime().toMillis());
          }
        }).onFailedAttempt((result, failure, context) -> {
          // Excluded failures still abort but leave no stats or log entry. With the zero-retry
          // default, a first failure already counts as exceeding max retries, because 0 + 1 equals
          // one execution.
          if(!isExcluded(failure)) {
            exportStats.inc("failedAttemptRetry_" + context.getExecutions());
            // With maxRetries 3, this counts when the fourth execution fails.
            if(retryPolicy.getMaxRetries() + 1 == context.getExecutions()) {
              exportStats.inc("exceededMaxRetries");

            }
            logger.error(ATTEMPT_LOGGING_MESSAGE, context.getExecutions(), context.getElapsedTime().toMillis(), context.getStartTime().toMillis(), failure, failure.getCause());
          }
        });
  }

  @SuppressWarnings("unchecked")
  public void run(CheckedRunnable runnable) {
    try {
      failsafe().run(runnable::run);
    } catch (FailsafeException e1) {
      throw e1;
    } catch (RuntimeException e) {
      throw new FailsafeException(e);
    }
  }

  // Adds to the shared policy, so the change affects every later call on this instance.
  public Retryer withRetryOn(Predicate<Throwable> throwablePredicate) {
    retryPolicy.retryOn(throwablePredicate::test);
    return this;
  }

  public <T>  Retryer withRetryIf(Predicate<T> predicate) {
    retryPolicy.retryIf(predicate::test);
    return this;
  }

  public <T> Retryer addExcludePattern(Pattern exclusionPattern) {
    patternsCache.add(exclusionPattern);
    return this;
  }

}
