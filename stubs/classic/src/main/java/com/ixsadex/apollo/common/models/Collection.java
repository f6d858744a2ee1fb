// Stands in for the search platform's collection model.
package com.ixsadex.apollo.common.models;

import java.util.Date;

public class Collection {

  private final String id;
  private final Date createdAt;
  private final String configName;
  private final Integer numShards;
  private final Integer replicationFactor;
  private final String searchClusterId;

  /**
   * A collection; null config name, shard count, replication factor or search cluster take the
   * cluster's defaults.
   */
  public Collection(String id, Date createdAt, String configName, Integer numShards, Integer replicationFactor,
                    String searchClusterId) {
    this.id = id;
    this.createdAt = createdAt;
    this.configName = configName;
    this.numShards = numShards;
    this.replicationFactor = replicationFactor;
    this.searchClusterId = searchClusterId;
  }

  public String getId() {
    return id;
  }

  public String getConfigName() {
    return configName;
  }

  public Integer getNumShards() {
    return numShards;
  }

  public Integer getReplicationFactor() {
    return replicationFactor;
  }
}
