// Stands in for the connector SDK's schema library: a boolean.
package com.ixsadex.fusion.schema.types;

public class BooleanType extends AnyType<Boolean, BooleanType> {

  @Override
  protected BooleanType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Boolean;
  }
}
