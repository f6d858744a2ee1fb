package com.ixsadex.connector.plugins.sharepoint.client.request;

import java.net.URI;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Request against the web content SOAP service of a web application.
 */
@Value
@Builder
@Accessors(fluent = true)
public class DataBaseRequest {

  @NonNull
  private final String webContentSoapUrl;

  @NonNull
  private final String webApplication;

  /**
   * Parsed on every call. URI.create throws IllegalArgumentException when webContentSoapUrl is not
   * a valid URI.
   */
  public URI soapUri() {
    return URI.create(webContentSoapUrl);
  }

}
