// Stands in for the connector SDK (older form): one named phase of a phase-based fetcher, declared at start.
package com.ixsadex.fusion.connector.plugin.api.message.fetcher;

public class Phase {
  private final String name;
  private final boolean newAndErrorQuery;

  private Phase(String name, boolean newAndErrorQuery) {
    this.name = name;
    this.newAndErrorQuery = newAndErrorQuery;
  }

  public static Builder builder(String name) {
    return new Builder(name);
  }

  public String getName() {
    return name;
  }

  /**
   * Whether the phase fetches the items that are new or failed last time (else every item of the phase).
   */
  public boolean isNewAndErrorQuery() {
    return newAndErrorQuery;
  }

  public static class Builder {
    private final String name;
    private boolean newAndErrorQuery;

    private Builder(String name) {
      this.name = name;
    }

    public Builder withNewAndErrorQuery() {
      newAndErrorQuery = true;
      return this;
    }

    public Phase build() {
      return new Phase(name, newAndErrorQuery);
    }
  }
}
