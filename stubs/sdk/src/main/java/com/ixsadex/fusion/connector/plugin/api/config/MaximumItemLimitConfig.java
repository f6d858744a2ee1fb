// Stands in for the connector SDK: a config's limit on the number of items fetched; -1 for no limit.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface MaximumItemLimitConfig extends Model {

  @Property(title = "Item Count Limit")
  Properties maximumItemLimitConfig();

  @ObjectSchema(title = "Item Count Limit")
  interface Properties extends Model {
    @Property(title = "Maximum items", description = "-1 for no limit.")
    @NumberSchema(defaultValue = -1, minimum = -1)
    Integer maxItems();
  }
}
