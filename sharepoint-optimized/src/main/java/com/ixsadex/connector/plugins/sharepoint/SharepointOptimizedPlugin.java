/*
 * Builds the connector plugin: a SharepointConfig-typed plugin with one incremental fetcher named
 * "content" and one validator. The fetcher's module combines FetcherModule with a ProcessorModule
 * made from the processors package name. The validator gets only a fresh FetcherModule.
 */
package com.ixsadex.connector.plugins.sharepoint;

import com.google.inject.AbstractModule;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.fetcher.SharepointOptimizedFetcher;
import com.ixsadex.connector.plugins.sharepoint.validator.SharepointOptimizedValidator;
import com.ixsadex.connectors.components.injector.ProcessorModule;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.FetcherType;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SharepointOptimizedPlugin implements ConnectorPluginProvider {

  private static final String PROCESSOR_PACKAGE =
      "com.ixsadex.connector.plugins.sharepoint.fetcher.processors";

  @Override
  public ConnectorPlugin get() {
    log.info("Creating ConnectorPlugin Instance");
    final com.google.inject.Module processorModule = new ProcessorModule(PROCESSOR_PACKAGE);
    // Wrapping both modules in one anonymous module lets FetcherDef take a single module carrying
    // the fetcher bindings and the processor bindings together.
    final com.google.inject.Module fetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        install(new FetcherModule());
        install(processorModule);
      }
    };

    return ConnectorPlugin.builder(SharepointConfig.class)
        .withFetcher(ConnectorPlugin.FetcherDef.builder("content",
                SharepointOptimizedFetcher.class,
                fetchModule)
            .withFetcherType(FetcherType.INCREMENTAL)
            .build())
        .withValidator(SharepointOptimizedValidator.class, new FetcherModule())
        .build();
  }
}
