// Stands in for the connector SDK's schema library: the base of every schema type.
package com.ixsadex.fusion.schema.types;

import java.util.List;

/**
 * T is the type of the values the schema describes, S the concrete schema type that the with* setters
 * return through {@code that}.
 */
public abstract class AnyType<T, S extends AnyType<T, S>> {

  protected final S that = getThis();

  private T defaultValue;
  private List<T> allowedValues;

  protected abstract S getThis();

  public abstract SchemaTypes getType();

  public T getDefaultValue() {
    return defaultValue;
  }

  public S withDefaultValue(T defaultValue) {
    this.defaultValue = defaultValue;
    return that;
  }

  public List<T> getAllowedValues() {
    return allowedValues;
  }

  public S withAllowedValues(List<T> allowedValues) {
    this.allowedValues = allowedValues;
    return that;
  }
}
