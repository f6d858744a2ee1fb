/*
 * Builds an Apache pooling connection manager from settings collected through fluent setters.
 * build chooses between the pool's default socket factories and, when SSL validation is to be
 * ignored, a registry whose https factory accepts any server certificate and any host name. In
 * both paths the pool limits are applied afterwards. Each build call creates a new manager.
 */
package com.ixsadex.fusion.connector.component.httpclient.impl.apache;

import com.ixsadex.fusion.connector.component.httpclient.ConnectionManagerBuilder;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheConnectionManagerBuilder implements ConnectionManagerBuilder<HttpClientConnectionManager> {
  private static final Logger logger = LoggerFactory.getLogger(ApacheConnectionManagerBuilder.class);

  /**
   * This is the cap on total pooled connections across all routes; it stays 0 unless withMaxTotal
   * is called and is passed to the pool unchanged.
   */
  private int maxTotal;
  /**
   * This is the per-route connection cap; like maxTotal, it stays 0 unless set and is applied as
   * given.
   */
  private int defaultMaxPerRoute;
  private boolean ignoreSSLValidation = false;

  /**
   * The constructor is protected, so instances come from a factory such as
   * ApacheConnectionManagerBuilderFactory, or from subclasses and the same package.
   */
  protected ApacheConnectionManagerBuilder() {
  }

  @Override
  public ApacheConnectionManagerBuilder withMaxTotal(int maxTotal) {
    this.maxTotal = maxTotal;
    return this;
  }

  @Override
  public ApacheConnectionManagerBuilder withDefaultMaxPerRoute(int defaultMaxPerRoute) {
    this.defaultMaxPerRoute = defaultMaxPerRoute;
    return this;
  }

  @Override
  public ApacheConnectionManagerBuilder ignoreSSLValidation(boolean ignoreSSLValidation) {
    this.ignoreSSLValidation = ignoreSSLValidation;
    return this;
  }

  @Override
  public HttpClientConnectionManager build() {
    PoolingHttpClientConnectionManager connectionManager;
    // A custom registry is only built for the ignore-validation case; otherwise the pool's default
    // registry serves both http and https.
    if (ignoreSSLValidation) {
      SSLContext sslContext = buildSSLContext();
      Registry<ConnectionSocketFactory> socketFactoryRegistry = buildRegistry(sslContext);
      connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
    } else {
      connectionManager = new PoolingHttpClientConnectionManager();
    }
    connectionManager.setMaxTotal(maxTotal);
    connectionManager.setDefaultMaxPerRoute(defaultMaxPerRoute);
    return connectionManager;
  }

  private SSLContext buildSSLContext() {
    SSLContext sslContext = null;
    try {
      sslContext = SSLContext.getInstance("SSL");
      // The empty check methods accept every client and server certificate chain, and the null
      // arguments mean no key managers and the default source of randomness.
      sslContext.init(null, new TrustManager[]{new X509TrustManager() {
        public void checkClientTrusted(java.security.cert.X509Certificate[] x509Certificates, String s) {
        }

        public void checkServerTrusted(java.security.cert.X509Certificate[] x509Certificates, String s) {
        }

        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      }}, null);
    } catch (NoSuchAlgorithmException e) {
      logger.debug("Ignoring 'NoSuchAlgorithmException' while ignoring ssl certificate validation.");
    } catch (KeyManagementException e) {
      logger.debug("Ignoring 'KeyManagementException' while ignoring ssl certificate validation.");
    }
    return sslContext;
  }

  private Registry<ConnectionSocketFactory> buildRegistry(SSLContext sslContext) {
    // http uses plain sockets. https uses the given context together with a verifier whose verify
    // does nothing, so a host name that differs from the certificate does not stop the connection.
    return RegistryBuilder.<ConnectionSocketFactory>create()
        .register("http", PlainConnectionSocketFactory.getSocketFactory())
        .register("https", new SSLConnectionSocketFactory(sslContext, new AbstractVerifier() {
          public void verify(String host, String[] cns, String[] subjectAlts) {
          }
        }))
        .build();
  }
}
