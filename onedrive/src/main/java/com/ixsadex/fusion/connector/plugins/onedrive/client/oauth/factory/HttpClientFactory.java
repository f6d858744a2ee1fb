package com.ixsadex.fusion.connector.plugins.onedrive.client.oauth.factory;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * A HTTPClient factory
 */
public interface HttpClientFactory {
  /**
   * Creates a new HTTP client
   * @return the client
   */
  CloseableHttpClient build();
}
