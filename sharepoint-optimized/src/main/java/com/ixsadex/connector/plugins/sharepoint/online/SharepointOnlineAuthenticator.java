/*
 * Declares the ways to authenticate against SharePoint Online. A username and password login, with
 * an optional MFA secret, proxy and Azure AD endpoint, yields a cookie string. Certificate, OAuth
 * refresh-token or client-secret parameters instead yield a bearer token.
 */
package com.ixsadex.connector.plugins.sharepoint.online;

import com.ixsadex.connector.plugins.sharepoint.exception.SharePointException;
import com.ixsadex.connector.plugins.sharepoint.online.auth.CertificateAuthParams;
import com.ixsadex.connector.plugins.sharepoint.online.auth.ClientSecretParams;
import com.ixsadex.connector.plugins.sharepoint.online.auth.OAuthRefreshTokenParams;

public interface SharepointOnlineAuthenticator {

    /**
     * Declares the broad checked Exception, while the token methods narrow failures to
     * SharePointException.
     */
    String getAuthCookies(final String username, final String password, final String sharepointUrl,
                          final String mfaSecretKey, final Integer proxyPort, final String proxyHost, final String azureAdEndpoint,
                          final String sitePath, final String sharepointOnlineUrl) throws Exception;

    //Certificate Auth Flow
    BearerToken getBearerToken(CertificateAuthParams params) throws SharePointException;

    //OAuth Refresh Token Auth Flow
    BearerToken getBearerToken(OAuthRefreshTokenParams params) throws SharePointException;

    //Service Principal - AppId & Secret
    BearerToken getBearerToken(ClientSecretParams params) throws SharePointException;
}
