/*
 * Chooses and builds the SharePoint client implementation that matches the configured web
 * application, then keeps it for reuse. get() passes the configured URL to getSharepointVersion.
 * That method returns SP_ONLINE from configuration alone, and otherwise sends an HTTP HEAD request
 * and reads the MicrosoftSharePointTeamServices header. The detected version picks one of three
 * Guice modules, each binding SharepointClient to a different implementation. A common module
 * binds the constructor arguments and the detected version. The resulting client is stored in
 * clientInstance, so detection and injector creation are skipped on later calls.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client.factory;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.Sharepoint2010Client;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointCSOMClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointOnlineClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExportStats;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.DefaultLoginSessionStore;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.DefaultSharepointAdminProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.DefaultSharepointOnlineAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.LoginSessionStore;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.SharepointAdminProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.SharepointOnlineAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSharepointClientFactory implements SharepointClientFactory {

  private static final Logger logger = LoggerFactory.getLogger(DefaultSharepointClientFactory.class);

  /**
   * Serves two roles: it sends the version-detection HEAD request, and it is bound by instance
   * into every client module. The probe and the built client therefore share one connection pool.
   */
  private final CloseableHttpClient httpClient;
  private final Retryer retryer;
  private final SharepointConfig config;
  private final SharepointExportStats exportStats;

  /**
   * Stays empty until get() completes once. Nothing in this class clears it, so every later get()
   * returns the same client object.
   */
  private Optional<SharepointClient> clientInstance = Optional.empty();

  public DefaultSharepointClientFactory(CloseableHttpClient httpClient, Retryer retryer, SharepointConfig config, SharepointExportStats exportStats) {
    this.httpClient = httpClient;
    this.retryer = retryer;
    this.config = config;
    this.exportStats = exportStats;
  }

  /**
   * SharePoint Online is decided from the online auth properties before any network call. A URL
   * that SharepointUtil rejects throws, and the message states that online URLs must be https. For
   * on-premise servers, a missing header or any request failure falls back to SP_2013. A blank
   * header value, or a non-numeric fourth part after 16.0, throws instead.
   */
  public SharepointVersion getSharepointVersion(String webApplicationUrl) {
    if (SharepointUtil.isSharepointOnline(config.properties().sharepointOnlineAuthProperties())) {
      if (SharepointUtil.isBadSharepointOnline(webApplicationUrl)) {
        throw new SharepointRuntimeException("SharePoint online URLs must be https. Invalid url: " + webApplicationUrl);
      }
      return SharepointVersion.SP_ONLINE;
    }

    String version;
    // The response is declared outside the try block so that the catch block can add its headers
    // and body to the error message, and the finally block can close it.
    CloseableHttpResponse response = null;
    try {
      HttpHead headRequest = new HttpHead(webApplicationUrl);
      response = httpClient.execute(headRequest);
      Header firstHeader = response.getFirstHeader("MicrosoftSharePointTeamServices");
      if (firstHeader == null) {
        // A reachable server that sends no version header is treated as 2013, which get() maps to
        // the CSOM client.
        logger.error("Could not find SP version from the server. Will try to use SP_2013 as a last resort.");
        return SharepointVersion.SP_2013;
      }
      version = firstHeader.getValue();
    } catch (Exception e) {
      String errorMsg = "Could not get HTTP HEAD request from " + webApplicationUrl;
      if (response != null) {
        String responseText = null;
        // If reading the body throws, responseText stays null and appears as "null" in the logged
        // message.
        try {
          responseText = response.getEntity() == null ? "(no response text)" : IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
        errorMsg += ", Response headers: " + Arrays.toString(response.getAllHeaders()) + ", Response text: " + responseText;
      }
      logger.error("Could not get SP version - error: {}. Will return SP_2013 as a default as a last resort.", errorMsg, e);
      return SharepointVersion.SP_2013;
    } finally {
      // The finally block also runs after the early returns of SP_2013, so the response is closed
      // on every path. A failed close is only logged.
      if (response != null) {
        try {
          response.close();
        } catch (IOException e) {
          logger.error("Could not close HEAD request");
        }
      }
    }

    // version is assigned only when the header exists, so reaching this point means the server
    // answered. A header that is present but blank throws, unlike a missing header. For example,
    // "14.0.0.7015" returns SP_2010 and "15.0.4569.1000" returns SP_2013.
    if (StringUtils.isBlank(version)) {
      throw new SharepointRuntimeException("Could not get Sharepoint version from web application URL " + webApplicationUrl);
    } else if (version.startsWith("14.0")) {
      return SharepointVersion.SP_2010;
    } else if (version.startsWith("15.0")) {
      return SharepointVersion.SP_2013;
    } else if (version.startsWith("16.0")) {
      // For example, "16.0.0.4327" has a fourth part of 4327, which is below 10000, so it maps to
      // SP_2016. "16.0.0.10337" maps to SP_2019. A value with three or fewer parts also maps to
      // SP_2019. A non-numeric fourth part makes parseInt throw out of this method.
      String[] spl = version.split("\\.");
      if (spl.length > 3 && Integer.parseInt(spl[3]) < 10_000) {
        return SharepointVersion.SP_2016;
      } else {
        return SharepointVersion.SP_2019;
      }
    } else {
      // Unknown version, use the latest CSOM client as a last resort.
      return SharepointVersion.SP_2019;
    }
  }

  @Override
  public SharepointClient get() {
    // Cache hit: no HEAD request and no new injector.
    if (clientInstance.isPresent()) {
      return clientInstance.get();
    }

    // If detection throws, clientInstance stays empty and the exception reaches the caller, so the
    // next get() tries detection again.
    final SharepointVersion sharepointVersion = getSharepointVersion(config.properties().webApplication().webApplicationUrl());

    logger.info("SharePoint version [{}]", sharepointVersion);

    Module clientModule;
    // SP_ONLINE also binds an online authenticator and an admin provider. SP_2010 gets
    // Sharepoint2010Client. Every other value, including SP_2013, SP_2016 and SP_2019, falls to
    // the CSOM client.
    switch (sharepointVersion) {
      case SP_ONLINE:
        clientModule = new AbstractModule() {
          @Override
          protected void configure() {
            bind(CloseableHttpClient.class).toInstance(httpClient);
            // Eager singletons are built when the injector is created, so a constructor failure in
            // any bound class surfaces at Guice.createInjector inside get().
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
            bind(CloseableHttpClient.class).toInstance(httpClient);
            bind(LoginSessionStore.class).to(DefaultLoginSessionStore.class).asEagerSingleton();
            bind(SharepointClient.class).to(Sharepoint2010Client.class).asEagerSingleton();
          }
        };
        break;
      default:
        // 2013, 2016, 2019
        clientModule = new AbstractModule() {
          @Override
          protected void configure() {
            bind(CloseableHttpClient.class).toInstance(httpClient);
            bind(LoginSessionStore.class).to(DefaultLoginSessionStore.class).asEagerSingleton();
            bind(SharepointClient.class).to(SharepointCSOMClient.class).asEagerSingleton();
          }
        };
    }

    // Supplies the factory's own instances, plus the detected version, to whatever the client
    // modules construct. Injected classes can therefore read the version without repeating the
    // detection.
    final Module commonModule = new AbstractModule() {
      @Override
      protected void configure() {
        bind(SharepointConfig.class).toInstance(config);
        bind(Retryer.class).toInstance(retryer);
        bind(SharepointExportStats.class).toInstance(exportStats);
        bind(SharepointVersion.class).toInstance(sharepointVersion);
      }
    };

    // A new injector is created only on the first successful pass, because clientInstance
    // short-circuits later calls.
    final Injector clientInjector = Guice.createInjector(commonModule, clientModule);
    clientInstance = Optional.of(clientInjector.getInstance(SharepointClient.class));
    return clientInstance.get();
  }
}
