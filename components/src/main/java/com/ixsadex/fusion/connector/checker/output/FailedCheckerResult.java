/*
 * Holds the failure reasons of a failed check; passed is always false and getFailedResult exposes
 * this instance.
 */
package com.ixsadex.fusion.connector.checker.output;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

public class FailedCheckerResult implements CheckerResult {
  private final Set<String> failures;

  public FailedCheckerResult(Set<String> failures) {
    this.failures = failures;
  }

  /**
   * Wraps one reason, such as too-big, in an immutable single-element set.
   */
  public static FailedCheckerResult failedResult(String failure) {
    return new FailedCheckerResult(Collections.singleton(failure));
  }

  public Set<String> getFailures() {
    return failures;
  }

  @Override
  public boolean passed() {
    return false;
  }

  @Override
  public Optional<FailedCheckerResult> getFailedResult() {
    // Overrides the empty default so callers reach the reasons without a cast.
    return Optional.of(this);
  }
}
