// Stands in for the connector SDK (older form): the retry settings of a plugin that retries with RetryHelper.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.IntegerSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

import java.util.List;

public interface ExponentialRetryProperties extends ConnectorPluginProperties {

  @IntegerSchema(defaultValue = 100, minimum = 1)
  @Property(title = "Retry multiplier (ms)", description = "The wait before the n-th retry is this times 2^n, in milliseconds.")
  Integer getRetryMultiplier();

  @IntegerSchema(defaultValue = 10000, minimum = 0)
  @Property(title = "Retry maximum sleep (ms)", description = "The longest wait between two attempts.")
  Integer getRetryMaxSleepTimeMs();

  @IntegerSchema(defaultValue = 60000, minimum = 0)
  @Property(title = "Retry stop after (ms)", description = "No attempt starts this long after the first one.")
  Integer getRetryStopAfterTimeMs();

  @IntegerSchema(defaultValue = 3, minimum = 1)
  @Property(title = "Retry maximum attempts", description = "The most attempts of one call, the first included.")
  Integer getRetryMaxAttempts();

  @ArraySchema
  @Property(title = "Retry ignore exception regexes", description = "A failure whose message matches one of these is not retried.")
  List<String> getRetryIgnoreExceptionRegexList();
}
