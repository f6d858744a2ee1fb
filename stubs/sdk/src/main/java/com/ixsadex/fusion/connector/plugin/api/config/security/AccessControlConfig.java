// Stands in for the connector SDK: where a config's access-control items are kept.
package com.ixsadex.fusion.connector.plugin.api.config.security;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface AccessControlConfig extends Model {

  @Property(title = "Security")
  Properties security();

  @ObjectSchema(title = "Security")
  interface Properties extends Model {
    @Property(title = "Access control collection", description = "Collection that holds the access-control items.")
    @StringSchema(minLength = 1)
    String collectionId();
  }
}
