package com.ixsadex.fusion.connector.checker.input;

/**
 * The name or path a pattern checker matches.
 */
@FunctionalInterface
public interface NamedCheckerInput extends CheckerInput {
  String getName();
}
