// Stands in for the connector SDK: the job run a fetcher works in.
package com.ixsadex.fusion.connector.plugin.api.job;

public class JobRunInfo {
  private final String id;

  public JobRunInfo(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
