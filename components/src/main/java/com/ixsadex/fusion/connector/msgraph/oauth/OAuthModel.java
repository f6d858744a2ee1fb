/*
 * A mutable holder for an access token and its type, filled in through its setters by the token
 * client.
 */
package com.ixsadex.fusion.connector.msgraph.oauth;

/**
 * An OAuth access token and its type, e.g. "Bearer".
 */
public class OAuthModel
{

  /**
   * Both fields stay null until their setters are called.
   */
  private String tokenType;
  private String accessToken;

  public String getTokenType()
  {
    return tokenType;
  }

  public void setTokenType(String tokenType)
  {
    this.tokenType = tokenType;
  }

  public String getAccessToken()
  {
    return accessToken;
  }

  public void setAccessToken(String accessToken)
  {
    this.accessToken = accessToken;
  }
}
