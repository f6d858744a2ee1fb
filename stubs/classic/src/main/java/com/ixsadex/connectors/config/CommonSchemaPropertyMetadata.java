// Stands in for the classic connectors host: property definitions shared by all config classes, taken through SchemaPropertyRef.
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

public class CommonSchemaPropertyMetadata {

  @SchemaProperty(name = "parserId", title = "Parser", description = "The parser that turns fetched content into documents.")
  private String parserId;

  @SchemaProperty(name = "properties", title = "Datasource configuration", required = true)
  private Object properties;
}
