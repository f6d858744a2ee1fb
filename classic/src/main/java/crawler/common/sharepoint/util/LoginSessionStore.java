package crawler.common.sharepoint.util;

import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.BearerToken;

import java.util.Map;

/**
 * Holds the authentication cookies or bearer token of a login session.
 */
public class LoginSessionStore {

    public long expiresSystemMillis;
    public String cookies;
    public BearerToken bearerToken;

    /**
     * Shared by all threads and all SharepointHeaderUtil instances. This class never removes
     * entries.
     */
    private static Map<String, LoginSessionStore> SESSION_STORES = Maps.newConcurrentMap();

    /**
     * Returns the session store for the given user and SharePoint URL, creating it if absent.
     *
     * @param username The username that will facilitate authentication for SharePoint.
     * @param sharepointUrl The SharePoint URL.
     * @return The session store.
     */
    public static synchronized LoginSessionStore getLoginSessionStore(String username, String sharepointUrl) {
        // The key joins username and URL with ";;;". Different pairs that join to the same string
        // share one store.
        SESSION_STORES.putIfAbsent(username + ";;;" + sharepointUrl, new LoginSessionStore());
        return SESSION_STORES.get(username + ";;;" + sharepointUrl);
    }

}
