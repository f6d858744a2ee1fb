/*
 * Answers whether a path passes the configured file-extension filter. The included and excluded
 * extension sets are split on commas and given to an ExtensionChecker built once in the
 * constructor. A flag set at construction skips the checker altogether when both configured sets
 * are empty.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.schema.Builder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.inject.Inject;

/**
 * Encapsulates the extension filtering library, so that included and excluded extensions are parsed only once, at construction.
 */
public class ExtensionConfigFilterer {

    private final ExtensionChecker extensionChecker;
    private final boolean filteringDisabled;

    @Inject
    public ExtensionConfigFilterer(SharepointConfig config) {
        WebApplicationConfig webApplicationConfig = config.properties().webApplication();
        ExtensionConfig extensionConfig = (ExtensionConfig) Builder.create(ExtensionConfig.class)
                .set(ExtensionConfig::extensionConfig, Builder.create(ExtensionConfig.Properties.class)
                        .set(ExtensionConfig.Properties::excludedFileExtensions, explodeExtensions(webApplicationConfig.excludedFileExtensions()))
                        .set(ExtensionConfig.Properties::includedFileExtensions, explodeExtensions(webApplicationConfig.includedFileExtensions()))
                        .get())
                .get();
        this.extensionChecker = new ExtensionChecker(extensionConfig.extensionConfig());
        // Tested on the raw configured sets, not the split ones, and true only when both are
        // empty.
        this.filteringDisabled = Stream.of(config.properties().webApplication().excludedFileExtensions(), config.properties().webApplication().includedFileExtensions()).allMatch(Set::isEmpty);
    }

    public boolean isIncluded(String path) {
        // When filtering is off, every path passes and the checker is never called.
        return filteringDisabled || extensionChecker.apply(() -> path).passed();
    }

    /**
     * Splits comma-joined entries, e.g. {"pdf,docx", "txt"} becomes {"pdf", "docx", "txt"}; pieces
     * are not trimmed, so "pdf, docx" yields " docx". A null set stays null.
     */
    private Set<String> explodeExtensions(Set<String> exts) {
        if (exts == null) {
            return null;
        }
        Set<String> result = new HashSet<>();
        for (String ext : exts) {
            result.addAll(Arrays.asList(ext.split(",")));
        }
        return result;
    }
}
