// Stands in for the connector SDK: the item a fetch call works on; the seed of a crawl has no id.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import java.util.Map;

public class FetchInput {
  private final String id;
  private final Map<String, Object> metadata;
  private final Map<String, Object> fields;

  public FetchInput(String id, Map<String, Object> metadata, Map<String, Object> fields) {
    this.id = id;
    this.metadata = metadata;
    this.fields = fields;
  }

  public String getId() {
    return id;
  }

  public boolean hasId() {
    return id != null;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }

  public Map<String, Object> getFields() {
    return fields;
  }

  @Override
  public String toString() {
    return "FetchInput{id=" + id + ", metadata=" + metadata + ", fields=" + fields + "}";
  }
}
