// Stands in for the search platform's schema generator: reads a config class's schema annotations into an ObjectType.
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SchemaGenerator {

  private SchemaGenerator() {
  }

  /**
   * The schema of the class: one property per field annotated with SchemaProperty (or referring to
   * one with SchemaPropertyRef), superclass fields first; nested classes become nested objects.
   */
  @SuppressWarnings("unchecked")
  public static ObjectType processObject(Class<?> clazz) {
    ObjectType object = new ObjectType();
    Schema schema = clazz.getAnnotation(Schema.class);
    if (schema != null) {
      object.type = schema.type();
      object.title = schema.title();
      object.description = schema.description();
    }
    Deque<Class<?>> hierarchy = new ArrayDeque<>();
    for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
      hierarchy.push(c);
    }
    for (Class<?> c : hierarchy) {
      for (Field field : c.getDeclaredFields()) {
        SchemaPropertyRef ref = field.getAnnotation(SchemaPropertyRef.class);
        Field source = ref == null ? field : declaredField(ref.clazz(), field.getName());
        SchemaProperty property = source.getAnnotation(SchemaProperty.class);
        if (Modifier.isStatic(field.getModifiers()) || property == null) {
          continue;
        }
        String name = property.name().isEmpty() ? field.getName() : property.name();
        object.properties.put(name, property(field, source, property));
        if (property.required()) {
          object.required.add(name);
        }
      }
    }
    SchemaPropertyGroups groups = clazz.getAnnotation(SchemaPropertyGroups.class);
    if (groups != null) {
      for (SchemaPropertyGroup group : groups.value()) {
        object.groups.put(group.label(), Arrays.asList(group.properties()));
      }
    }
    SchemaPropertyOverrides overrides = clazz.getAnnotation(SchemaPropertyOverrides.class);
    for (SchemaPropertyOverride override : overrides == null ? new SchemaPropertyOverride[0] : overrides.values()) {
      Object property = object.properties.get(override.field());
      if (property instanceof Map) {
        Map<String, Object> leaf = (Map<String, Object>) property;
        if (!override.defaultValue().isEmpty()) {
          leaf.put("default", parse((String) leaf.get("type"), override.defaultValue()));
        }
        if (!override.description().isEmpty()) {
          leaf.put("description", override.description());
        }
      } else if (property instanceof ObjectType && !override.description().isEmpty()) {
        ((ObjectType) property).description = override.description();
      }
      if (property != null && override.required() && !object.required.contains(override.field())) {
        object.required.add(override.field());
      }
    }
    return object;
  }

  private static Object property(Field field, Field source, SchemaProperty property) {
    Class<?> type = field.getType();
    String kind = type == String.class ? "string"
        : type == boolean.class || type == Boolean.class ? "boolean"
        : type == int.class || type == Integer.class || type == long.class || type == Long.class ? "integer"
        : type == double.class || type == Double.class || type == float.class || type == Float.class ? "number"
        : Collection.class.isAssignableFrom(type) || type.isArray() ? "array" : null;
    if (kind == null) {
      ObjectType object = processObject(type);
      object.title = property.title();
      object.description = property.description();
      return object;
    }
    Map<String, Object> leaf = new LinkedHashMap<>();
    leaf.put("type", kind);
    leaf.put("title", property.title());
    leaf.put("description", property.description());
    ArrayProperty array = annotation(field, source, ArrayProperty.class);
    String defaultValue = array != null && !array.defaultValue().isEmpty() ? array.defaultValue() : property.defaultValue();
    if (!defaultValue.isEmpty()) {
      leaf.put("default", parse(kind, defaultValue));
    }
    if (property.hints().length > 0) {
      leaf.put("hints", Arrays.asList(property.hints()));
    }
    IntegerProperty integer = annotation(field, source, IntegerProperty.class);
    if (integer != null) {
      bounds(leaf, integer.minimum() == Long.MIN_VALUE ? null : integer.minimum(),
          integer.maximum() == Long.MAX_VALUE ? null : integer.maximum());
      leaf.put("exclusiveMaximum", integer.exclusiveMaximum());
    }
    NumberProperty number = annotation(field, source, NumberProperty.class);
    if (number != null) {
      bounds(leaf, number.minimum() == -Double.MAX_VALUE ? null : number.minimum(),
          number.maximum() == Double.MAX_VALUE ? null : number.maximum());
    }
    return leaf;
  }

  private static void bounds(Map<String, Object> leaf, Number minimum, Number maximum) {
    if (minimum != null) {
      leaf.put("minimum", minimum);
    }
    if (maximum != null) {
      leaf.put("maximum", maximum);
    }
  }

  private static <A extends Annotation> A annotation(Field field, Field source, Class<A> annotationClass) {
    A annotation = field.getAnnotation(annotationClass);
    return annotation != null ? annotation : source.getAnnotation(annotationClass);
  }

  /**
   * A default written as text, as a value of the property's type: integers fitting an int become
   * Integer, others Long; numbers Double; arrays are JSON.
   */
  static Object parse(String kind, String text) {
    switch (kind == null ? "string" : kind) {
      case "boolean":
        return Boolean.parseBoolean(text);
      case "integer":
        long value = Long.parseLong(text);
        return value == (int) value ? (Object) (int) value : (Object) value;
      case "number":
        return Double.parseDouble(text);
      case "array":
        try {
          return new ObjectMapper().readValue(text, List.class);
        } catch (IOException e) {
          throw new IllegalArgumentException("Not a JSON array: " + text, e);
        }
      default:
        return text;
    }
  }

  private static Field declaredField(Class<?> clazz, String name) {
    try {
      return clazz.getDeclaredField(name);
    } catch (NoSuchFieldException e) {
      throw new IllegalArgumentException(clazz.getName() + " has no property " + name, e);
    }
  }
}
