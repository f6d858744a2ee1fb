// Stands in for the connector SDK's schema library: an object with named properties.
package com.ixsadex.fusion.schema.types;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The model class is the config interface the schema was generated from; models generated against this
 * schema implement it.
 */
public class ObjectType extends AnyType<Object, ObjectType> {

  private final Map<String, AnyType> properties = new LinkedHashMap<>();
  private final Set<String> required = new LinkedHashSet<>();
  private Class<?> modelClass;
  private String name;

  public Map<String, AnyType> getProperties() {
    return properties;
  }

  public Set<String> getRequired() {
    return required;
  }

  public ObjectType withProperty(String key, AnyType schema, boolean isRequired) {
    properties.put(key, schema);
    if (isRequired) {
      required.add(key);
    }
    return this;
  }

  public Class<?> getModelClass() {
    return modelClass;
  }

  public ObjectType withModelClass(Class<?> modelClass) {
    this.modelClass = modelClass;
    return this;
  }

  public String getName() {
    return name;
  }

  public ObjectType withName(String name) {
    this.name = name;
    return this;
  }

  @Override
  protected ObjectType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Object;
  }
}
