/*
 * Builds the checker pipeline for Sitecore items. Each get() call creates a
 * DefaultCheckerProcessor and registers size, extension, regex, depth and MIME-type checkers, each
 * set up from the injected SitecoreConfig. Every checker is paired with a function that turns an
 * item into the input type that checker reads. The extension and MIME-type checkers also carry a
 * predicate that is true only for media items with no children.
 */
package com.ixsadex.fusion.connector.plugins.sitecore;

import com.ixsadex.fusion.connector.checker.checkers.depth.DepthChecker;
import com.ixsadex.fusion.connector.checker.checkers.factory.CheckerFactory;
import com.ixsadex.fusion.connector.checker.checkers.mimetype.MimeTypeChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.checkers.size.SizeChecker;
import com.ixsadex.fusion.connector.checker.input.MimeTypeCheckerInput;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.input.PathCheckerInput;
import com.ixsadex.fusion.connector.checker.input.SizedCheckerInput;
import com.ixsadex.fusion.connector.checker.processor.CheckerProcessor;
import com.ixsadex.fusion.connector.checker.processor.DefaultCheckerProcessor;
import com.ixsadex.fusion.connector.checker.provider.CheckerProcessorProvider;
import com.ixsadex.fusion.connector.plugins.sitecore.config.SitecoreConfig;
import com.ixsadex.fusion.connector.plugins.sitecore.model.SitecoreItem;
import com.ixsadex.fusion.connector.plugins.sitecore.util.SitecoreUtils;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.inject.Inject;

public class SitecoreCheckerProcessorProvider extends CheckerProcessorProvider<SitecoreItem> {
    /**
     * Holds the limits for every checker; its properties are read afresh on each get() call rather
     * than captured at construction.
     */
    private final SitecoreConfig config;

    @Inject
    public SitecoreCheckerProcessorProvider(SitecoreConfig config, CheckerFactory checkerFactory) {
        // get() later reads the inherited checkerFactory field when it builds each processor.
        super(checkerFactory);
        this.config = config;
    }

    @Override
    public CheckerProcessor<SitecoreItem> get() {

        // A new processor is built for every call, so separate callers of get() never receive the
        // same processor instance.
        DefaultCheckerProcessor<SitecoreItem> checkerProcessor = new DefaultCheckerProcessor<>(this.checkerFactory);

        // Each adapter returns a lambda that implements the checker's input interface, so the
        // item's value is read only when the checker calls that input, not when the adapter runs.
        Function<SitecoreItem, SizedCheckerInput> sizeFunction = (sitecoreItem) -> () -> sitecoreItem.getSize();
        // The extension checker sees the name built by SitecoreUtils.buildMediaItemName, not the
        // item path used by the regex and depth checkers.
        Function<SitecoreItem, NamedCheckerInput> extensionFunction = (sitecoreItem) -> () -> SitecoreUtils.buildMediaItemName(sitecoreItem);
        // True only for media items with no children; this test is passed alongside the extension
        // adapter when the checker is registered.
        Predicate<SitecoreItem> extensionInputTest = (sitecoreItem) -> SitecoreUtils.isMediaItem(sitecoreItem) && !sitecoreItem.hasChildren();
        // Regex and depth inputs both read the full item path, so a single path value feeds two
        // different checks.
        Function<SitecoreItem, NamedCheckerInput> regexFunction = (sitecoreItem) -> () -> sitecoreItem.getItemPath();
        Function<SitecoreItem, PathCheckerInput> depthFunction = (sitecoreItem) -> () -> sitecoreItem.getItemPath();
        Function<SitecoreItem, MimeTypeCheckerInput> mimeTypeFunction = (sitecoreItem) -> () -> sitecoreItem.getMimeType();
        // Same condition as the extension test, kept as a separate predicate for the MIME-type
        // checker.
        Predicate<SitecoreItem> mimeTypeInputTest = (sitecoreItem) -> SitecoreUtils.isMediaItem(sitecoreItem) && !sitecoreItem.hasChildren();

        // Size, regex and depth checkers are added with an adapter only, while extension and
        // MIME-type checkers use the three-argument form that also takes their test.
        checkerProcessor.add(new SizeChecker(config.properties().sizeLimitProperties()), sizeFunction);
        checkerProcessor.add(new ExtensionChecker(config.properties().extensionConfig()), extensionInputTest, extensionFunction);
        checkerProcessor.add(new RegexChecker(config.properties().regexConfig()), regexFunction);
        checkerProcessor.add(new DepthChecker(config.properties().depthLimitConfig()), depthFunction);
        checkerProcessor.add(new MimeTypeChecker(config.properties().mimeTypeProperties()), mimeTypeInputTest, mimeTypeFunction);

        return checkerProcessor;
    }
}
