/*
 * Hands out one LoginSession per username and SharePoint URL pair, creating an empty session on
 * first lookup and returning that same instance on later lookups.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.online;

import com.google.common.collect.Maps;

import java.util.Map;

public class DefaultLoginSessionStore implements LoginSessionStore {
  private Map<String, LoginSession> userCookies;

  public DefaultLoginSessionStore() {
    userCookies = Maps.newConcurrentMap();
  }

  @Override
  public synchronized LoginSessionStore.LoginSession get(String username, String sharepointUrl) {
    // The key joins both parts with ";;;", and putIfAbsent keeps any session already stored under
    // it.
    userCookies.putIfAbsent(username + ";;;" + sharepointUrl, new LoginSessionStore.LoginSession());
    return userCookies.get(username + ";;;" + sharepointUrl);
  }
}
