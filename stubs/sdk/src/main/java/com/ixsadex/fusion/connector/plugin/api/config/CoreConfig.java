// Stands in for the connector SDK: the fetch settings every connector config carries (ConnectorConfig.coreProperties()).
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

@ObjectSchema(title = "Core Properties")
public interface CoreConfig extends Model {

  @Property(title = "Fetch Settings")
  FetchSystemSettings fetchSettings();

  @ObjectSchema(title = "Fetch Settings")
  interface FetchSystemSettings extends Model {
    @Property(title = "Number of fetch threads", description = "Number of items fetched at the same time.")
    @NumberSchema(defaultValue = 5, minimum = 1)
    Integer numFetchThreads();

    @Property(title = "Plugin inactivity timeout", description = "Seconds a fetch call may stay silent before it is given up.")
    @NumberSchema(defaultValue = 600, minimum = 0)
    Long pluginInactivityTimeout();

    @Property(title = "Indexing inactivity timeout", description = "Seconds indexing may stay silent before the job is given up.")
    @NumberSchema(defaultValue = 86400, minimum = 0)
    Long indexingInactivityTimeout();
  }
}
