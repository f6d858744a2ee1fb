/*
 * Pairs an access token with the absolute instant it expires, and decides whether it is still
 * usable by comparing that instant with the current clock.
 */
package com.ixsadex.connector.plugins.sharepoint.online;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * An access token for SharePoint Online and when it expires.
 */
public class BearerToken {
    private final Instant expiresOn;
    private final String token;

    public BearerToken(Instant expiresOn, String token) {
        this.expiresOn = expiresOn;
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public OffsetDateTime getExpiresOnUtc() {
        return expiresOn.atOffset(ZoneOffset.UTC);
    }

    /**
     * The token counts as expired once now reaches expiresOn, with no margin. A null token is
     * never valid.
     */
    public boolean isTokenValid() {
        return token != null && Instant.now().isBefore(expiresOn);
    }
}
