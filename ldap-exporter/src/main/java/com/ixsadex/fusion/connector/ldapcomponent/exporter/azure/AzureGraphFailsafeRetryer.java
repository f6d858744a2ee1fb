/*
 * Runs callables and checked runnables through a Failsafe retry policy behind the Retryer
 * interface. The policy starts with a retry limit of zero, so each call is attempted once. get and
 * run share that policy and surface every runtime failure as a FailsafeException. withRetryOn and
 * withRetryIf add conditions to the same policy in place and return this instance for chaining.
 */
package com.ixsadex.fusion.connector.ldapcomponent.exporter.azure;

import com.ixsadex.fusion.connector.component.CheckedRunnable;
import com.ixsadex.fusion.connector.component.Retryer;

import java.util.concurrent.Callable;
import java.util.function.Predicate;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;

public class AzureGraphFailsafeRetryer implements Retryer {
  private final RetryPolicy retryPolicy;

  /**
   * Shared instance. Any withRetryOn or withRetryIf call changes its policy for every user of DEFAULT.
   */
  public static final AzureGraphFailsafeRetryer DEFAULT = new AzureGraphFailsafeRetryer();

  private AzureGraphFailsafeRetryer() {
    // With the limit at zero, conditions added later through withRetryOn or withRetryIf do not
    // raise the number of attempts.
    this.retryPolicy = new RetryPolicy()
        .withMaxRetries(0);
  }

  @Override
  public <T> T get(Callable<T> callable) {
    try {
      return Failsafe.with(retryPolicy)
          .get(callable);
    } catch (FailsafeException e) {
      // A FailsafeException is rethrown as it is, so it is not wrapped a second time.
      throw e;
    } catch (RuntimeException e) {
      // Any other runtime failure is wrapped, so callers only have to catch FailsafeException.
      throw new FailsafeException(e);
    }
  }

  @Override
  public void run(CheckedRunnable runnable) {
    try {
      Failsafe.with(retryPolicy)
          .run(runnable::run);
    } catch (FailsafeException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new FailsafeException(e);
    }
  }

  @Override
  public Retryer withRetryOn(Predicate<Throwable> throwablePredicate) {
    retryPolicy.retryOn(throwablePredicate::test);
    return this;
  }

  @Override
  public <T> Retryer withRetryIf(Predicate<T> predicate) {
    retryPolicy.retryIf(predicate::test);
    return this;
  }
}
