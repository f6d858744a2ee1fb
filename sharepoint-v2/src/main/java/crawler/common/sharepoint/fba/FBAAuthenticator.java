/*
 * Contract for logging in to a site collection and returning its auth cookie.
 */
package crawler.common.sharepoint.fba;

public interface FBAAuthenticator {
    FBACookie getAuthCookies(String username, String password, String siteCollectionUrl) throws Exception;
}
