// Stands in for the connector SDK: skips names that match no inclusive regex (when there are some) or match an exclusive one.
package com.ixsadex.fusion.connector.plugin.api.validation.common;

import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;

import java.util.Set;
import java.util.regex.Matcher;

public class RegexPatternValidator extends AbstractPatternValidator {
  private final ThreadLocal<Set<Matcher>> inclusive;
  private final ThreadLocal<Set<Matcher>> exclusive;

  public RegexPatternValidator(NamePatternConfig.Properties namePatternConfig) {
    super(namePatternConfig);
    inclusive = makeThreadLocalMatchers(namePatternConfig.inclusiveRegexes());
    exclusive = makeThreadLocalMatchers(namePatternConfig.exclusiveRegexes());
  }

  @Override
  protected FetchInputValidationResult doValidate(FetchInputValidationResult.Builder builder, String item) {
    String error = !checkInclusion(item, inclusive.get()) ? "not-included-by-regex"
        : exclusive.get().stream().anyMatch(matcher -> matcher.reset(item).matches()) ? "excluded-by-regex" : null;
    if (error != null) {
      builder.withErrors(error);
      illegalLinksCache.ifPresent(cache -> cache.put(item, error));
    } else {
      legalLinksCache.ifPresent(cache -> cache.put(item, true));
    }
    return builder.build();
  }
}
