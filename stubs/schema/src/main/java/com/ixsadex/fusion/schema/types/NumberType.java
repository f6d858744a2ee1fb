// Stands in for the connector SDK's schema library: a number or an integer within bounds.
package com.ixsadex.fusion.schema.types;

/**
 * The bounds are never null: unset, they are the widest doubles. No annotation sets an exclusive bound or
 * a multiple.
 */
public class NumberType extends AnyType<Number, NumberType> {

  private final boolean integer;
  private Number minimum = -Double.MAX_VALUE;
  private Number maximum = Double.MAX_VALUE;

  public NumberType(boolean integer) {
    this.integer = integer;
  }

  public boolean isInteger() {
    return integer;
  }

  public Number getMinimum() {
    return minimum;
  }

  public NumberType withMinimum(Number minimum) {
    this.minimum = minimum;
    return this;
  }

  public Number getMaximum() {
    return maximum;
  }

  public NumberType withMaximum(Number maximum) {
    this.maximum = maximum;
    return this;
  }

  public boolean getExclusiveMinimum() {
    return false;
  }

  public boolean getExclusiveMaximum() {
    return false;
  }

  public Number getMultipleOf() {
    return null;
  }

  @Override
  protected NumberType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return integer ? SchemaTypes.Integer : SchemaTypes.Number;
  }
}
