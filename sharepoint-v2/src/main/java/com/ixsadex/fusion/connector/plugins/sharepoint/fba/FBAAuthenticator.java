package com.ixsadex.fusion.connector.plugins.sharepoint.fba;

/**
 * Obtains a forms-based auth cookie for a SharePoint site through its authentication.asmx login
 * service, optionally through a proxy (a null host means none). Signals failure by throwing.
 */
public interface FBAAuthenticator extends crawler.common.sharepoint.fba.FBAAuthenticator {
  FBACookie getAuthCookies(String username, String password, String siteUrl, String proxyHost, Integer proxyPort) throws Exception;
}
