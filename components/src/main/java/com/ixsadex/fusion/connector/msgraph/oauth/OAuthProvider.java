package com.ixsadex.fusion.connector.msgraph.oauth;

/**
 * Requests a new access token; a failure is returned inside the response, not thrown.
 */
@FunctionalInterface
public interface OAuthProvider
{

  OAuthResponse get();
}
