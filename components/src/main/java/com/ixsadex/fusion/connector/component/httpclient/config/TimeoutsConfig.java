package com.ixsadex.fusion.connector.component.httpclient.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

public interface TimeoutsConfig extends Model {
  @Property(title="Timeout Settings")
  Properties timeouts();

  interface Properties extends Model {
    @Property
    @NumberSchema(defaultValue = 1000, minimum = 0, maximum =  60000)
    int readTimeoutMs();

    @Property
    @NumberSchema(defaultValue = 3000, minimum = 0, maximum =  180000)
    int connectTimeoutMs();
  }
}
