/*
 * Immutable holder of web application URL, client, tenant, login endpoint, secret, refresh token
 * or token file and proxy settings; Lombok adds a builder, prefix-free getters, toString, equals
 * and hashCode.
 */
package com.ixsadex.connector.plugins.sharepoint.online.auth;

import java.io.File;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
@ToString
@EqualsAndHashCode
public final class OAuthRefreshTokenParams {

  private final String sharepointWebApplicationUrl;
  private final String clientId;
  private final String tenant;
  private final String azureLoginEndpoint;
  private final String clientSecret;
  private final String refreshToken;
  private final File refreshTokenFile;
  private final String proxyHost;
  private final Integer proxyPort;
}
