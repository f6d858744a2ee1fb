// Stands in for the connector SDK: the query filter that limits search results to what a user may see.
package com.ixsadex.fusion.connector.plugin.api.security;

public class SecurityFilter {
  private final String filter;

  public SecurityFilter(String filter) {
    this.filter = filter;
  }

  public String getFilter() {
    return filter;
  }
}
