// Stands in for the connector SDK: the security-trimming mixin that plugin configs extend and narrow.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface SecurityTrimmingProperties extends SecurityTrimmingConfig {

  @Override
  @Property(title = "Security Trimming")
  Properties securityTrimmingProperties();

  @ObjectSchema(title = "Security Trimming")
  interface Properties extends SecurityTrimmingConfig.Properties {
  }
}
