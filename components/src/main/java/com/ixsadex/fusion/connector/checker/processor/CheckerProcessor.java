package com.ixsadex.fusion.connector.checker.processor;

import com.ixsadex.fusion.connector.checker.output.CheckerResult;

/**
 * Runs a chain of checkers over an item; the first failure is the result.
 */
public interface CheckerProcessor<T> {
  CheckerResult process(T input);
}
