package com.ixsadex.fusion.connector.plugins.sharepoint.online;

import com.google.common.collect.Maps;

import java.util.Map;

public class DefaultLoginSessionStore implements LoginSessionStore {

  /**
   * Keyed by user and URL, so one user has a separate session per site.
   */
  private final Map<String, LoginSession> userCookies;

  public DefaultLoginSessionStore() {
    userCookies = Maps.newConcurrentMap();
  }

  /**
   * For the given user and sharepoint url, returns the stored session, creating an empty one on first use.
   *
   * @param username  the username
   * @param sharepointUrl  the sharepoint url
   * @return returns the session object to fill the details for.
   */
  @Override
  public synchronized LoginSession get(String username, String sharepointUrl) {
    // The key joins both parts with ";;;". putIfAbsent keeps the first session, so every later
    // caller shares and fills that same object.
    userCookies.putIfAbsent(username + ";;;" + sharepointUrl, new LoginSession());
    return userCookies.get(username + ";;;" + sharepointUrl);
  }

}
