package com.ixsadex.fusion.connector.checker.input;

/**
 * The size in bytes a size checker reads; null when unknown.
 */
@FunctionalInterface
public interface SizedCheckerInput extends CheckerInput {
  Long getSize();
}
