/*
 * Fails an item whose known size lies outside the configured byte limits, with the reason too-big
 * or too-small; a null size always passes.
 */
package com.ixsadex.fusion.connector.checker.checkers.size;

import com.ixsadex.fusion.connector.checker.checkers.Checker;
import com.ixsadex.fusion.connector.checker.input.SizedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.checker.output.PassedCheckerResult;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;

/**
 * Fails a size above maxSizeBytes or below minSizeBytes; a limit of -1 (or none) is off, and an unknown size passes.
 */
public class SizeChecker implements Checker<SizedCheckerInput, SizeLimitConfig.Properties> {
  private final SizeLimitConfig.Properties config;

  public SizeChecker(SizeLimitConfig.Properties config) {
    this.config = config;
  }

  @Override
  public CheckerResult apply(SizedCheckerInput input) {
    Long size = input.getSize();
    // Limits are strict: with maxSizeBytes 1000, a size of 1000 passes and 1001 fails. The max
    // check runs first, so a size that fails both limits gets too-big.
    if (size != null && isOn(config.maxSizeBytes()) && size > config.maxSizeBytes()) {
      return FailedCheckerResult.failedResult("too-big");
    }
    if (size != null && isOn(config.minSizeBytes()) && size < config.minSizeBytes()) {
      return FailedCheckerResult.failedResult("too-small");
    }
    return PassedCheckerResult.passedResult();
  }

  private static boolean isOn(Long limit) {
    // A null or -1 limit is off; 0 is a real limit.
    return limit != null && limit != -1;
  }
}
