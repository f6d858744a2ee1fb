// Stands in for the connector SDK: skips items smaller or larger than the config's size limits (-1 turns a limit off).
package com.ixsadex.fusion.connector.plugin.api.validation.common;

import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;

public class SizeLimitValidator implements Validator<Long, FetchInputValidationResult> {
  private final SizeLimitConfig.Properties limits;

  public SizeLimitValidator(SizeLimitConfig.Properties limits) {
    this.limits = limits;
  }

  @Override
  public FetchInputValidationResult validate(Long size) {
    final FetchInputValidationResult.Builder builder = FetchInputValidationResult.builder();
    if (size != null && limits.minSizeBytes() > -1 && size < limits.minSizeBytes()) {
      builder.withErrors("too-small");
    } else if (size != null && limits.maxSizeBytes() > -1 && size > limits.maxSizeBytes()) {
      builder.withErrors("too-large");
    }
    return builder.build();
  }
}
