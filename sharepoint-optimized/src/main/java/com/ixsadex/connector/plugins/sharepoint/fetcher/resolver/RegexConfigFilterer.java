package com.ixsadex.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.schema.Builder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.inject.Inject;

/**
 * Applies the configured exclusive and inclusive regexes to site-collection paths and URLs.
 */
public class RegexConfigFilterer {

  private final RegexChecker regexChecker;
  private final RegexChecker inclusiveChecker;
  private final boolean filteringDisabled;
  private final boolean hasExclusiveRegexes;
  private final boolean hasInclusiveRegexes;

  @Inject
  public RegexConfigFilterer(SharepointConfig config) {
    WebApplicationConfig webApplicationConfig = config.properties().webApplication();

    final Set<String> inclusiveRegexesSet = new HashSet<>();

    if (webApplicationConfig.inclusiveRegexes() != null) {
      inclusiveRegexesSet.addAll(webApplicationConfig.inclusiveRegexes());
    }

    // Runs before both checkers are built, so whatever ends up in the set is seen by both and by
    // hasInclusiveRegexes.
    SharepointUtil.generateInclusiveRegexesFromRestrictToSpecificItems(inclusiveRegexesSet, webApplicationConfig);

    RegexConfig regexConfig = Builder
            .create(RegexConfig.class)
            .set(RegexConfig::regexConfig,
                    Builder.create(RegexConfig.Properties.class)
                            .set(RegexConfig.Properties::exclusiveRegexes, webApplicationConfig.exclusiveRegexes())
                            .set(RegexConfig.Properties::inclusiveRegexes, inclusiveRegexesSet)
                            .get())
            .get();

    // The combined checker applies exclusive and inclusive regexes together. It is used by
    // isIncluded and matchesExclusive.
    regexChecker = new RegexChecker(regexConfig.regexConfig());

    // An inclusive-only checker over the same inclusive regexes, for knowing whether a value matches the
    // inclusive set without being affected by any exclusive regex (see matchesInclusive).
    RegexConfig inclusiveOnlyConfig = Builder
            .create(RegexConfig.class)
            .set(RegexConfig::regexConfig,
                    Builder.create(RegexConfig.Properties.class)
                            .set(RegexConfig.Properties::exclusiveRegexes, Collections.emptySet())
                            .set(RegexConfig.Properties::inclusiveRegexes, inclusiveRegexesSet)
                            .get())
            .get();
    inclusiveChecker = new RegexChecker(inclusiveOnlyConfig.regexConfig());

    // Lets matchesExclusive return false without running the checker.
    hasExclusiveRegexes = !webApplicationConfig.exclusiveRegexes().isEmpty();
    hasInclusiveRegexes = !inclusiveRegexesSet.isEmpty();

    // With no regexes of either kind, isIncluded passes everything without running the checker.
    filteringDisabled = Stream.of(config.properties().webApplication().exclusiveRegexes(), inclusiveRegexesSet).allMatch(Set::isEmpty);
  }

  public boolean isIncluded(String path) {
    return this.filteringDisabled || this.regexChecker.apply(() -> formatPath(path)).passed();
  }

  /** True only when an exclusive regex excluded {@code path} (as opposed to an inclusive-regex miss). */
  public boolean matchesExclusive(String path) {
    if (!hasExclusiveRegexes) {
      return false;
    }
    // Relies on the checker's "matches-exclusion-regex" failure text, which
    // CheckpointExclusionGuard also reports. An inclusive miss fails differently and yields false.
    return this.regexChecker.apply(() -> formatPath(path)).getFailedResult()
            .map(failed -> failed.getFailures().contains("matches-exclusion-regex"))
            .orElse(false);
  }

  /** Whether any inclusive regexes are configured. */
  public boolean hasInclusiveRegexes() {
    return hasInclusiveRegexes;
  }

  /**
   * True when {@code value} (a site-collection path or its URL) passes the inclusive regexes,
   * considered in isolation, i.e. unaffected by any exclusive regex. Callers should check
   * {@link #hasInclusiveRegexes()} first.
   */
  public boolean matchesInclusive(String value) {
    return this.inclusiveChecker.apply(() -> formatPath(value)).passed();
  }

  private String formatPath(String path) {
    // An empty path is checked as "/" so regexes written for "/" can match it.
    return path.isEmpty() ? "/" : path;
  }

}
