/*
 * Builds a configured Jersey client each time get() is called. It sizes a connection-manager
 * builder from the fetch thread count and the max-connections setting. It then has the component
 * factory wrap a new JerseyClientBuilder and add JSON support, logging, timeouts, buffered request
 * entities, that connection manager and the proxy settings. All three collaborators arrive through
 * the constructor and are only read afterwards.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.client.http;

import com.ixsadex.fusion.connector.component.httpclient.ConnectionManagerBuilder;
import com.ixsadex.fusion.connector.component.httpclient.ConnectionManagerBuilderFactory;
import com.ixsadex.fusion.connector.component.httpclient.HttpClientBuilderComponentFactory;
import com.ixsadex.fusion.connector.plugins.sitecore.client.SitecoreClient;
import com.ixsadex.fusion.connector.plugins.sitecore.config.SitecoreConfig;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.client.Client;

import org.glassfish.jersey.client.JerseyClientBuilder;

/**
 * This provides Jersey {@link javax.ws.rs.client.Client} instances with configuration data extracted from {@link SitecoreConfig}
 */
public class SitecoreHttpClientProvider implements Provider<Client> {
    private final SitecoreConfig sitecoreConfig;
    private final HttpClientBuilderComponentFactory componentFactory;
    private final ConnectionManagerBuilderFactory connectionManagerFactory;

    @Inject
    public SitecoreHttpClientProvider(
            final SitecoreConfig sitecoreConfig,
            final HttpClientBuilderComponentFactory httpClientComponentFactory,
            final ConnectionManagerBuilderFactory httpClientConnectionManagerFactory) {

        this.sitecoreConfig = sitecoreConfig;
        this.componentFactory = httpClientComponentFactory;
        this.connectionManagerFactory = httpClientConnectionManagerFactory;
    }

    @Override
    public Client get() {
        // The per-route limit follows the number of fetch threads and the pool total follows
        // maxConnections. Boolean.TRUE.equals turns a null ignoreSSLValidationExceptions into
        // false instead of failing on unboxing.
        ConnectionManagerBuilder conManagerBuilder = connectionManagerFactory.create()
                .withDefaultMaxPerRoute(sitecoreConfig.coreProperties().fetchSettings().numFetchThreads())
                .withMaxTotal(sitecoreConfig.properties().connections().maxConnections())
                .ignoreSSLValidation(Boolean.TRUE.equals(sitecoreConfig.properties().connections().ignoreSSLValidationExceptions()));

        // A new JerseyClientBuilder is created on every call, so each get() returns a separate
        // client rather than a shared one.
        return componentFactory.create(new JerseyClientBuilder())
                .withJacksonFeature()
                .withLoggingFeature(SitecoreClient.class.getSimpleName())
                .with(sitecoreConfig.properties().timeouts())
                .withBufferedRequestEntity()
                .withConnManager(conManagerBuilder)
                .with(sitecoreConfig.properties().proxyProperties())
                .build();
    }
}
