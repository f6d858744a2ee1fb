/*
 * Immutable, builder-built parameters for client-secret token requests, read through Lombok fluent
 * accessors such as clientSecret().
 */
package com.ixsadex.connector.plugins.sharepoint.online.auth;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder
@Value
@Accessors(fluent = true)
public class ClientSecretParams
{
    String sharepointWebApplicationUrl;
    String clientId;
    String clientSecret;
    String proxyHost;
    Integer proxyPort;
}
