// Stands in for the classic connectors host: property definitions shared by the crawler-based (Anda) config classes, taken through SchemaPropertyRef.
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.List;

public class AndaCommonProps {

  @SchemaProperty(name = "properties", title = "Datasource configuration", required = true)
  private Object properties;

  @SchemaProperty(name = "enable_security_trimming", title = "Enable Security Trimming")
  private Object enableSecurityTrimming;

  @SchemaProperty(name = "includeExtensions", title = "Included file extensions")
  private List<String> includeExtensions;

  @SchemaProperty(name = "excludeExtensions", title = "Excluded file extensions")
  private List<String> excludeExtensions;

  @SchemaProperty(name = "includeRegexes", title = "Inclusive regexes")
  private List<String> includeRegexes;

  @SchemaProperty(name = "excludeRegexes", title = "Exclusive regexes")
  private List<String> excludeRegexes;

  @SchemaProperty(name = "rewriteLinkScript", title = "Link rewriting script")
  private String rewriteLinkScript;

  @SchemaProperty(name = "diagnosticMode", title = "Diagnostic mode", defaultValue = "false")
  private Boolean diagnosticMode;

  @SchemaProperty(name = "trackEmbeddedIDs", title = "Track embedded IDs", defaultValue = "true")
  private Boolean trackEmbeddedIDs;
}
