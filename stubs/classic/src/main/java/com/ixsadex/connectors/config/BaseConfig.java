// Stands in for the classic connectors host: the base of a connector type's config class, with the properties every data source has.
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

public abstract class BaseConfig {

  @SchemaProperty(name = "id", title = "Datasource ID", required = true)
  private String id;

  @SchemaProperty(name = "category", title = "Category")
  private String category;

  @SchemaProperty(name = "type_description", title = "Type description")
  private String typeDescription;

  /**
   * The data source's connector-specific properties.
   */
  public abstract Object getProperties();
}
