package com.ixsadex.fusion.connector.plugins.sharepoint.online;

public interface LoginSessionStore {

  /**
   * Implementations should retrieve and build a LoginSession for the given userName and siteUrl.
   *
   * @param username  the Sharepoint username
   * @param siteUrl  the Sharepoint url
   * @return returns the login session to fetch details for.
   */
  LoginSession get(String username, String siteUrl);

  /**
   * Persistence data for storing cookie or bearer tokens.
   */
  class LoginSession {
    /**
     * Zero until set, because a new session starts empty.
     */
    private long expiresSystemMillis;
    /**
     * Cookies and bearer token stay null until set, so readers must handle null.
     */
    private String cookies;
    private BearerToken bearerToken;

    public LoginSession() {
    }

    public long getExpiresSystemMillis() {
      return expiresSystemMillis;
    }

    public String getCookies() {
      return cookies;
    }

    public void setExpiresSystemMillis(long expiresSystemMillis) {
      this.expiresSystemMillis = expiresSystemMillis;
    }

    public void setCookies(String cookies) {
      this.cookies = cookies;
    }

    public BearerToken getBearerToken() {
      return bearerToken;
    }

    /**
     * Returns this so a token can be stored and the session used in one expression.
     */
    public LoginSession setBearerToken(BearerToken bearerToken) {
      this.bearerToken = bearerToken;
      return this;
    }
  }

}
