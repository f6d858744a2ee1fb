package com.ixsadex.fusion.connector.plugins.sharepoint.online;

import java.io.File;

/**
 * Two ways to sign in to SharePoint Online: one returns the FedAuth and rtFa login cookies as a
 * string, the other a bearer token. The second accepts user credentials, a client secret and a p12
 * certificate together. Both take a timeout in milliseconds and report failure by throwing.
 */
public interface SharepointOnlineAuthenticator {
  /**
   * Authenticates against sharepoint online using username, password and sharepointUrl.
   *
   * @param username username
   * @param password password
   * @param sharepointUrl sharepoint url
   * @param tenant azure application tenant name
   * @param timeoutMs timeout in milliseconds
   * @return FedAuth, rtFa cookies ready for use
   * @throws Exception if fails to login
   */
  String getAuthCookies(String username,
                        String password,
                        String sharepointUrl,
                        String tenant,
                        Integer timeoutMs) throws Exception;

  /**
   * Gets bearer token using username, password, authority and resource.
   *
   * @param username username of the azure application
   * @param password password of the azure application
   * @param clientId client id of the azure application
   * @param clientSecret client secret of the azure application
   * @param tenant azure application tenant
   * @param resource sharepoint resource
   * @param authority azure authority
   * @param redirectUri redirect url
   * @param certificateFile certificate p12 file
   * @param certificatePassword certificate password
   * @param timeoutMs timeout in milliseconds
   * @return bearer token
   * @throws Throwable if fails to get bearer token
   */
  BearerToken getBearerToken(String username,
                             String password,
                             String clientId,
                             String clientSecret,
                             String tenant,
                             String resource,
                             String authority,
                             String redirectUri,
                             File certificateFile,
                             String certificatePassword,
                             Integer timeoutMs) throws Throwable;
}
