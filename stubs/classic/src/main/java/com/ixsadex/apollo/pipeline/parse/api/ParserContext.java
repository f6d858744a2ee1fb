// Stands in for the search platform's parser API: the resource being parsed (name, content type, record number)
// and the values collected for it, by key; internal keys are the host's own settings, not parsed values.
package com.ixsadex.apollo.pipeline.parse.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

public class ParserContext {

  /**
   * The type suffix of the fields whose values are not text.
   */
  public static final Map<String, String> PRIMARY_PARSER_FIELDS = Map.of("Content-Length", "l");

  private final String absoluteResourceName;
  private final String contentType;
  private final Map<String, List<Object>> values = new LinkedHashMap<>();
  private final Set<String> internalKeys = new HashSet<>();
  private int recordNumber;

  public ParserContext(String absoluteResourceName, String contentType) {
    this.absoluteResourceName = absoluteResourceName;
    this.contentType = contentType;
  }

  public String getAbsoluteResourceName() {
    return absoluteResourceName;
  }

  /**
   * The last part of the absolute name's path.
   */
  public String getResourceName() {
    return absoluteResourceName.substring(absoluteResourceName.lastIndexOf('/') + 1);
  }

  public Optional<String> getContentType() {
    return Optional.ofNullable(contentType);
  }

  public void add(String key, Object value) {
    values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  public void addInternal(String key, Object value) {
    internalKeys.add(key);
    add(key, value);
  }

  /**
   * The key's values (a list), or null.
   */
  public Object get(String key) {
    return values.get(key);
  }

  public Object getLast(String key) {
    List<Object> list = values.get(key);
    return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
  }

  public void forEachNonInternal(BiConsumer<String, List<Object>> action) {
    values.forEach((key, list) -> {
      if (!internalKeys.contains(key)) {
        action.accept(key, list);
      }
    });
  }

  public void incrementRecordNumber() {
    recordNumber++;
  }
}
