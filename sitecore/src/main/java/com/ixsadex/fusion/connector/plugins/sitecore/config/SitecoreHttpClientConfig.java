/*
 * Declares the HTTP connection options that SitecoreHttpClientProvider reads through
 * connections(). maxConnections sets the pool's total connection limit, and
 * ignoreSSLValidationExceptions turns off certificate and hostname checks.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface SitecoreHttpClientConfig extends Model {
    /**
     * Reached as properties().connections() because SitecoreConfig.Properties extends this
     * interface.
     */
    @Property
    SitecoreHttpClientConfig.Properties connections();

    @ObjectSchema
            (
                    title = "Http client connection options",
                    description = "A set of options for configuring the http client behavior."
            )
    interface Properties extends Model {
        // A boxed Integer with a minimum of 1 and a default of 10, used as the connection
        // manager's maxTotal. The per-route limit comes from the fetch thread count, so a total
        // below numFetchThreads caps concurrent connections at this value.
        @Property
                (
                        title = "Max connections",
                        description = "The maximum number of connections",
                        required = true,
                        order = 3
                )
        @NumberSchema
                (
                        defaultValue = 10,
                        minimum = 1
                )
        Integer maxConnections();

        // Boxed and without a default, so it may be null, which the provider takes as false.
        @Property
                (
                        title = "Ignore SSL Validation Exceptions",
                        description = "Do not attempt to do an SSL Handshake and do not verify the hostname of SSL certificates. "
                                + "Use this when accessing an https url with a self-signed or enterprise certificate authority that you do not want to put in the Java keystore.",
                        order = 4
                )
        @BooleanSchema
        Boolean ignoreSSLValidationExceptions();
    }
}
