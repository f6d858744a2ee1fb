// Stands in for the search platform's object schema: a connector type's configuration form as generated from its annotations.
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each property is either a nested ObjectType or a map with its "type" (string, integer, number,
 * boolean, array), "title", "description", typed "default", "hints" and bounds.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ObjectType {

  public String type;
  public String title;
  public String description;
  public final Map<String, Object> properties = new LinkedHashMap<>();
  public final List<String> required = new ArrayList<>();
  public final Map<String, List<String>> groups = new LinkedHashMap<>();

  /**
   * Puts each missing property's default into the values, and fills nested objects that are present.
   */
  @SuppressWarnings("unchecked")
  public void applyDefaults(Map<String, Object> values) {
    properties.forEach((name, property) -> {
      if (property instanceof ObjectType) {
        if (values.get(name) instanceof Map) {
          ((ObjectType) property).applyDefaults((Map<String, Object>) values.get(name));
        }
      } else {
        Object defaultValue = ((Map<String, Object>) property).get("default");
        if (defaultValue != null && !values.containsKey(name)) {
          values.put(name, defaultValue instanceof List ? new ArrayList<>((List<?>) defaultValue) : defaultValue);
        }
      }
    });
  }

  /**
   * The errors of the values against this schema: missing required properties and numbers out of
   * their bounds, with the property's path.
   */
  @SuppressWarnings("unchecked")
  public List<String> validate(Map<String, Object> values, String path) {
    List<String> errors = new ArrayList<>();
    for (String name : required) {
      Object value = values.get(name);
      if (value == null || "".equals(value)) {
        errors.add(path + name + ": required");
      }
    }
    properties.forEach((name, property) -> {
      Object value = values.get(name);
      if (property instanceof ObjectType) {
        if (value instanceof Map) {
          errors.addAll(((ObjectType) property).validate((Map<String, Object>) value, path + name + "."));
        }
      } else if (value != null) {
        Map<String, Object> schema = (Map<String, Object>) property;
        Object minimum = schema.get("minimum");
        Object maximum = schema.get("maximum");
        try {
          double number = Double.parseDouble(value.toString());
          if (minimum != null && number < ((Number) minimum).doubleValue()) {
            errors.add(path + name + ": below the minimum " + minimum);
          }
          if (maximum != null && (Boolean.TRUE.equals(schema.get("exclusiveMaximum"))
              ? number >= ((Number) maximum).doubleValue() : number > ((Number) maximum).doubleValue())) {
            errors.add(path + name + ": above the maximum " + maximum);
          }
        } catch (NumberFormatException e) {
          if ("integer".equals(schema.get("type")) || "number".equals(schema.get("type"))) {
            errors.add(path + name + ": not a number");
          }
        }
      }
    });
    return errors;
  }
}
