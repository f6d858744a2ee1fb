// Stands in for the connector SDK's schema library: one problem found in a config value.
package com.ixsadex.fusion.schema;

import java.util.Objects;

public class ValidationError {

  private final String field;
  private final Object value;
  private final String code;
  private final String message;

  public ValidationError(String field, Object value, String code) {
    this(field, value, code, null);
  }

  public ValidationError(String field, Object value, String code, String message) {
    this.field = field;
    this.value = value;
    this.code = code;
    this.message = message;
  }

  public String getField() {
    return field;
  }

  public Object getValue() {
    return value;
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ValidationError e && Objects.equals(field, e.field) && Objects.equals(value, e.value)
        && Objects.equals(code, e.code) && Objects.equals(message, e.message);
  }

  @Override
  public int hashCode() {
    return Objects.hash(field, value, code, message);
  }

  @Override
  public String toString() {
    return field + ": " + code + (message == null ? "" : " (" + message + ")") + " [" + value + "]";
  }
}
