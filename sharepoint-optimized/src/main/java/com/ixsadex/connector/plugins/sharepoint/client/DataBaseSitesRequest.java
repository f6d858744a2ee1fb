/*
 * Immutable, builder-created request naming a web application, its SOAP endpoint and one content
 * database; null values for any field are rejected.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import java.net.URI;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class DataBaseSitesRequest {

  @NonNull
  String webContentSoapUrl;

  @NonNull
  String webApplication;

  @NonNull
  String contentDatabaseId;

  /**
   * URI.create throws IllegalArgumentException if the stored URL is malformed.
   */
  public URI soapUri() {
    return URI.create(webContentSoapUrl);
  }
}
