/*
 * Describes the HTTP client settings as a schema model: connections returns one Properties group
 * holding timeouts, connection-pool limits and the SSL-validation switch. Timeouts are plain ints
 * with defaults written as millisecond arithmetic, while the pool limits are required boxed
 * Integers with explicit form order values 3 and 4.
 */
package com.ixsadex.connector.plugins.sharepoint.config;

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
    interface Properties extends Model {

        /**
         * Default 60 * 1000 = 60000 ms, which is one minute; the minimum of -1 allows a negative
         * value as well as zero.
         */
        @Property
        @NumberSchema(
            defaultValue = 60 * 1000,
            minimum = -1
        )
        int readTimeoutMs();

        /**
         * Default 5 * 60 * 1000 = 300000 ms, which is five minutes, so the connect timeout starts
         * five times longer than the read timeout.
         */
        @Property
        @NumberSchema(
            defaultValue = 5 * 60 * 1000,
            minimum = -1
        )
        int connectTimeoutMs();

        /**
         * Required, shown third in order, with minimum 1 and default 5000 for the whole pool.
         */
        @Property(
            title = "Max connections",
            description = "The maximum number of connections",
            required = true,
            order = 3
        )
        @NumberSchema(
            defaultValue = 5000,
            minimum = 1
        )
        Integer maxConnections();

        /**
         * Required, shown fourth, default 1000, so with both defaults a single route can hold one
         * fifth of the 5000 total connections.
         */
        @Property(
            title = "Max per route",
            description =
                "Defines a connection limit per one HTTP route. In simple cases you can understand this "
                    + "as a per target host limit. Under the hood things are a bit more interesting: HttpClient "
                    + "maintains a couple of HttpRoute objects, which represent a chain of hosts each, like "
                    + "proxy1 -> proxy2 -> targetHost. Connections are pooled on per-route basis. In simple "
                    + "cases, when you're using default route-building mechanism and provide no proxy suport, "
                    + "your routes are likely to include target host only, so per-route connection pool limit "
                    + "effectively becomes per-host limit.",
            required = true,
            order = 4
        )
        @NumberSchema(
            defaultValue = 1000,
            minimum = 1
        )
        Integer maxPerRoute();

        /**
         * Unlike the other settings it declares no default value, and it is a boxed Boolean placed
         * fifth in order.
         */
        @Property(
            title = "Ignore SSL Validation Exceptions",
            description =
                "Do not attempt to do an SSL Handshake and do not verify the hostname of SSL certificates. "
                    + "Use this when accessing an https url with a self-signed or enterprise certificate authority "
                    + "that you do not want to put in the Java keystore.",
            order = 5
        )
        @BooleanSchema
        Boolean ignoreSSLValidationExceptions();
    }
}
