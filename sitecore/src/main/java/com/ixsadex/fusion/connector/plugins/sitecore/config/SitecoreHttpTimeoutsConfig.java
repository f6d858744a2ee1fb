/*
 * Narrows the shared timeouts config to Sitecore bounds and defaults; the provider hands
 * timeouts() to the client builder's with(...).
 */
package com.ixsadex.fusion.connector.plugins.sitecore.config;

import com.ixsadex.fusion.connector.component.httpclient.config.TimeoutsConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface SitecoreHttpTimeoutsConfig extends TimeoutsConfig {
    /**
     * A covariant override, so timeouts() returns this Properties type with its own schema
     * annotations.
     */
    @Override
    @Property
    SitecoreHttpTimeoutsConfig.Properties timeouts();

    @ObjectSchema
            (
                    title = "Http timeout options",
                    description = "A set of options for configuring the http client timeouts."
            )
    interface Properties extends TimeoutsConfig.Properties {
        // Read timeout in milliseconds: the default 300000 is 5 minutes, the maximum 600000 is 10
        // minutes, and 0 is allowed.
        @Property(order = 1)
        @NumberSchema
                (
                        defaultValue = 300000,
                        minimum = 0,
                        maximum = 600000
                )
        int readTimeoutMs();

        // Connect timeout in milliseconds: the default 60000 is 1 minute, within a range of 0 to
        // 300000 (5 minutes).
        @Property(order = 2)
        @NumberSchema
                (
                        defaultValue = 60000,
                        minimum = 0,
                        maximum = 300000
                )
        int connectTimeoutMs();
    }

}
