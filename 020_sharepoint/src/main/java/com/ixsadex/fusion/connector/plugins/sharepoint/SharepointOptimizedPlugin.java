/*
 * Supplies the SharePoint connector plugin, registered against SharepointConfig. The content
 * fetcher gets a module combining FetcherModule with a ProcessorModule scanning the processors
 * package. The validator gets a separate FetcherModule alone.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.connectors.components.injector.ProcessorModule;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.SharepointOptimizedFetcher;
import com.ixsadex.fusion.connector.plugins.sharepoint.validator.SharepointOptimizedValidator;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SharepointOptimizedPlugin implements ConnectorPluginProvider {
    /**
     * This package contains the shared processors that FetcherModule binds, under its acls,
     * attachments, items, lists and sites subpackages.
     */
    private static final String PROCESSOR_PACKAGE = "com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors";

    @Override
    public ConnectorPlugin get() {
        log.info("Creating ConnectorPlugin Instance");
        Module processorModule = new ProcessorModule(PROCESSOR_PACKAGE);
        // The anonymous module bundles both modules, because withFetcher takes a single module.
        Module fetchModule = new AbstractModule() {
            @Override
            protected void configure() {
                install(new FetcherModule());
                install(processorModule);
            }
        };
        // The validator gets a fresh FetcherModule without the processor scan.
        return ConnectorPlugin.builder(SharepointConfig.class)
                .withFetcher("content", SharepointOptimizedFetcher.class, fetchModule)
                .withValidator(SharepointOptimizedValidator.class, new FetcherModule())
                .build();
    }
}
