/*
 * Stateless passed result; passedResult returns one shared instance, and getFailedResult keeps the
 * empty default.
 */
package com.ixsadex.fusion.connector.checker.output;

public class PassedCheckerResult implements CheckerResult {
  private static final PassedCheckerResult PASSED = new PassedCheckerResult();

  public static PassedCheckerResult passedResult() {
    return PASSED;
  }

  @Override
  public boolean passed() {
    return true;
  }
}
