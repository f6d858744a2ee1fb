/*
 * Defines a lookup of a login session for each user and site, holding auth cookies, their expiry
 * time and a bearer token.
 */
package com.ixsadex.connector.plugins.sharepoint.online;

public interface LoginSessionStore {
    LoginSession get(final String username, final String sharepointUrl);

    class LoginSession {
        /**
         * Stays 0 until setExpiresSystemMillis is called.
         */
        private long expiresSystemMillis;
        private String cookies;
        private BearerToken bearerToken;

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
         * Returns this so the token can be set and the session used in one expression.
         */
        public LoginSession setBearerToken(BearerToken bearerToken) {
            this.bearerToken = bearerToken;
            return this;
        }
    }
}
