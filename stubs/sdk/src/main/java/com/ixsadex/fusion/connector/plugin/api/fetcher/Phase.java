// Stands in for the connector SDK: a named fetcher of a plugin and its type.
package com.ixsadex.fusion.connector.plugin.api.fetcher;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.FetcherType;

public class Phase {
  private final FetcherType fetcherType;
  private final String name;

  public Phase(FetcherType fetcherType, String name) {
    this.fetcherType = fetcherType;
    this.name = name;
  }

  public FetcherType getFetcherType() {
    return fetcherType;
  }

  public String getName() {
    return name;
  }
}
