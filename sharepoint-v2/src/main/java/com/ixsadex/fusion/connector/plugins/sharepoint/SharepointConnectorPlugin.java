/*
 * Registers the SharePoint connector with the plugin host. Each call to getConnectorPlugin builds
 * one Guice module that binds the JSON, validation, retry, HTTP and security collaborators. That
 * same module instance is handed to the content fetcher, the access-control fetcher, the validator
 * and the security filter, while the config suggester is registered without it. The builder pairs
 * the plugin metadata with SharepointConfig as the configuration type for every component.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint;

import com.google.gson.Gson;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.component.httpclient.ConnectionManagerBuilderFactory;
import com.ixsadex.fusion.connector.component.httpclient.HttpClientBuilderComponentFactory;
import com.ixsadex.fusion.connector.component.httpclient.impl.apache.ApacheHttpClientComponentBuilder;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.api.security.AccessControlInfo;
import com.ixsadex.fusion.connector.plugin.api.security.DefaultAccessControlInfo;
import com.ixsadex.fusion.connector.plugin.api.security.GraphJoinSecurityFilterBuilder;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.factory.DefaultSharepointClientFactory;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.factory.SharepointClientFactory;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.accesscontrol.SharepointAccessControlFetcher;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.content.SharepointContentFetcher;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.provider.DefaultSharepointClientProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.provider.SharepointFailsafeRetryerProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.provider.SharepointGsonProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.security.SharepointSecurityFilterComponent;
import com.ixsadex.fusion.connector.plugins.sharepoint.suggester.SharepointConfigSuggester;
import com.ixsadex.fusion.connector.plugins.sharepoint.validation.SharepointFetchInputValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.validation.SharepointValidationComponent;

import javax.inject.Inject;
import javax.ws.rs.client.Client;

import org.pf4j.PluginWrapper;

public class SharepointConnectorPlugin extends ConnectorPluginModule {
  @Inject
  public SharepointConnectorPlugin(PluginWrapper wrapper) {
    // The wrapper goes to the base module, which supplies the getPluginMetadata value used when
    // the plugin is built below.
    super(wrapper);
  }

  @Override
  public ConnectorPlugin getConnectorPlugin() {
    // An anonymous module is built fresh on each call and is shared by the four components that
    // take it, so they all resolve the same set of bindings.
    Module fetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        // Bindings marked as eager singletons are created as soon as an injector built from this
        // module starts, rather than on first use, so a failing provider shows up at startup.
        bind(Gson.class).toProvider(SharepointGsonProvider.class).asEagerSingleton();
        // The TypeLiteral keeps the generic arguments that erasure would drop, so Guice can tell
        // this validator apart from other Validator types. It has no scope, so every injection
        // gets a new SharepointFetchInputValidator.
        bind(new TypeLiteral<Validator<SharepointObject, FetchInputValidationResult>>() {
        }).to(SharepointFetchInputValidator.class);
        bind(Retryer.class).toProvider(SharepointFailsafeRetryerProvider.class).asEagerSingleton();
        bind(Client.class).toProvider(DefaultSharepointClientProvider.class).asEagerSingleton();
        // This is an untargeted binding: the concrete class is bound to itself and kept as one
        // shared instance per injector.
        bind(SharepointHttpClient.class).asEagerSingleton();
        bind(SharepointClientFactory.class).to(DefaultSharepointClientFactory.class).asEagerSingleton();
        bind(AccessControlInfo.class).to(DefaultAccessControlInfo.class).asEagerSingleton();
        bind(GraphJoinSecurityFilterBuilder.class).asEagerSingleton();
        // These two factory bindings have no scope, so each injection point receives its own
        // factory instance.
        bind(HttpClientBuilderComponentFactory.class).to(ApacheHttpClientComponentBuilder.ApacheHttpClientComponentFactory.class);
        bind(ConnectionManagerBuilderFactory.class).to(ApacheHttpClientComponentBuilder.ApacheConnectionManagerBuilderFactory.class);
      }
    };

    // The strings "content" and "access-control" are the names under which the two fetchers are
    // registered with the builder.
    return ConnectorPlugin.builder(getPluginMetadata(), SharepointConfig.class)
        .withFetcher("content", SharepointContentFetcher.class, fetchModule)
        .withFetcher("access-control", SharepointAccessControlFetcher.class, fetchModule)
        .withConfigSuggester(SharepointConfigSuggester.class)
        .withValidator(SharepointValidationComponent.class, fetchModule)
        .withSecurityFilter(SharepointSecurityFilterComponent.class, fetchModule)
        .build();
  }
}
