package com.ixsadex.fusion.connector.plugins.sharepoint.fba;

/**
 * A forms-based auth cookie whose string form is the Cookie header value "name=value".
 */
public class FBACookie extends crawler.common.sharepoint.fba.FBACookie {

  public FBACookie(crawler.common.sharepoint.fba.FBACookie cookie) {
    super(cookie.getCookieName(), cookie.getCookieValue(), cookie.getTimeoutSeconds());
  }

  @Override
  public String toString() {
    return getCookieName() + "=" + getCookieValue();
  }
}
