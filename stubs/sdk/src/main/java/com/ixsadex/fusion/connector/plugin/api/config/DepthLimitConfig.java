// Stands in for the connector SDK: a config's limit on how deep below a start item the fetch goes; -1 for no limit.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface DepthLimitConfig extends Model {

  @Property(title = "Depth Limit")
  Properties depthLimitConfig();

  @ObjectSchema(title = "Depth Limit")
  interface Properties extends Model {
    @Property(title = "Maximum depth", description = "Levels below a start item that are fetched; -1 for no limit.")
    @NumberSchema(defaultValue = -1, minimum = -1)
    Integer maxDepth();
  }
}
