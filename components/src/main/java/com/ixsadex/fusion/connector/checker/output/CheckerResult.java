package com.ixsadex.fusion.connector.checker.output;

import java.util.Optional;

/**
 * The outcome of a check: passed, or failed with the reasons.
 */
public interface CheckerResult {
  boolean passed();

  default boolean failed() {
    return !passed();
  }

  default Optional<FailedCheckerResult> getFailedResult() {
    return Optional.empty();
  }
}
