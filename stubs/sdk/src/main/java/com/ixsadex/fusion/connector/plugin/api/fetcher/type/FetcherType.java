// Stands in for the connector SDK: the kinds of fetcher, resolved from the interface a fetcher class implements.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlFetcher;

import java.util.Optional;

public enum FetcherType {
  CONTENT, ACCESS_CONTROL, INCREMENTAL;

  /**
   * An access-control fetcher is a content fetcher here too, so it is tested first.
   */
  public static Optional<FetcherType> resolveFetcherType(Class<?> fetcherClass) {
    if (AccessControlFetcher.class.isAssignableFrom(fetcherClass)) {
      return Optional.of(ACCESS_CONTROL);
    }
    return ContentFetcher.class.isAssignableFrom(fetcherClass) ? Optional.of(CONTENT) : Optional.empty();
  }
}
