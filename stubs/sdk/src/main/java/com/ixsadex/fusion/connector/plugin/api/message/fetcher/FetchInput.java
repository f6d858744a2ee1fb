// Stands in for the connector SDK (older form): the item a phase-based fetcher fetches or validates.
package com.ixsadex.fusion.connector.plugin.api.message.fetcher;

import java.util.HashMap;
import java.util.Map;

public class FetchInput {
  private final String id;
  private final String parentId;
  private final String targetPhase;
  private final Map<String, Object> fields;
  private final Map<String, Object> metadata;

  private FetchInput(Builder b) {
    id = b.id;
    parentId = b.parentId;
    targetPhase = b.targetPhase;
    fields = b.fields;
    metadata = b.metadata;
  }

  public static Builder builder() {
    return new Builder();
  }

  public boolean hasId() {
    return id != null;
  }

  public String getId() {
    return id;
  }

  /**
   * The phase the item was emitted for.
   */
  public String getTargetPhase() {
    return targetPhase;
  }

  public Map<String, Object> getFields() {
    return fields;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }

  @Override
  public String toString() {
    return "FetchInput{id=" + id + ", parentId=" + parentId + ", targetPhase=" + targetPhase + ", fields=" + fields + ", metadata=" + metadata + "}";
  }

  public static class Builder {
    private String id;
    private String parentId;
    private String targetPhase;
    private Map<String, Object> fields = new HashMap<>();
    private Map<String, Object> metadata = new HashMap<>();

    public Builder withId(String id) {
      this.id = id;
      return this;
    }

    public Builder withParentId(String parentId) {
      this.parentId = parentId;
      return this;
    }

    public Builder withTargetPhase(String targetPhase) {
      this.targetPhase = targetPhase;
      return this;
    }

    public Builder withFields(Map<String, ?> fields) {
      this.fields = new HashMap<>(fields);
      return this;
    }

    public Builder withMetadata(Map<String, ?> metadata) {
      this.metadata = new HashMap<>(metadata);
      return this;
    }

    public FetchInput build() {
      return new FetchInput(this);
    }
  }
}
