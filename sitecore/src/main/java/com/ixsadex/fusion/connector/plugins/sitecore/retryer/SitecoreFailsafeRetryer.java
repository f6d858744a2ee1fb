/*
 * Runs callables and runnables under a Failsafe retry policy fixed at construction: either one
 * attempt with no retries, or a policy built from retry configuration. The configured policy
 * decides for each failure whether to retry. Registered throwable predicates are checked first,
 * then regex exclusions are matched against the exception's class name and message. Both get and
 * run let any runtime failure out only as a FailsafeException. withRetryOn and withRetryIf change
 * the instance they are called on and return it, so every holder of that instance sees the added
 * conditions.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.retryer;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An advanced implementation of {@link Retryer} that supports maximum retries and maximum
 * duration, and configurable delays between retries.
 *
 */
public class SitecoreFailsafeRetryer implements Retryer {
    private static final Logger logger = LoggerFactory.getLogger(SitecoreFailsafeRetryer.class);

    private final RetryPolicy retryPolicy;
    /**
     * The retry decision reads this list at each failure and does not copy it at construction, so
     * predicates added later through withRetryOn still take effect.
     */
    private List<Predicate<Throwable>> retryOnPredicates = new ArrayList<>();
    private final RetryConfig.Properties retryConfig;
    /**
     * Shared instance built without configuration, so each call gets one attempt and no retries.
     */
    public static SitecoreFailsafeRetryer DEFAULT = new SitecoreFailsafeRetryer();


    public SitecoreFailsafeRetryer() {
        this.retryConfig = null;
        this.retryPolicy = new RetryPolicy().withMaxRetries(0);

    }

    public SitecoreFailsafeRetryer(RetryConfig.Properties retryConfig) {
        this.retryConfig = retryConfig;
        this.retryPolicy = new RetryPolicy();
        // Delays start at delayMs and grow by delayFactor up to maxDelayTimeMs; with 100, 2 and
        // 1000 the waits run 100, 200, 400, 800, 1000 ms. Retrying stops at maxRetries or
        // maxTimeLimitMs, whichever is reached first.
        this.retryPolicy
                .withBackoff(retryConfig.delayMs(), retryConfig.maxDelayTimeMs(), TimeUnit.MILLISECONDS, retryConfig.delayFactor())
                .withMaxRetries(retryConfig.maxRetries())
                .withMaxDuration(retryConfig.maxTimeLimitMs(), TimeUnit.MILLISECONDS)
                .retryOn(throwable -> {
                    // A matching predicate forces a retry even if an exclusion would also match.
                    // If no predicate matches and there are no exclusions, the failure is not
                    // retried. With neither predicates nor exclusions, every failure is retried.
                    if (!retryOnPredicates.isEmpty()) {
                        if (retryOnPredicates.stream().filter(throwablePredicate -> throwablePredicate.test(throwable)).findAny().isPresent()) {
                            return true;
                        } else if (isCollectionNullOrEmpty(retryConfig.errorExclusions())) {
                            return false;
                        }
                    }
                    if (isCollectionNullOrEmpty(retryConfig.errorExclusions())) {
                        return true;
                    }
                    for (String doNotRetryExceptionRegex : retryConfig.errorExclusions()) {
                        // matches() requires the whole name or message to fit the pattern, so
                        // java\.io\..* stops retries for java.io.FileNotFoundException, but the
                        // bare pattern IOException does not match the canonical name
                        // java.io.IOException.
                        Pattern pattern = Pattern.compile(doNotRetryExceptionRegex);
                        if (pattern.matcher(throwable.getClass().getCanonicalName()).matches()) {
                            return false;
                        }
                        if (!Strings.isNullOrEmpty(throwable.getMessage()) && pattern.matcher(throwable.getMessage()).matches()) {
                            return false;
                        }
                    }
                    return true;
                });
    }

    private <E> boolean isCollectionNullOrEmpty(Collection<E> collection) {
        return collection == null || collection.isEmpty();
    }

    @Override
    public <T> T get(Callable<T> callable) {
        try {
            return Failsafe.with(retryPolicy).get(callable);
        } catch (FailsafeException e) {
            // Passed through unchanged; any other runtime failure is wrapped so callers need to
            // catch only FailsafeException.
            throw e;
        } catch (RuntimeException e){
            throw new FailsafeException(e);
        }
    }

    public void run(CheckedRunnable runnable) {
        try {
            Failsafe.with(retryPolicy).run(runnable::run);

        } catch (FailsafeException e) {
            throw e;
        } catch (RuntimeException e){
            throw new FailsafeException(e);
        }
    }

    @Override
    public Retryer withRetryOn(Predicate<Throwable> throwablePredicate) {
        this.retryOnPredicates.add(throwablePredicate);
        return this;
    }

    public <T> Retryer withRetryIf(Predicate<T> predicate) {
        // The result is cast to T without a check; when the predicate returns true, the result
        // counts as a failure and is retried.
        this.retryPolicy.retryIf(resultObj -> predicate.test((T)resultObj));
        return this;
    }


}
