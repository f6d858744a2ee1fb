// Stands in for the connector SDK (older form): the size limits of the items a plugin fetches.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.SchemaAnnotations.IntegerSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface LimitProperties extends ConnectorPluginProperties {

  @IntegerSchema(defaultValue = -1, minimum = -1)
  @Property(title = "Maximum file size (bytes)", description = "Larger files are skipped; -1 for no limit.")
  Integer getMaxSizeBytes();

  @IntegerSchema(defaultValue = 0, minimum = 0)
  @Property(title = "Minimum file size (bytes)", description = "Smaller files are skipped; 0 for no limit.")
  Integer getMinSizeBytes();
}
