package com.ixsadex.fusion.connector.plugins.sharepoint.online;

import java.io.File;

/**
 * Two authentication paths: a bearer token or auth cookies. getBearerToken declares Throwable, so
 * callers need a catch broader than Exception.
 */
public interface SharepointOnlineAuthenticator {

    /**
     * Get bearer token for authentication.
     *
     * @return BearerToken object
     */
    BearerToken getBearerToken(String username, String password, String tenant, String clientId, String clientSecret,
                               String appId, String app, String authorityUrl, File file, String certificatePassword, Integer socketTimeout) throws Throwable;

    /**
     * Fetches the auth cookies for the given user.
     *
     * @param username       the username for sharepoint online auth
     * @param password       the plain text password to the user
     * @param tokenServiceUrl the url to the token service
     * @param formDigestUrl  the form digest url
     * @return returns the auth cookies.
     * @throws Exception if communication and authentication fails
     */
    String getAuthCookies(String username, String password, String tokenServiceUrl, String formDigestUrl, Integer socketTimeout, String appId, String app, String resourceId, String authorityUrl) throws Exception;


}
