package com.ixsadex.fusion.connector.plugins.onedrive.client.oauth;

import java.util.Map;

/**
 * A generic HTTP Client with OAuth 2.0 authentication
 */
public interface OAuthTokenClient {
  /**
   * Starts a client
   */
  void start();

  /**
   * Return an OAuth model that contains an OAuth access_token
   * @param loginURL login URL for OAuth
   * @param headers headers request parameters
   * @return OAuth model with the access token
   * @throws Exception
   */
  OAuthModel getAccessToken(String loginURL, Map<String, String> headers) throws Exception;

  /**
   * Closes the client
   */
  void stop();
}
