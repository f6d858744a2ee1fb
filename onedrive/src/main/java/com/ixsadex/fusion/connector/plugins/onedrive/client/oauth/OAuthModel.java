package com.ixsadex.fusion.connector.plugins.onedrive.client.oauth;

/**
 * An OAuth access token and its type, e.g. "Bearer", as the token endpoint returned them.
 */
public class OAuthModel {

  private final String tokenType;
  private final String accessToken;

  public OAuthModel(String tokenType, String accessToken) {
    this.tokenType = tokenType;
    this.accessToken = accessToken;
  }

  public String getTokenType() {
    return tokenType;
  }

  public String getAccessToken() {
    return accessToken;
  }
}
