// Stands in for the connector SDK: a config's limits on the size of fetched items; -1 turns a limit off.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface SizeLimitConfig extends Model {

  @Property(title = "Item Size Limits")
  Properties sizeLimitProperties();

  @ObjectSchema(title = "Item Size Limits")
  interface Properties extends Model {
    @Property(title = "Minimum size (bytes)", description = "Smaller items are skipped; -1 for no limit.", order = 1)
    @NumberSchema(defaultValue = 0, minimum = -1)
    Long minSizeBytes();

    @Property(title = "Maximum size (bytes)", description = "Larger items are skipped; -1 for no limit.", order = 2)
    @NumberSchema(defaultValue = 10485760, minimum = -1)
    Long maxSizeBytes();
  }
}
