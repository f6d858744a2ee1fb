/*
 * Describes proxy settings as a schema model, with the proxy URL, username and password grouped
 * under proxyProperties. Each of the three strings declares a minimum length of one.
 */
package com.ixsadex.connector.plugins.sharepoint.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface ProxyConfig extends Model {

    @Property
    Properties proxyProperties();

    @ObjectSchema(
        title = "Proxy options",
        description = "A set of options for configuring the proxy."
    )
    interface Properties extends Model {
        @Property(
            title = "Proxy URL",
            description = "The proxy URL"
        )
        @StringSchema(minLength = 1)
        String url();

        @Property(
            title = "Proxy username",
            description = "Proxy username"
        )
        @StringSchema(
            minLength = 1,
            defaultValue = ""
        )
        String username();

        /**
         * Marked encrypted in the schema, and unlike username it declares no default value.
         */
        @Property(
            title = "Proxy password",
            description = "Proxy password"
        )
        @StringSchema(
            minLength = 1,
            encrypted = true
        )
        String password();
    }
}
