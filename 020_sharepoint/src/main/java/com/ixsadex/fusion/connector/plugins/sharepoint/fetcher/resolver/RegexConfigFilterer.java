/*
 * Answers whether a path passes the configured regex filter. The constructor gathers the
 * configured inclusive patterns and the patterns SharepointUtil adds from the web application
 * config, and builds a RegexChecker once. A flag set at construction skips the checker when both
 * the exclusive and the combined inclusive sets are empty.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.fusion.schema.Builder;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.inject.Inject;

/**
 * Encapsulates the regex filtering library, so that included and excluded regexes are parsed only once, at construction.
 */
public class RegexConfigFilterer {

    private final RegexChecker regexChecker;
    private final boolean filteringDisabled;

    @Inject
    public RegexConfigFilterer(SharepointConfig config) {
        WebApplicationConfig webApplicationConfig = config.properties().webApplication();
        // A copy is used so that the configured set is not changed when generated patterns are
        // added.
        Set<String> inclusiveRegexesSet = new HashSet<>();
        if (webApplicationConfig.inclusiveRegexes() != null) {
            inclusiveRegexesSet.addAll(webApplicationConfig.inclusiveRegexes());
        }
        // This runs before the disabled check, so generated patterns alone are enough to turn
        // filtering on.
        SharepointUtil.generateInclusiveRegexesFromRestrictToSpecificItems(inclusiveRegexesSet, webApplicationConfig);

        RegexConfig regexConfig = (RegexConfig) Builder.create(RegexConfig.class)
                .set(RegexConfig::regexConfig, Builder.create(RegexConfig.Properties.class)
                        .set(RegexConfig.Properties::exclusiveRegexes, webApplicationConfig.exclusiveRegexes())
                        .set(RegexConfig.Properties::inclusiveRegexes, inclusiveRegexesSet)
                        .get())
                .get();
        this.regexChecker = new RegexChecker(regexConfig.regexConfig());
        // Unlike the inclusive side, the exclusive set is read straight from configuration, with
        // no null check.
        this.filteringDisabled = Stream.of(config.properties().webApplication().exclusiveRegexes(), inclusiveRegexesSet).allMatch(Set::isEmpty);
    }

    public boolean isIncluded(String path) {
        // When filtering is off, every path passes and no pattern is evaluated.
        return filteringDisabled || regexChecker.apply(() -> formatPath(path)).passed();
    }

    private String formatPath(String path) {
        // An empty path, such as the root, is checked as "/" so that patterns written for the root
        // slash can match it.
        return path.isEmpty() ? "/" : path;
    }
}
