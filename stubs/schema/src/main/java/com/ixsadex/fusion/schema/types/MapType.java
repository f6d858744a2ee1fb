// Stands in for the connector SDK's schema library: a map from names to values of one schema.
package com.ixsadex.fusion.schema.types;

import java.util.Map;

/**
 * No annotation limits the number of entries, so both limits are unset.
 */
public class MapType<T> extends AnyType<Map<String, T>, MapType<T>> {

  private final AnyType<T, ?> values;

  public MapType(AnyType<T, ?> values) {
    this.values = values;
  }

  public AnyType<T, ?> getValues() {
    return values;
  }

  public Integer getMinProperties() {
    return null;
  }

  public Integer getMaxProperties() {
    return null;
  }

  @Override
  protected MapType<T> getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Map;
  }
}
