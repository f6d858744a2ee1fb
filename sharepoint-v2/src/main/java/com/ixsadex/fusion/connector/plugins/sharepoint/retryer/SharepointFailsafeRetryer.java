/*
 * Runs callables and runnables under a Failsafe RetryPolicy. The public constructor builds the
 * policy from RetryConfig: exponential backoff, retry and duration caps, retry on any Exception,
 * and abort on UnknownHostException or on whatever isExcluded accepts. isExcluded reads
 * patternsCache each time it is asked, so patterns added through addExcludePattern after
 * construction still apply. get() and run() share the same attempt logging and exception wrapping.
 * withRetryOn and withRetryIf add conditions to the one policy this instance holds.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.retryer;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.component.CheckedRunnable;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;

import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.jodah.failsafe.ExecutionContext;
import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointFailsafeRetryer implements Retryer {
  private static final Logger logger = LoggerFactory.getLogger(SharepointFailsafeRetryer.class);
  private static final String ATTEMPT_LOGGING_MESSAGE = "Failed attempt logged. Failure={}, ExecutionCount={}, Time={}, StartTime={}";
  /**
   * Shared instance whose policy allows no retries, so each call runs once.
   */
  public static SharepointFailsafeRetryer DEFAULT = new SharepointFailsafeRetryer();
  private final RetryPolicy retryPolicy;
  private final List<Pattern> patternsCache = Lists.newArrayList();

  private SharepointFailsafeRetryer() {
    this.retryPolicy = new RetryPolicy()
        // avoid retry for default retry
        .withMaxRetries(0);
  }

  /**
   * Checks run in order. A message containing 0x81020071 in any case aborts. A SharepointException
   * aborts only for status 401 to 404 and is never tested against patterns, so status 500 is
   * retried. Any other throwable aborts when some pattern matches its whole canonical class name
   * or its whole message. A null message or a null canonical name, as with anonymous classes, is
   * just skipped.
   */
  private boolean isExcluded(Throwable throwable) {
    if (StringUtils.containsIgnoreCase(throwable.getMessage(), "0x81020071")) {
      return true;
    }

    if (throwable instanceof SharepointException) {
      final int statusCode = ((SharepointException) throwable).getStatusCode();
      return statusCode>=401 && statusCode<=404;
    }

    final String canonicalName = throwable.getClass().getCanonicalName();
    final String message = throwable.getMessage();

    Predicate<Pattern> patternPredicate = p -> (canonicalName != null && p.matcher(canonicalName).matches())
        || (message != null && p.matcher(message).matches());

    return patternsCache.stream().anyMatch(patternPredicate);
  }

  public SharepointFailsafeRetryer(RetryConfig.Properties retryConfig) {
    if (retryConfig.errorExclusions() != null && !retryConfig.errorExclusions().isEmpty()) {
      // Each exclusion string is compiled here, so an invalid regex fails construction.
      retryConfig.errorExclusions().forEach(p -> patternsCache.add(Pattern.compile(p)));
    }
    // Delays double from delayMs up to maxDelayTimeMs: 1000 and 8000 give 1000, 2000, 4000, 8000,
    // 8000 ms across retries. Abort conditions stop retries even though Exception is otherwise
    // retried.
    this.retryPolicy = new RetryPolicy()
        .withBackoff(retryConfig.delayMs(), retryConfig.maxDelayTimeMs(), TimeUnit.MILLISECONDS, 2.0)
        .withMaxRetries(retryConfig.maxRetries())
        .withMaxDuration(retryConfig.maxTimeLimitMs(), TimeUnit.MILLISECONDS)
        .abortOn(throwable -> isExcluded(throwable))
        .abortOn(UnknownHostException.class)
        .retryOn(Exception.class);
  }

  @Override
  public <T> T get(Callable<T> callable) {
    try {
      return Failsafe.with(retryPolicy)
          .onFailedAttempt((o, throwable, context) -> logger.info(ATTEMPT_LOGGING_MESSAGE, throwable,
              context.getExecutions(), context.getElapsedTime(), context.getStartTime()))
          .get(callable);
    } catch (FailsafeException e){
      throw e;
    } catch (RuntimeException e) {
      // Runtime failures left after the policy gives up are wrapped, so callers see
      // FailsafeException from both get() and run().
      throw new FailsafeException(e);
    }
  }

  private void logFailure(Throwable failure, ExecutionContext context) {
    logger.info(ATTEMPT_LOGGING_MESSAGE, failure.getMessage(), context.getExecutions(),
        context.getElapsedTime(), context.getStartTime());
  }

  @Override
  public void run(CheckedRunnable runnable) {
    try {
      Failsafe.with(retryPolicy)
          .onFailedAttempt((o, throwable, context) -> logger.info(ATTEMPT_LOGGING_MESSAGE, throwable,
              context.getExecutions(), context.getElapsedTime(), context.getStartTime()))
          .run(() -> runnable.run());
    } catch (FailsafeException e){
      throw e;
    } catch (RuntimeException e) {
      throw new FailsafeException(e);
    }
  }

  @Override
  public Retryer withRetryOn(Predicate<Throwable> throwablePredicate) {
    retryPolicy.retryOn(throwable -> throwablePredicate.test(throwable));
    return this;
  }

  @Override
  public <T> Retryer withRetryIf(Predicate<T> predicate) {
    retryPolicy.retryIf(obj -> predicate.test((T) obj));
    return this;
  }

  /**
   * The pattern added with this method are evaluated against the classname and the exception message, if there's a match
   * then the retry will be aborted for this exception type.
   *
   * @param exclusionPattern type of exclusions
   * @return retryer reference
   */
  public <T> Retryer addExcludePattern(Pattern exclusionPattern) {
    // Matching uses matches(), so the pattern must cover the whole class name or message, e.g.
    // ".*timeout.*".
    patternsCache.add(exclusionPattern);

    return this;
  }

}
