// Stands in for the connector SDK's schema library: a reference to a type described elsewhere.
package com.ixsadex.fusion.schema.types;

/**
 * Stands where a config interface refers to itself, or to a Java type no schema type describes; data
 * under it is not checked.
 */
public class RefType extends AnyType<Object, RefType> {

  private final String ref;

  public RefType(String ref) {
    this.ref = ref;
  }

  public String getRef() {
    return ref;
  }

  @Override
  protected RefType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Ref;
  }
}
