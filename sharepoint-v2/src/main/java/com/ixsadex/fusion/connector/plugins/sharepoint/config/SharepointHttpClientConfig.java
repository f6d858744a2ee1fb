/*
 * Defines the HTTP client section of the settings. Properties extends the shared timeout config,
 * overrides both timeouts to give SharePoint-specific defaults and bounds, and adds connection
 * pool sizing and an SSL validation switch.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.config;

import com.ixsadex.fusion.connector.component.httpclient.config.TimeoutsConfig;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface SharepointHttpClientConfig extends Model {

  @Property
  Properties connections();

  @ObjectSchema(
      title = "Http client options",
      description = "A set of options for configuring the http client."
  )
  interface Properties extends TimeoutsConfig.Properties {

    /**
     * Defaults to 300000 ms (5 minutes) and accepts 0 to 600000 ms (10 minutes).
     */
    @Override
    @Property(
        order = 1)
    @NumberSchema(
        defaultValue = 300000,
        minimum = 0,
        maximum = 600000)
    int readTimeoutMs();

    /**
     * Defaults to 60000 ms (1 minute) and accepts 0 to 300000 ms (5 minutes).
     */
    @Override
    @Property(order = 2)
    @NumberSchema(
        defaultValue = 60000,
        minimum = 0,
        maximum = 300000)
    int connectTimeoutMs();

    /**
     * Total pool size across all routes. At the defaults, 1000 total and 200 per route let five
     * hosts each reach their full per-route limit at once.
     */
    @Property(
        title = "Max connections",
        description = "The maximum number of connections",
        required = true,
        order = 3)
    @NumberSchema(defaultValue = 1000, minimum = 1)
    Integer maxConnections();

    @Property(
        title = "Max per route",
        description = "Defines a connection limit per one HTTP route. In simple cases you can understand this as a" +
            " per target host limit. Under the hood things are a bit more interesting: HttpClient maintains a couple" +
            " of HttpRoute objects, which represent a chain of hosts each, like proxy1 -> proxy2 -> targetHost. " +
            "Connections are pooled on per-route basis. In simple cases, when you're using default route-building " +
            "mechanism and provide no proxy suport, your routes are likely to include target host only, so per-route" +
            " connection pool limit effectively becomes per-host limit.",
        required = true,
        order = 4)
    @NumberSchema(defaultValue = 200, minimum = 1)
    Integer maxPerRoute();

    /**
     * Boxed Boolean with no default given in BooleanSchema, so the value can be unset and readers
     * must allow for null.
     */
    @Property(
        title = "Ignore SSL Validation Exceptions",
        description = "Do not attempt to do an SSL Handshake and do not verify the hostname of SSL certificates. " +
            "Use this when accessing an https url with a self-signed or enterprise certificate authority that you do " +
            "not want to put in the Java keystore.",
        order = 5)
    @BooleanSchema
    Boolean ignoreSSLValidationExceptions();
  }
}
