/*
 * Registers the OneDrive connector with the plugin framework. It builds one Guice module that
 * binds the token client, Graph delegate, OneDrive client, HTTP-client factory and both validators
 * to their default implementations. That same module is then passed to the access-control fetcher,
 * the content fetcher, the validation component and the security filter. All four components
 * therefore resolve dependencies from identical bindings, so swapping an implementation here
 * changes it for every one of them.
 */
package com.ixsadex.fusion.connector.plugins.onedrive;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.onedrive.client.MsGraphOneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.client.delegate.DefaultMSGraphDelegate;
import com.ixsadex.fusion.connector.plugins.onedrive.client.delegate.MSGraphDelegate;
import com.ixsadex.fusion.connector.plugins.onedrive.client.oauth.DefaultOAuthTokenClient;
import com.ixsadex.fusion.connector.plugins.onedrive.client.oauth.OAuthTokenClient;
import com.ixsadex.fusion.connector.plugins.onedrive.client.oauth.factory.DefaultHttpClientFactory;
import com.ixsadex.fusion.connector.plugins.onedrive.client.oauth.factory.HttpClientFactory;
import com.ixsadex.fusion.connector.plugins.onedrive.fetcher.OneDriveAccessControlFetcher;
import com.ixsadex.fusion.connector.plugins.onedrive.fetcher.OneDriveFetcher;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDriveItem;
import com.ixsadex.fusion.connector.plugins.onedrive.security.OneDriveSecurityFilterComponent;
import com.ixsadex.fusion.connector.plugins.onedrive.validation.OneDriveConnectorConfigValidator;
import com.ixsadex.fusion.connector.plugins.onedrive.validation.OneDriveFetchInputValidator;
import com.ixsadex.fusion.connector.plugins.onedrive.validation.OneDriveValidationComponent;

import javax.inject.Inject;

import org.pf4j.PluginWrapper;

public class OneDrivePlugin extends ConnectorPluginModule {

  /**
   * Hands the pf4j plugin wrapper to the base module and does no other setup.
   */
  @Inject
  public OneDrivePlugin(PluginWrapper pluginWrapper) {
    super(pluginWrapper);
  }

  @Override
  public ConnectorPlugin getConnectorPlugin() {
    // A new module is created on each call, so every plugin built here gets its own module
    // instance, shared by its four components.
    Module fetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        bind(OAuthTokenClient.class).to(DefaultOAuthTokenClient.class);
        bind(MSGraphDelegate.class).to(DefaultMSGraphDelegate.class);
        bind(OneDriveClient.class).to(MsGraphOneDriveClient.class);
        // A parameterised validator type cannot be named by a plain class literal. The anonymous
        // TypeLiteral subclass captures the full generic type so Guice can match injection points
        // that ask for it.
        bind(new TypeLiteral<Validator<ODDriveItem, FetchInputValidationResult>>() {
        }).to(OneDriveFetchInputValidator.class);
        bind(new TypeLiteral<Validator<OneDriveConfig, ConnectorConfigValidationResult>>() {
        }).to(OneDriveConnectorConfigValidator.class);
        bind(HttpClientFactory.class).to(DefaultHttpClientFactory.class);
      }
    };

    // OneDriveConfig is given as the config type for the whole plugin. The two fetchers are
    // registered under the names "access-control" and "content", both using the same module.
    return ConnectorPlugin.builder(getPluginMetadata(), OneDriveConfig.class)
                          .withFetcher("access-control", OneDriveAccessControlFetcher.class, fetchModule)
                          .withFetcher("content", OneDriveFetcher.class, fetchModule)
                          .withValidator(OneDriveValidationComponent.class, fetchModule)
                          .withSecurityFilter(OneDriveSecurityFilterComponent.class, fetchModule)
                          .build();
  }
}
