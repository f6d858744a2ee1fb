/*
 * Builds a new pooled Apache HTTP client on every call, so each caller owns its client and its
 * pool and must close them. The pool allows 200 connections in total and 20 per route. Requests
 * send the Ixsadex-SDK user agent, keep cookies in a fresh in-memory store, prefer Basic
 * authentication and use Expect: 100-continue.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.client.oauth.factory;

import java.util.Arrays;

import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class DefaultHttpClientFactory implements HttpClientFactory {
  @Override
  public CloseableHttpClient build() {
    PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
    connectionManager.setMaxTotal(200);
    connectionManager.setDefaultMaxPerRoute(20);
    // 60 * 1000 = 60000 milliseconds, applied below to connecting, to waiting for a pooled
    // connection and to socket reads.
    int timeout = 60 * 1000;
    RequestConfig defaultRequestConfig = RequestConfig.custom()
            .setCookieSpec(CookieSpecs.DEFAULT)
            .setExpectContinueEnabled(true)
            .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.BASIC))
            .setSocketTimeout(timeout)
            .setConnectTimeout(timeout)
            .setConnectionRequestTimeout(timeout)
            .build();
    HttpClientBuilder builder = HttpClients.custom()
            .setConnectionManager(connectionManager)
            .setUserAgent("Ixsadex-SDK")
            .setDefaultCookieStore(new BasicCookieStore())
            .setDefaultRequestConfig(defaultRequestConfig);
    return builder.build();
  }
}
