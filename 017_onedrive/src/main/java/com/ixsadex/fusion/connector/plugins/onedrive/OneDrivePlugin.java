/*
 * Registers the OneDrive connector with the plugin framework. getConnectorPlugin builds one Guice
 * module that binds OneDrive and Microsoft Graph interfaces to their default implementations. It
 * then hands that same module to the access-control fetcher, the content fetcher, the validator
 * and the security filter. The resulting ConnectorPlugin ties these components to OneDriveConfig
 * as their configuration type, so changing a binding here affects every component registered
 * below.
 */
package com.ixsadex.fusion.connector.plugins.onedrive;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.msgraph.delegate.factory.DefaultMsGraphClientFactory;
import com.ixsadex.fusion.connector.msgraph.delegate.factory.MsGraphClientFactory;
import com.ixsadex.fusion.connector.msgraph.oauth.DefaultOAuthTokenClient;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthProvider;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthTokenClient;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.api.security.AccessControlInfo;
import com.ixsadex.fusion.connector.plugin.api.security.DefaultAccessControlInfo;
import com.ixsadex.fusion.connector.plugin.api.security.GraphJoinSecurityFilterBuilder;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.onedrive.client.DefaultOneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.config.OneDriveConfig;
import com.ixsadex.fusion.connector.plugins.onedrive.delegate.DefaultOneDriveDelegate;
import com.ixsadex.fusion.connector.plugins.onedrive.delegate.OneDriveDelegate;
import com.ixsadex.fusion.connector.plugins.onedrive.fetcher.OneDriveAccessControlFetcher;
import com.ixsadex.fusion.connector.plugins.onedrive.fetcher.OneDriveFetcher;
import com.ixsadex.fusion.connector.plugins.onedrive.model.OneDriveItem;
import com.ixsadex.fusion.connector.plugins.onedrive.oauth.OneDriveOAuthProvider;
import com.ixsadex.fusion.connector.plugins.onedrive.security.OneDriveSecurityFilterComponent;
import com.ixsadex.fusion.connector.plugins.onedrive.validation.OneDriveConnectorConfigValidator;
import com.ixsadex.fusion.connector.plugins.onedrive.validation.OneDriveFetchInputValidator;
import com.ixsadex.fusion.connector.plugins.onedrive.validation.OneDriveValidationComponent;

import javax.inject.Inject;

import org.pf4j.PluginWrapper;

public class OneDrivePlugin extends ConnectorPluginModule {

  @Inject
  public OneDrivePlugin(PluginWrapper wrapper) {
    super(wrapper);
  }

  @Override
  public ConnectorPlugin getConnectorPlugin() {

    // One anonymous module instance is shared; each component registration below receives this
    // same object.
    final Module fetchModule = new AbstractModule() {

      @Override
      protected void configure() {

        // The delegate's constructor needs the token client, client factory, retryer and OAuth
        // provider bound in this module.
        bind(OneDriveDelegate.class).to(DefaultOneDriveDelegate.class);
        bind(OAuthTokenClient.class).to(DefaultOAuthTokenClient.class);
        bind(MsGraphClientFactory.class).to(DefaultMsGraphClientFactory.class);
        bind(OneDriveClient.class).to(DefaultOneDriveClient.class);

        // TypeLiteral is required because Guice cannot bind a generic Validator type by its raw
        // class. The two literals keep the fetch-input and config validators apart.
        bind(new TypeLiteral<Validator<OneDriveItem, FetchInputValidationResult>>() {
        }).to(OneDriveFetchInputValidator.class);
        bind(new TypeLiteral<Validator<OneDriveConfig, ConnectorConfigValidationResult>>() {
        }).to(OneDriveConnectorConfigValidator.class);

        // The retryer comes from OneDriveRetryerProvider and is built once, when the injector is
        // created rather than on first request. Anything injecting Retryer or Provider<Retryer>
        // from this injector gets that same instance.
        bind(Retryer.class).toProvider(OneDriveRetryerProvider.class).asEagerSingleton();
        bind(OAuthProvider.class).to(OneDriveOAuthProvider.class);

        // As eager singletons, these are created at injector start-up, so construction errors
        // surface then, and they are shared within the injector.
        bind(AccessControlInfo.class).to(DefaultAccessControlInfo.class).asEagerSingleton();
        bind(GraphJoinSecurityFilterBuilder.class).asEagerSingleton();
      }
    };

    // The string names label the two fetchers, and all four components are built against the same
    // bindings.
    return ConnectorPlugin.builder(getPluginMetadata(), OneDriveConfig.class)
        .withFetcher("access-control", OneDriveAccessControlFetcher.class, fetchModule)
        .withFetcher("content", OneDriveFetcher.class, fetchModule)
        .withValidator(OneDriveValidationComponent.class, fetchModule)
        .withSecurityFilter(OneDriveSecurityFilterComponent.class, fetchModule)
        .build();
  }
}
