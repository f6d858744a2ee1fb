// Stands in for the search platform's pipeline field: one value of a named field, with annotations such as its creator.
package com.ixsadex.apollo.common.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;

public class PipelineField {
  private final String name;
  private final Object value;
  private final Map<String, String> annotations = new LinkedHashMap<>();

  public PipelineField(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }

  public Map<String, String> getAnnotations() {
    return annotations;
  }
}
