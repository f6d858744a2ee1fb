package com.ixsadex.fusion.connector.msgraph.oauth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The outcome of a token request: the token, or the exception that the request ended with.
 */
public class OAuthResponse
{
  private static final Logger logger = LoggerFactory.getLogger(OAuthResponse.class);

  private final OAuthModel oAuthModel;

  public OAuthResponse(OAuthModel oAuthModel)
  {
    this.oAuthModel = oAuthModel;
  }

  public OAuthResponse(Exception exception)
  {
    logger.error("Could not get an access token", exception);
    this.oAuthModel = null;
  }

  public boolean isCorrect()
  {
    return oAuthModel != null;
  }

  public OAuthModel getOAuthModel()
  {
    return oAuthModel;
  }
}
