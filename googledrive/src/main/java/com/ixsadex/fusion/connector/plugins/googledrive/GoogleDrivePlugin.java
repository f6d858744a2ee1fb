/*
 * Registers the Drive connector with the plugin framework. It builds the plugin from its metadata
 * and the GoogleDriveConfig type and attaches the fetcher, config suggester, validator, security
 * filter and directory-items components. Only the three components that call Drive receive the
 * client module.
 */
package com.ixsadex.fusion.connector.plugins.googledrive;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugins.googledrive.client.GoogleDriveCallContext;
import com.ixsadex.fusion.connector.plugins.googledrive.client.GoogleDriveClient;
import com.ixsadex.fusion.connector.plugins.googledrive.client.GoogleDriveClientImpl;
import com.ixsadex.fusion.connector.plugins.googledrive.suggester.GoogleDriveConfigSuggesterComponent;

import javax.inject.Inject;

import org.pf4j.PluginWrapper;

public class GoogleDrivePlugin extends ConnectorPluginModule {

  @Inject
  public GoogleDrivePlugin(PluginWrapper wrapper) {
    super(wrapper);
  }

  @Override
  public ConnectorPlugin getConnectorPlugin() {

    // The client is bound as an eager singleton, so it is created when the injector is built. Each
    // injection of the call context gets a new instance from GoogleDriveCallContext::new.
    Module clientModule = new AbstractModule() {
      @Override
      protected void configure() {
        bind(GoogleDriveClient.class).to(GoogleDriveClientImpl.class).asEagerSingleton();
        bind(GoogleDriveCallContext.class).toProvider(GoogleDriveCallContext::new);
      }
    };

    return ConnectorPlugin.builder(getPluginMetadata(), GoogleDriveConfig.class)
      .withFetcher(GoogleDriveFetcher.class, clientModule)
      .withConfigSuggester(GoogleDriveConfigSuggesterComponent.class)
      .withValidator(GoogleDriveConfigValidator.class)
      .withSecurityFilter(GoogleDriveSecurityFilter.class, clientModule)
      .withDirectoryItems(GoogleDriveDirectoryItems.class, clientModule)
      .build();
  }
}
