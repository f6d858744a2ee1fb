/*
 * Decides whether a URL passes the configured inclusive and exclusive regexes and whether a path
 * passes the configured included and excluded file extensions. The constructor reads the
 * web-application settings once, builds a RegexChecker and an ExtensionChecker from them, and
 * records for each whether any rule was configured at all. isPathIncluded and isExtensionIncluded
 * then answer true without consulting a checker when its rules are absent, and otherwise return
 * that checker's pass result.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.validation;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.schema.Builder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.inject.Inject;

public class InputValidator {
    private final RegexChecker regexChecker;
    private final ExtensionChecker extensionChecker;
    private final boolean regexDisabled;
    private final boolean extensionDisabled;


    @Inject
    public InputValidator(SharepointConfig config) {
        WebApplicationConfig webApplicationConfig = config.properties().webApplication();

        // The configured inclusive regexes are copied into a fresh mutable set, so the config's
        // own collection is not the one handed on; a null setting becomes an empty set.
        Set<String> inclusiveRegexesSet = new HashSet<>();
        if (webApplicationConfig.inclusiveRegexes() != null) {
            inclusiveRegexesSet.addAll(webApplicationConfig.inclusiveRegexes());
        }

        // This runs before the regex config is built, so whatever the call puts into the set
        // reaches both the checker and the disabled test below.
        SharepointUtil.generateInclusiveRegexesFromRestrictToSpecificItems(inclusiveRegexesSet, webApplicationConfig);

        RegexConfig regexConfig =
                Builder.create(RegexConfig.class)
                        .set(
                                RegexConfig::regexConfig,
                                Builder.create(RegexConfig.Properties.class)
                                        .set(
                                                RegexConfig.Properties::exclusiveRegexes,
                                                webApplicationConfig.exclusiveRegexes())
                                        .set(RegexConfig.Properties::inclusiveRegexes, inclusiveRegexesSet)
                                        .get())
                        .get();

        this.regexChecker = new RegexChecker(regexConfig.regexConfig());
        // Regex checking is skipped only when the exclusive regexes and the final inclusive set,
        // generated entries included, are both empty.
        this.regexDisabled =
                Stream.of(
                        config.properties().webApplication().exclusiveRegexes(),
                        inclusiveRegexesSet)
                        .allMatch(Set::isEmpty);

        ExtensionConfig extensionConfig =
                Builder.create(ExtensionConfig.class)
                        .set(
                                ExtensionConfig::extensionConfig,
                                Builder.create(ExtensionConfig.Properties.class)
                                        .set(
                                                ExtensionConfig.Properties::excludedFileExtensions,
                                                this.explodeExtensions(webApplicationConfig.excludedFileExtensions()))
                                        .set(
                                                ExtensionConfig.Properties::includedFileExtensions,
                                                this.explodeExtensions(webApplicationConfig.includedFileExtensions()))
                                        .get())
                        .get();

        this.extensionChecker = new ExtensionChecker(extensionConfig.extensionConfig());
        // Tests the raw configured sets, not the exploded ones, and treats null and empty alike;
        // extension checking is skipped only when both are null or empty.
        this.extensionDisabled =
                Stream.of(
                        config.properties().webApplication().excludedFileExtensions(),
                        config.properties().webApplication().includedFileExtensions())
                        .allMatch(exts -> exts == null || exts.isEmpty());
    }

    public boolean isPathIncluded(String url) {
        return regexDisabled || regexChecker.apply(() -> url).passed();
    }

    public boolean isExtensionIncluded(String path) {
        return extensionDisabled || extensionChecker.apply(() -> path).passed();
    }

    /**
     * Splits each entry on commas and merges the pieces; for example {"pdf,docx", "txt"} gives
     * {pdf, docx, txt}. Pieces are not trimmed, so "pdf, docx" yields " docx" with a leading
     * space. A null input stays null.
     */
    private Set<String> explodeExtensions(Set<String> exts) {
        if (exts == null)
            return null;
        Set<String> result = new HashSet<>();
        for (String ext : exts) {
            result.addAll(Arrays.asList(ext.split(",")));
        }
        return result;
    }
}
