/*
 * Supplies the connector plugin for this SharePoint export. It ties the SharepointConfig class to
 * a fetcher registered under the name content and to a validator, and hands both the same Guice
 * module.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint;

import com.google.inject.AbstractModule;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.SharepointOptimizedFetcher;
import com.ixsadex.fusion.connector.plugins.sharepoint.validator.SharepointOptimizedValidator;

public class SharepointOptimizedPlugin implements ConnectorPluginProvider {
    @Override
    public ConnectorPlugin get() {
        // Its configure body is empty, so this module adds no bindings for the fetcher or the
        // validator.
        com.google.inject.Module fetchModule = new AbstractModule() {
            @Override
            protected void configure() {
            }
        };

      return ConnectorPlugin.builder(SharepointConfig.class)
              .withFetcher("content", SharepointOptimizedFetcher.class, fetchModule)
              .withValidator(SharepointOptimizedValidator.class, fetchModule)
              .build();
    }
}
