// Stands in for the classic connectors host: the properties every crawler-based (Anda) data source has.
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.List;

public class AndaBaseProps {

  @SchemaProperty(name = "startLinks", title = "Start Links", description = "The links the crawl starts from.")
  private List<String> startLinks;
}
