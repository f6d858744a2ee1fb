/*
 * Counts the names in a path and compares that count with the configured maximum, returning a pass
 * or a failure with a reason code. The limit is read from the config on every call.
 */
package com.ixsadex.fusion.connector.checker.checkers.depth;

import com.ixsadex.fusion.connector.checker.checkers.Checker;
import com.ixsadex.fusion.connector.checker.input.PathCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.checker.output.PassedCheckerResult;
import com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig;

import java.util.Arrays;

/**
 * Fails a path with more '/'-separated names than maxDepth, e.g. "/a/b/c" has depth 3; -1 (or none) is no limit.
 */
public class DepthChecker implements Checker<PathCheckerInput, DepthLimitConfig.Properties> {
  private final DepthLimitConfig.Properties config;

  public DepthChecker(DepthLimitConfig.Properties config) {
    this.config = config;
  }

  @Override
  public CheckerResult apply(PathCheckerInput input) {
    Integer maxDepth = config.maxDepth();
    // This is tested before the path, so a null or -1 limit passes every input, even one with a
    // null path.
    if (maxDepth == null || maxDepth == -1) {
      return PassedCheckerResult.passedResult();
    }
    if (input.getPath() == null) {
      return FailedCheckerResult.failedResult("invalid-item");
    }
    // Empty names are dropped, so leading, trailing and doubled slashes add no depth: "/a//b/"
    // counts 2 and "/" counts 0.
    long depth = Arrays.stream(input.getPath().split("/")).filter(name -> !name.isEmpty()).count();
    // The limit itself passes: with maxDepth 2, "/a/b" passes and "/a/b/c" fails. Any negative
    // limit other than -1 fails every non-null path, since depth is never below 0.
    return depth > maxDepth ? FailedCheckerResult.failedResult("too-deep") : PassedCheckerResult.passedResult();
  }
}
