package com.ixsadex.fusion.connector.checker.input;

/**
 * The path whose depth a depth checker counts.
 */
@FunctionalInterface
public interface PathCheckerInput extends CheckerInput {
  String getPath();
}
