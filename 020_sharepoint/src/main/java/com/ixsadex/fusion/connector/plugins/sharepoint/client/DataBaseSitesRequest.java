/*
 * Immutable, builder-made parameters for a content-database site query. Lombok rejects null
 * fields, and soapUri parses the SOAP URL on each call.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import java.net.URI;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder
@Value
@Accessors(fluent = true)
public class DataBaseSitesRequest {
  @NonNull String webContentSoapUrl;
  @NonNull String webApplication;
  @NonNull String contentDatabaseId;

  public URI soapUri() {
    return URI.create(webContentSoapUrl);
  }
}
