// Stands in for the connector SDK: a config that can turn security trimming on (ConnectorConfig.securityTrimmingIsEnabled()).
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface SecurityTrimmingConfig extends Model {

  @Property(title = "Security Trimming")
  Properties securityTrimmingProperties();

  @ObjectSchema(title = "Security Trimming")
  interface Properties extends Model {
    @Property(title = "Enable security trimming", description = "Fetch access controls and filter results by them.")
    @BooleanSchema(defaultValue = false)
    Boolean enableSecurityTrimming();
  }
}
