/*
 * Cookie store that always returns an empty list. Added cookies are kept by the superclass but
 * never handed out for requests.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import java.util.Collections;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class IgnoredCookieStore extends BasicCookieStore {
  @Override
  public List<Cookie> getCookies() {
    return Collections.emptyList();
  }
}
