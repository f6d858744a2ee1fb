package com.ixsadex.fusion.connector.msgraph.oauth;

import java.util.Map;

/**
 * Requests OAuth access tokens from a token endpoint.
 */
public interface OAuthTokenClient
{

  /**
   * @param url the token endpoint
   * @param params the form parameters of the request, e.g. from MsGraphUtils.buildAccessTokenHeader
   * @return the token
   * @throws Exception when the endpoint can't be reached or refuses the request
   */
  OAuthModel getAccessToken(String url, Map<String, String> params) throws Exception;

  void stop();
}
