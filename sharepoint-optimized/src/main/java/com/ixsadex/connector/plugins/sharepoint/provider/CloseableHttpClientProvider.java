/*
 * Builds an Apache HttpClient from SharepointConfig on each get() call: optional NTLM credentials,
 * a system-default TLS socket factory, a large connection pool, a cookie store picked by the
 * online-auth settings, floored timeouts, and an optional proxy with its own credentials. One
 * credentials provider gathers the NTLM and proxy entries and is attached to the builder last.
 */
package com.ixsadex.connector.plugins.sharepoint.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.helper.CustomRedirectStrategy;
import com.ixsadex.connector.plugins.sharepoint.helper.IgnoredCookieStore;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;

public class CloseableHttpClientProvider implements Provider<CloseableHttpClient> {

  private final SharepointConfig config;

  @Inject
  public CloseableHttpClientProvider(SharepointConfig config) {
    this.config = config;
  }

  @Override
  public CloseableHttpClient get() {
    // Filling the registry with the new auth options
    Registry<AuthSchemeProvider> authSchemeRegistry = null;
    // Shared by the NTLM and proxy branches below; it is attached even when neither branch adds
    // anything.
    final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    // NTLM is enabled only for a non-blank user; otherwise authSchemeRegistry stays null and the
    // builder keeps its default scheme registry.
    if (config.properties().ntlmProperties() != null
        && StringUtils.isNotBlank(config.properties().ntlmProperties().user())) {

      authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
          .register("ntlm", new NTLMSchemeFactory())
          .register("Basic", new BasicSchemeFactory())
          .register("Digest", new DigestSchemeFactory())
          .register("Negotiate", new SPNegoSchemeFactory())
          .register("Kerberos", new KerberosSchemeFactory())
          .build();

      // The workstation is passed as null; the domain comes straight from config and may itself be
      // null.
      final NTCredentials ntCredentials = new NTCredentials(config.properties().ntlmProperties().user(),
          config.properties().ntlmProperties().password(),
          null,
          config.properties().ntlmProperties().domain());
      // AuthScope.ANY offers these credentials to every host and realm. A host-specific proxy
      // entry added later matches its proxy more closely.
      credentialsProvider.setCredentials(AuthScope.ANY, ntCredentials);
    }

    final SSLConnectionSocketFactory sslsf;
    try {
      // Any failure building the system-default context or socket factory is rethrown unchecked,
      // so get() fails instead of returning a client without TLS.
      final SSLContext sslContext = SSLContexts.createSystemDefault();

      sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
    } catch (final Exception e) {
      throw new SharepointRuntimeException("Could not initialize SSL context", e);
    }


    // Only the "http" and "https" schemes are registered, so URLs with any other scheme cannot be
    // connected.
    final PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
        RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", sslsf)
            .build());
    // Increase default max connection per route to ( 1000 ,5000 )
    manager.setDefaultMaxPerRoute(Math.max(config.properties().connections().maxPerRoute(), 1000));
    // Math.max makes each number a floor that config can only raise, and the total is also taken
    // from maxPerRoute. With maxPerRoute 2000 this gives 2000 per route and 5000 in total; with
    // 6000 it gives 6000 for both.
    manager.setMaxTotal(Math.max(config.properties().connections().maxPerRoute(), 5000));

    // Whenever online auth properties exist, the IgnoredCookieStore subtype is used; otherwise a
    // plain BasicCookieStore is used.
    final BasicCookieStore cookieStore = config.properties().sharepointOnlineAuthProperties() != null
        ? new IgnoredCookieStore()
        : new BasicCookieStore();

    // The timeouts are also floors. With connectTimeoutMs 5000, the pool-lease wait becomes 300000
    // ms and the connect timeout 10000 ms. The socket timeout is at least 600000 ms. The redirect
    // strategy gets a one-element array holding the web application URL.
    final HttpClientBuilder builder=HttpClients.custom()
        .setConnectionManager(manager)
        .setDefaultCookieStore(cookieStore)
        .setRedirectStrategy(new CustomRedirectStrategy(new String[] { config.properties().webApplication().webApplicationUrl() }))
        .setDefaultRequestConfig(
            RequestConfig.custom()
                .setConnectionRequestTimeout(Math.max(config.properties().connections().connectTimeoutMs(), 30 * 10000))
                .setConnectTimeout(Math.max(config.properties().connections().connectTimeoutMs(), 10000))
                .setSocketTimeout(Math.max(config.properties().connections().readTimeoutMs(), 60 * 10000))
                .build());

    // A custom user agent is set only when the online auth block exists and defines one.
    if (config.properties().sharepointOnlineAuthProperties() != null && config.properties().sharepointOnlineAuthProperties().userAgent() != null) {
      builder.setUserAgent(config.properties().sharepointOnlineAuthProperties().userAgent());
    }

    // This is non-null only when the NTLM branch built the registry.
    if (authSchemeRegistry != null ) {
      builder.setDefaultAuthSchemeRegistry(authSchemeRegistry);
    }

    // Proxy server configuration
    if (config.properties().proxyProperties() != null
        && StringUtils.isNotBlank(config.properties().proxyProperties().url())) {
      final HttpHost proxyHost = HttpHost.create(config.properties().proxyProperties().url());
      builder.setProxy(proxyHost);

      // Proxy credentials are registered only when both the username and the password are
      // non-blank.
      if (config.properties().proxyProperties() != null
      && StringUtils.isNotBlank(config.properties().proxyProperties().username())
      && StringUtils.isNotBlank(config.properties().proxyProperties().password())) {
        credentialsProvider.setCredentials(new AuthScope(proxyHost.getHostName(), proxyHost.getPort())
            , new UsernamePasswordCredentials(config.properties().proxyProperties().username(), config.properties().proxyProperties().password()));
        // proxy server is using an authentication, make sure we set the credentials
        builder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
      }
    }
    builder.setDefaultCredentialsProvider(credentialsProvider);

    // Every call returns a new client with its own connection pool, which the caller must close.
    return builder.build();
  }
}
