/*
 * Returns one shared LoginSession for each username and SharePoint URL pair, creating an empty one
 * on the first request.
 */
package com.ixsadex.connector.plugins.sharepoint.online;

import com.google.common.collect.Maps;

import java.util.Map;

public class DefaultLoginSessionStore implements LoginSessionStore {
    private final Map<String, LoginSession> userCookies = Maps.newConcurrentMap();

    @Override
    public synchronized LoginSession get(final String username, final String sharepointUrl) {
        // Later calls for the same pair return this same mutable instance.
        userCookies.putIfAbsent(username + ";;;" + sharepointUrl, new LoginSession());
        return userCookies.get(username + ";;;" + sharepointUrl);
    }
}
