// Stands in for the connector SDK (older form): the MIME types a plugin fetches or skips.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface MimeTypeProperties extends ConnectorPluginProperties {

  @StringSchema
  @Property(title = "Mime type includes", description = "A comma-separated list of the MIME types to fetch; empty for all.")
  String getIncludedMimeTypes();

  @StringSchema
  @Property(title = "Mime type excludes", description = "A comma-separated list of the MIME types to skip.")
  String getExcludedMimeTypes();
}
