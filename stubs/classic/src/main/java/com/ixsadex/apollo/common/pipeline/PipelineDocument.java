// Stands in for the search platform's pipeline document: an id, fields (each name with its values in order),
// metadata (one text per key) and type hints per field.
package com.ixsadex.apollo.common.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PipelineDocument {
  private String id;
  private final Map<String, List<PipelineField>> fields = new LinkedHashMap<>();
  private final Map<String, String> metadata = new LinkedHashMap<>();
  private final Map<String, List<String>> hints = new LinkedHashMap<>();

  /**
   * The name of a field that holds metadata, e.g. ("parser", "title", "s") gives "_lw_parser_title_s".
   */
  public static String metadataKey(String... parts) {
    return "_lw_" + String.join("_", parts);
  }

  public PipelineDocument copyOf() {
    PipelineDocument copy = new PipelineDocument();
    copy.id = id;
    fields.forEach((name, values) -> copy.fields.put(name, new ArrayList<>(values)));
    copy.metadata.putAll(metadata);
    hints.forEach((name, values) -> copy.hints.put(name, new ArrayList<>(values)));
    return copy;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void addField(PipelineField field) {
    fields.computeIfAbsent(field.getName(), name -> new ArrayList<>()).add(field);
  }

  public void addField(String name, Object value) {
    addField(new PipelineField(name, value));
  }

  public void addField(String name, Object value, String annotation, String annotationValue) {
    PipelineField field = new PipelineField(name, value);
    field.getAnnotations().put(annotation, annotationValue);
    addField(field);
  }

  /**
   * Replaces the field's values by this one.
   */
  public void setField(String name, Object value) {
    fields.remove(name);
    addField(name, value);
  }

  public List<PipelineField> getFields(String name) {
    return fields.getOrDefault(name, List.of());
  }

  public Object getFirstFieldValue(String name) {
    List<PipelineField> values = getFields(name);
    return values.isEmpty() ? null : values.get(0).getValue();
  }

  public Set<String> getFieldNames() {
    return new LinkedHashSet<>(fields.keySet());
  }

  public Set<String> getAllFieldNames() {
    return getFieldNames();
  }

  public void addMetadata(String key, String value) {
    metadata.put(key, value);
  }

  public String getMetadata(String key) {
    return metadata.get(key);
  }

  public void setHints(String name, String... hints) {
    this.hints.put(name, new ArrayList<>(List.of(hints)));
  }

  public void addHint(String name, String hint) {
    hints.computeIfAbsent(name, n -> new ArrayList<>()).add(hint);
  }

  @Override
  public String toString() {
    return "PipelineDocument{id=" + id + ", fields=" + fields.keySet() + ", metadata=" + metadata + '}';
  }
}
