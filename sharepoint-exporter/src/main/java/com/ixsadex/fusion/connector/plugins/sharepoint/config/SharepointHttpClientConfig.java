/*
 * Declares the HTTP client option group: read and connect timeouts in milliseconds, pool limits
 * and an SSL-validation switch. Each accessor's annotations set its default and minimum.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface SharepointHttpClientConfig extends Model {

  @Property
  Properties connections();

  @ObjectSchema(title = "Http client options", description = "A set of options for configuring the http client.")
  interface Properties extends Model {

    /**
     * Defaults to 60_000 ms, which is 60 seconds. The minimum of -1 lets negative values through
     * the schema.
     */
    @Property
    @NumberSchema(defaultValue = 60_000, minimum = -1)
    int readTimeoutMs();

    /**
     * 1000 * 60 * 5 = 300_000 ms, which is a five-minute default for opening a connection.
     */
    @Property
    @NumberSchema(defaultValue = 1000 * 60 * 5, minimum = -1)
    int connectTimeoutMs();

    /**
     * The total pool limit of 5000 is five times the per-route default of 1000. One route can
     * therefore take only a fifth of the pool under the defaults.
     */
    @NumberSchema(defaultValue = 5_000, minimum = 1)
    @Property(title = "Max connections", description = "The maximum number of connections", required = true, order = 3)
    Integer maxConnections();

    @NumberSchema(defaultValue = 1_000, minimum = 1)
    @Property(
        title = "Max per route",
            description =
                "Defines a connection limit per one HTTP route. " +
                    "In simple cases you can understand this as a per target host limit. " +
                    "Under the hood things are a bit more interesting: " +
                    "HttpClient maintains a couple of HttpRoute objects, which represent a chain of hosts each, " +
                    "like proxy1 -> proxy2 -> targetHost. Connections are pooled on per-route basis. " +
                    "In simple cases, when you're using default route-building mechanism and provide no proxy suport, " +
                    "your routes are likely to include target host only, so per-route connection pool limit effectively " +
                    "becomes per-host limit.",
            required = true,
            order = 4
    )
    Integer maxPerRoute();

    /**
     * Declared as a boxed Boolean with no default in the schema, unlike the other boolean options.
     */
    @BooleanSchema
    @Property(title = "Ignore SSL Validation Exceptions", description = "Do not attempt to do an SSL Handshake and do not" + " verify the hostname of SSL certificates. Use this when accessing an https url with a self-signed or enterprise" + " certificate authority that you do not want to put in the Java keystore.", order = 5)
    Boolean ignoreSSLValidationExceptions();
  }
}
