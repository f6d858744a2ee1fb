/*
 * Builds the single SharePoint client the connector uses, choosing its implementation from the
 * SharePoint version behind the configured web applications. get asks getSharepointVersion about
 * every configured URL and requires them all to agree. The version comes either from the
 * online-auth settings or from the MicrosoftSharePointTeamServices header of a HEAD request. It
 * then builds a Guice injector from two modules: a common one holding this factory's config,
 * retryer and detected version, and a version-specific one. The client that injector yields is
 * cached, so detection and injector creation happen at most once per successful get.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client.factory;

import com.google.common.collect.Sets;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Module;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.component.httpclient.ConnectionManagerBuilderFactory;
import com.ixsadex.fusion.connector.component.httpclient.HttpClientBuilderComponentFactory;
import com.ixsadex.fusion.connector.component.httpclient.impl.apache.ApacheHttpClientComponentBuilder;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.Sharepoint2010Client;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointCSOMClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointOnlineClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.fba.DefaultFBAAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.fba.FBAAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.DefaultLoginSessionStore;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.DefaultSharepointAdminProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.DefaultSharepointOnlineAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.LoginSessionStore;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.SharepointAdminProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.SharepointOnlineAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.provider.DefaultSharepointClientProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSharepointClientFactory implements SharepointClientFactory {

  private static final Logger logger = LoggerFactory.getLogger(DefaultSharepointClientFactory.class);

  /**
   * Used only for the HEAD probes in getSharepointVersion; the injector built in get binds its own
   * Client through DefaultSharepointClientProvider instead.
   */
  private final Client httpClient;
  private final Retryer retryer;
  private final SharepointConfig config;
  /**
   * Empty until the first get call completes; after that every get returns the same client without
   * probing any URL again.
   */
  private Optional<SharepointClient> clientInstance = Optional.empty();

  @Inject
  public DefaultSharepointClientFactory(Client httpClient,
                                        Retryer retryer,
                                        SharepointConfig config) {
    this.httpClient = httpClient;
    this.retryer = retryer;
    this.config = config;
  }

  /**
   * Maps one URL to a SharepointVersion. If SharepointUtil judges the online-auth properties to be
   * online, the URL is never contacted and only has to pass the https check. Otherwise only the
   * major prefix of the version header is compared, so a header of 16.0.4351.1000 gives SP_2016
   * and 15.0.5000.1000 gives SP_2013.
   */
  public SharepointVersion getSharepointVersion(final String webApplicationUrl) {

    if (SharepointUtil.isSharepointOnline(config.properties().sharepointOnlineAuthProperties())) {
      // The exception is not caught here or in get, so one rejected URL fails the whole client
      // build.
      if (SharepointUtil.isBadSharepointOnline(webApplicationUrl)) {
        throw new RuntimeException("SharePoint online URLs must be https. Invalid url: " + webApplicationUrl);
      } else {
        return SharepointVersion.SP_ONLINE;
      }
    }

    final Invocation.Builder builder = httpClient.target(webApplicationUrl).request();
    Response response = null;
    final String version;
    // Closing in finally releases the response even if reading the header throws. A failing HEAD
    // request itself propagates out of both this method and get.
    try {
      response = builder.head();
      version = response.getHeaderString("MicrosoftSharePointTeamServices");
    } finally {
      if (response != null) {
        response.close();
      }
    }

    // A missing or blank header stops detection here rather than falling through to the SP_2019
    // default below.
    if (StringUtils.isBlank(version)) {
      throw new RuntimeException("Could not get Sharepoint version from web application URL " + webApplicationUrl);
    }

    if (version.startsWith("14.0")) {
      return SharepointVersion.SP_2010;
    } else if (version.startsWith("15.0")) {
      return SharepointVersion.SP_2013;
    } else if (version.startsWith("16.0")) {
      return SharepointVersion.SP_2016;
    }
    // Any other version header is treated as SharePoint 2019
    else {
      return SharepointVersion.SP_2019;
    }
  }

  /**
   * With an empty web application list, spVersions stays empty and iterator().next() throws
   * NoSuchElementException. The config schema requires at least one entry. For on-premise setups
   * the first call makes one HEAD request per URL.
   */
  @Override
  public SharepointClient get() {

    if (clientInstance.isPresent()) {
      return clientInstance.get();
    }

    final List<String> webApplicationUrls = config.properties()
        .webApplications()
        .stream()
        .map(w -> w.webApplicationUrl())
        .collect(Collectors.toList());

    // A set, so URLs on the same version collapse to one entry. Two servers answering 15.0 give
    // {SP_2013}, while one 15.0 and one 16.0 server give two entries and the error below.
    final Set<SharepointVersion> spVersions = Sets.newHashSet();
    webApplicationUrls.forEach(w -> spVersions.add(getSharepointVersion(w)));
    if (spVersions.size() > 1) {
      throw new RuntimeException("Error: You cannot crawl multiple versions of sharepoint in the same datasource. Found a mix of " + StringUtils.join(spVersions, ", "));
    }
    final SharepointVersion sharepointVersion = spVersions.iterator().next();
    logger.info("SharePoint version [{}]", sharepointVersion);

    Module clientModule;
    // SP_ONLINE gets the online client with its authenticator and admin provider. SP_2010 gets
    // Sharepoint2010Client with forms-based auth support. Every other version shares
    // SharepointCSOMClient with the same forms-based auth support.
    switch (sharepointVersion) {
      case SP_ONLINE:
        clientModule = new AbstractModule() {
          @Override
          protected void configure() {
            // Eager singletons are built when the injector is created, so a constructor failure in
            // any bound class surfaces inside get.
            bind(javax.ws.rs.client.Client.class).toProvider(DefaultSharepointClientProvider.class).asEagerSingleton();
            bind(SharepointClient.class).to(SharepointOnlineClient.class).asEagerSingleton();
            bind(LoginSessionStore.class).to(DefaultLoginSessionStore.class).asEagerSingleton();
            bind(SharepointOnlineAuthenticator.class).to(DefaultSharepointOnlineAuthenticator.class).asEagerSingleton();
            bind(SharepointAdminProvider.class).to(DefaultSharepointAdminProvider.class).asEagerSingleton();
          }
        };
        break;
      case SP_2010:
        clientModule = new AbstractModule() {
          @Override
          protected void configure() {
            bind(javax.ws.rs.client.Client.class).toProvider(DefaultSharepointClientProvider.class).asEagerSingleton();
            bind(LoginSessionStore.class).to(DefaultLoginSessionStore.class).asEagerSingleton();
            bind(FBAAuthenticator.class).to(DefaultFBAAuthenticator.class).asEagerSingleton();
            bind(SharepointClient.class).to(Sharepoint2010Client.class).asEagerSingleton();
          }
        };
        break;
      default:
        clientModule = new AbstractModule() {
          @Override
          protected void configure() {
            bind(javax.ws.rs.client.Client.class).toProvider(DefaultSharepointClientProvider.class).asEagerSingleton();
            bind(LoginSessionStore.class).to(DefaultLoginSessionStore.class).asEagerSingleton();
            bind(FBAAuthenticator.class).to(DefaultFBAAuthenticator.class).asEagerSingleton();
            bind(SharepointClient.class).to(SharepointCSOMClient.class).asEagerSingleton();
          }
        };
        break;
    }

    // Hands the factory's own config and retryer instances to the new injector and binds the
    // detected version so injected classes can read it. The Apache-based factories supply HTTP
    // client and connection manager building.
    final Module commonModule = new AbstractModule() {
      @Override
      protected void configure() {
        bind(SharepointConfig.class).toInstance(config);
        bind(Retryer.class).toInstance(retryer);
        bind(SharepointVersion.class).toInstance(sharepointVersion);
        bind(HttpClientBuilderComponentFactory.class).to(ApacheHttpClientComponentBuilder.ApacheHttpClientComponentFactory.class);
        bind(ConnectionManagerBuilderFactory.class).to(ApacheHttpClientComponentBuilder.ApacheConnectionManagerBuilderFactory.class);
      }
    };

    // Both modules go into one injector, so their bindings must not overlap; Guice rejects a key
    // bound twice when it creates the injector.
    this.clientInstance = Optional.of(Guice.createInjector(commonModule, clientModule).getInstance(SharepointClient.class));
    return clientInstance.get();
  }
}
