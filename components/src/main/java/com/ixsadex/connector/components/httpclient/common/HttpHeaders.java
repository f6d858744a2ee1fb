/*
 * Holds HTTP headers as a name-to-values map, so one name can carry several values; instances come
 * only from the nested Builder, because the constructor is private.
 */
package com.ixsadex.connector.components.httpclient.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@lombok.Builder(builderClassName = "Builder")
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class HttpHeaders {

  private final Map<String, List<String>> values;

  /**
   * Copies the map, so callers can add or remove names without changing this object, but the value
   * lists inside are still shared.
   */
  public Map<String, List<String>> values() {
    return new HashMap<>(values);
  }

  public String toString() {
    return "HttpHeaders{" +
        "values=" + values +
        '}';
  }

  public static class Builder {

    private Map<String, List<String>> values = new HashMap<>();

    public Builder header(String name, String value) {
      // Appends rather than replaces, e.g. header("Accept","a") then header("Accept","b") gives
      // Accept=[a, b]; names are case-sensitive keys.
      final List<String> list = values.computeIfAbsent(name, s -> new ArrayList<>());
      list.add(value);
      return this;
    }

    public Builder headers(Map<String, List<String>> extraHeaders) {
      // Replaces any list already collected for a name, e.g. Accept=[a] then headers({Accept=[b]})
      // leaves Accept=[b].
      values.putAll(extraHeaders);
      return this;
    }
  }
}
