package com.ixsadex.fusion.connector.plugins.sharepoint.fba;

import io.netty.util.concurrent.DefaultThreadFactory;

import javax.inject.Inject;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Dsl;

/**
 * The forms-based login of the classic connector (SOAP Login on authentication.asmx), on its own
 * HTTP client (daemon threads, so it never keeps a finished program alive), or on a client through
 * the given proxy.
 */
public class DefaultFBAAuthenticator extends crawler.common.sharepoint.fba.DefaultFBAAuthenticator implements FBAAuthenticator {

  @Inject
  public DefaultFBAAuthenticator() {
    super(Dsl.asyncHttpClient(Dsl.config().setThreadFactory(new DefaultThreadFactory("fba", true))));
  }

  @Override
  public FBACookie getAuthCookies(String username, String password, String siteUrl, String proxyHost, Integer proxyPort) throws Exception {
    if (proxyHost == null) {
      return new FBACookie(getAuthCookies(username, password, siteUrl));
    }
    try (AsyncHttpClient proxied = Dsl.asyncHttpClient(Dsl.config().setProxyServer(Dsl.proxyServer(proxyHost, proxyPort)))) {
      return new FBACookie(new crawler.common.sharepoint.fba.DefaultFBAAuthenticator(proxied).getAuthCookies(username, password, siteUrl));
    }
  }
}
