/*
 * Immutable parameters for certificate-based token requests, built with a Lombok builder; each
 * field is read through a fluent accessor of its bare name, such as clientId().
 */
package com.ixsadex.connector.plugins.sharepoint.online.auth;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder
@Value
@Accessors(fluent = true)
public class CertificateAuthParams
{
    String sharepointWebApplicationUrl;
    String clientId;
    String tenant;
    String azureLoginEndpoint;
    String pkcs12KeystoreBase64String;
    String pkcs12KeystorePassword;
    String proxyHost;
    Integer proxyPort;
}
