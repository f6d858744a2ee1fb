/*
 * Decides whether a path passes the include and exclude file-extension rules from the
 * web-application configuration. The constructor splits comma-separated entries and builds an
 * ExtensionConfig through Builder. It wraps that config in an ExtensionChecker. isIncluded skips
 * the checker entirely when both configured sets are null or empty.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.schema.Builder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.inject.Inject;

public class ExtensionConfigFilterer {
    private final ExtensionChecker extensionChecker;
    private final boolean filteringDisabled;

    @Inject
    public ExtensionConfigFilterer(SharepointConfig config) {
        WebApplicationConfig webApplicationConfig = config.properties().webApplication();

        // Both sets are exploded first, so a single entry "pdf,docx" becomes the two extensions
        // "pdf" and "docx".
        ExtensionConfig extensionConfig = Builder.create(ExtensionConfig.class)
                .set(ExtensionConfig::extensionConfig, Builder.create(ExtensionConfig.Properties.class)
                        .set(ExtensionConfig.Properties::excludedFileExtensions, explodeExtensions(webApplicationConfig.excludedFileExtensions()))
                        .set(ExtensionConfig.Properties::includedFileExtensions, explodeExtensions(webApplicationConfig.includedFileExtensions()))
                        .get())
                .get();

        extensionChecker = new ExtensionChecker(extensionConfig.extensionConfig());
        // Computed from the raw, unsplit sets read again from the configuration.
        filteringDisabled = Stream.of(config.properties().webApplication().excludedFileExtensions(),
                        config.properties().webApplication().includedFileExtensions())
                .allMatch((Set<String> set) -> set == null || set.isEmpty());
    }

    public boolean isIncluded(String path) {
        // When filtering is disabled the checker is never called.
        return filteringDisabled || extensionChecker.apply(() -> path).passed();
    }

    /**
     * Null gives an empty set. Parts are not trimmed, so "pdf, docx" yields " docx" with a leading
     * space, and duplicates collapse in the set.
     */
    private Set<String> explodeExtensions(Set<String> exts) {
        if (exts == null) {
            return new HashSet<>();
        }
        Set<String> result = new HashSet<>();
        for (String ext : exts) {
            result.addAll(Arrays.asList(ext.split(",")));
        }
        return result;
    }
}
