/*
 * Wires the local file system into the generic file system fetcher. getConnectorPlugin builds a
 * Guice module that binds the fetcher's abstractions to local implementations: the file system,
 * the config seen through its FSProperties view, the fetch input validator and the depth limit
 * validator. It then registers FileSystemFetcher under "content" with that module. The metadata
 * passed to the builder comes from the superclass, which receives the PF4J wrapper at
 * construction.
 */
package com.ixsadex.fusion.connector.plugins.localfs;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.localfs.fs.LocalFS;
import com.ixsadex.fusion.connector.plugins.localfs.validation.LocalFSDepthLimitValidator;
import com.ixsadex.fusion.connector.plugins.localfs.validation.LocalFSFetchInputValidator;
import com.ixsadex.fusion.connector.support.fs.FS;
import com.ixsadex.fusion.connector.support.fs.FSFile;
import com.ixsadex.fusion.connector.support.fs.FileSystemFetcher;
import com.ixsadex.fusion.connector.support.fs.config.FSProperties;
import com.ixsadex.fusion.connector.validation.FSDepthLimitValidator;

import javax.inject.Inject;

import org.pf4j.PluginWrapper;

/**
 * Plugin entry point. Builds the connector from LocalFSConfig and registers the file system fetcher
 * on the local file system.
 */
public class LocalFSPlugin extends ConnectorPluginModule {

  /**
   * The host injects the PF4J wrapper, and it is handed straight to the superclass.
   */
  @Inject
  public LocalFSPlugin(PluginWrapper pluginWrapper) {
    super(pluginWrapper);
  }

  @Override
  public ConnectorPlugin getConnectorPlugin() {
    // Only the "content" fetcher registered below receives this module, so these bindings serve
    // that fetcher.
    Module fetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        bind(FS.class).to(LocalFS.class);
        // The fetcher takes the config through its FSProperties view.
        bind(new TypeLiteral<ConnectorConfig<? extends FSProperties>>() {
        }).to(LocalFSConfig.class);
        // A TypeLiteral is needed because a generic type such as Validator<FSFile, ...> cannot be
        // named by a Class literal under erasure.
        bind(new TypeLiteral<Validator<FSFile, FetchInputValidationResult>>() {
        }).to(LocalFSFetchInputValidator.class);
        // LocalFSFetchInputValidator takes an FSDepthLimitValidator in its constructor, so this
        // binding supplies it.
        bind(FSDepthLimitValidator.class).to(LocalFSDepthLimitValidator.class);
      }
    };

    // LocalFSConfig is also given here as the connector's config class.
    return ConnectorPlugin.builder(getPluginMetadata(), LocalFSConfig.class)
                          .withFetcher("content", FileSystemFetcher.class, fetchModule)
                          .build();
  }
}
