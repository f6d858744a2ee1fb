/*
 * Pairs an access token with its expiry instant; isTokenValid checks both on each call against the
 * current clock, and getExpiresOnUtc gives the same instant at UTC offset.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.online;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * An access token for SharePoint Online and when it expires.
 */
public class BearerToken {
  private final String token;
  private final Instant expiresOn;

  public BearerToken(String token, Instant expiresOn) {
    this.token = token;
    this.expiresOn = expiresOn;
  }

  public String getToken() {
    return token;
  }

  public OffsetDateTime getExpiresOnUtc() {
    return expiresOn.atOffset(ZoneOffset.UTC);
  }

  public boolean isTokenValid() {
    // isBefore is strict, so the token counts as invalid from its exact expiry instant onward.
    return token != null && Instant.now().isBefore(expiresOn);
  }
}
