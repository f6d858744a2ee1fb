/*
 * Builds the JAX-RS Client used for SharePoint requests from SharepointConfig. builder() first
 * sets up a connection manager with the pool limits and SSL-validation switch from the connection
 * properties. It then adds a Jersey-based configurator with Jackson, request logging, buffered
 * request entities, and connection and proxy settings, plus NTLM settings under one condition.
 * get() calls builder() afresh and builds the result, so an override of builder() changes every
 * client that get() returns.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.provider;

import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.component.httpclient.Configurator;
import com.ixsadex.fusion.connector.component.httpclient.ConnectionManagerBuilder;
import com.ixsadex.fusion.connector.component.httpclient.ConnectionManagerBuilderFactory;
import com.ixsadex.fusion.connector.component.httpclient.HttpClientBuilderComponentFactory;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.client.Client;

import org.glassfish.jersey.client.JerseyClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSharepointClientProvider implements Provider<Client> {

  private static final Logger logger = LoggerFactory.getLogger(DefaultSharepointClientProvider.class);

  protected final SharepointConfig config;
  protected final HttpClientBuilderComponentFactory componentFactory;
  protected final ConnectionManagerBuilderFactory connectionManagerFactory;

  @Inject
  public DefaultSharepointClientProvider(SharepointConfig config, HttpClientBuilderComponentFactory httpClientComponentFactory,
      ConnectionManagerBuilderFactory connectionManagerFactory) {
    this.config = config;
    this.componentFactory = httpClientComponentFactory;
    this.connectionManagerFactory = connectionManagerFactory;
  }

  protected Configurator<Client> builder() {
    // Per-route and total connection limits, and whether SSL validation errors are ignored, all
    // come from the connections section of the config.
    ConnectionManagerBuilder connectionManagerBuilder = connectionManagerFactory.create()
        .withDefaultMaxPerRoute(config.properties().connections().maxPerRoute())
        .withMaxTotal(config.properties().connections().maxConnections())
        .ignoreSSLValidation(config.properties().connections().ignoreSSLValidationExceptions());

    Configurator<Client> result = componentFactory.create(new JerseyClientBuilder())
        .withJacksonFeature()
        .withLoggingFeature(SharepointClient.class.getSimpleName())
        .withBufferedRequestEntity()
        .with(config.properties().connections())
        .with(config.properties().proxyProperties())
        .withConnManager(connectionManagerBuilder);

    // NTLM credentials are added only when an NTLM user is set and forms-based auth is off; with
    // formsBasedAuth true the NTLM user is ignored here.
    if (!Strings.isNullOrEmpty(config.properties().ntlmProperties().user()) && !config.properties().ntlmProperties().formsBasedAuth()) {
      result.with(config.properties().ntlmProperties());
    }

    return result;
  }

  @Override
  public Client get() {
    // Logged on each call, since each call builds from a new configurator.
    logger.info("Creating sharepoint client provider");
    return builder().build();
  }
}
