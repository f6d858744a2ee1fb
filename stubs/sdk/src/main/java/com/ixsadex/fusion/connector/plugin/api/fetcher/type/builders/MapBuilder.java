// Stands in for the connector SDK: writes the fields or metadata of an item being built.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
  private final Map<String, Object> map;

  public MapBuilder(Map<String, Object> map) {
    this.map = map;
  }

  public static MapBuilder newBuilder() {
    return new MapBuilder(new LinkedHashMap<>());
  }

  public MapBuilder merge(Map<String, ?> values) {
    map.putAll(values);
    return this;
  }

  public MapBuilder setString(String key, String value) {
    map.put(key, value);
    return this;
  }

  public MapBuilder setInteger(String key, Integer value) {
    map.put(key, value);
    return this;
  }

  public MapBuilder setLong(String key, Long value) {
    map.put(key, value);
    return this;
  }
}
