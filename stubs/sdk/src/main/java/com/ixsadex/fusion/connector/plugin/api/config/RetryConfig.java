// Stands in for the connector SDK: a config's retry settings for calls to the source.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

public interface RetryConfig extends Model {

  @Property(title = "Retry Options")
  Properties fetchRetryProperties();

  @ObjectSchema(title = "Retry Options")
  interface Properties extends Model {
    @Property(title = "Maximum retries", order = 1)
    @NumberSchema(defaultValue = 3, minimum = 0)
    Integer maxRetries();

    @Property(title = "Maximum time (ms)", description = "Time after which no retry is made.", order = 2)
    @NumberSchema(defaultValue = 300000, minimum = 0)
    Long maxTimeLimitMs();

    @Property(title = "Delay (ms)", description = "Delay before the first retry.", order = 3)
    @NumberSchema(defaultValue = 1000, minimum = 0)
    Long delayMs();

    @Property(title = "Maximum delay (ms)", order = 4)
    @NumberSchema(defaultValue = 60000, minimum = 0)
    Long maxDelayTimeMs();

    @Property(title = "Delay factor", description = "Each delay is the one before times this factor.", order = 5)
    @NumberSchema(defaultValue = 2, minimum = 1)
    Double delayFactor();

    @Property(title = "Error exclusions", description = "Regexes of error messages that are not retried.", order = 6)
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    List<String> errorExclusions();
  }
}
