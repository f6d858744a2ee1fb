// Stands in for the search platform's parsing settings: whether documents are parsed asynchronously.
package com.ixsadex.apollo.pipeline.parse.config;

public class AsyncParsingConfiguration {
  private final boolean enabled;

  public AsyncParsingConfiguration(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
