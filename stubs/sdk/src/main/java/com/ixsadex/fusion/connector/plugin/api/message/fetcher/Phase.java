// Stands in for the connector SDK (older form): one named phase of a phase-based fetcher, declared at start.
package com.ixsadex.fusion.connector.plugin.api.message.fetcher;

public class Phase {
  private final String name;

  private Phase(String name) {
    this.name = name;
  }

  public static Builder builder(String name) {
    return new Builder(name);
  }

  public String getName() {
    return name;
  }

  public static class Builder {
    private final String name;

    private Builder(String name) {
      this.name = name;
    }

    /**
     * The phase fetches its new items and those that failed; in the example host, every candidate of a job is new.
     */
    public Builder withNewAndErrorQuery() {
      return this;
    }

    public Phase build() {
      return new Phase(name);
    }
  }
}
