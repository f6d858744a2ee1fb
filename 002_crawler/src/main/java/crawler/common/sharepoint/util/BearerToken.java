package crawler.common.sharepoint.util;

import java.time.ZonedDateTime;

/**
 * An Azure AD access token for SharePoint Online app authentication, with the time it expires.
 */
public class BearerToken {

    private final String token;
    private final ZonedDateTime expiresOnUtc;

    public BearerToken(String token, ZonedDateTime expiresOnUtc) {
        this.token = token;
        this.expiresOnUtc = expiresOnUtc;
    }

    public String getToken() {
        return token;
    }

    public ZonedDateTime getExpiresOnUtc() {
        return expiresOnUtc;
    }

    /**
     * A token is valid until a minute before it expires, so a request sent with it does not reach
     * SharePoint expired.
     */
    public boolean isTokenValid() {
        return token != null && !token.isEmpty() && ZonedDateTime.now(expiresOnUtc.getZone()).plusMinutes(1).isBefore(expiresOnUtc);
    }
}
