// Stands in for the connector SDK's schema library: the kinds of schema node.
package com.ixsadex.fusion.schema.types;

public enum SchemaTypes {
  Object, String, Number, Integer, Boolean, Array, Map, Ref
}
