/*
 * Declares the connector's configuration schema as annotated interfaces. The root holds a parser
 * id and a Properties object that combines retry, HTTP client, timeout, proxy, size, extension,
 * regex, depth, MIME type and database settings with the Sitecore server, credentials, item paths
 * and metadata switch. The annotations supply the schema's titles, order, defaults and required
 * flags. Code reads values through the accessors, as SitecoreFetcher does with itemPaths() and
 * databaseProperties() and SitecoreHttpClientProvider does with connections(), timeouts() and
 * proxyProperties().
 */
package com.ixsadex.fusion.connector.plugins.sitecore.config;

import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.MimeTypeConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.ProxyConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

@RootSchema(
        description = "Connector for Sitecore",
        title = "Sitecore (v2)",
        category = "File System"
)
public interface SitecoreConfig extends ConnectorConfig<SitecoreConfig.Properties> {
    /**
     * Overridden to narrow the inherited generic properties() to this Properties type and to mark
     * it required.
     */
    @Override
    @Property(required = true)
    Properties properties();

    /**
     * The required parser id sits at the root beside properties() rather than inside it.
     */
    @Property(required = true)
    String parserId();

    /**
     * Extending the shared config interfaces puts connections(), timeouts(), proxyProperties() and
     * databaseProperties() all under properties().
     */
    interface Properties extends ConnectorPluginProperties,
            RetryConfig,
            SitecoreHttpClientConfig,
            SitecoreHttpTimeoutsConfig,
            ProxyConfig,
            SizeLimitConfig,
            ExtensionConfig,
            RegexConfig,
            DepthLimitConfig,
            MimeTypeConfig,
            SitecoreDatabaseConfig {

        @Property
            (
                title = "Sitecore server URL",
                description = "Sitecore server root URL (https://<server>)",
                required = true,
                order = 1
            )
        String sitecoreServerURL();

        @Property
            (
                title = "Sitecore username",
                description = "An administrator Sitecore username",
                required = true,
                order = 2
            )
        String sitecoreUsername();

        /**
         * encrypted = true flags the password as an encrypted string in the schema, as with the
         * database password.
         */
        @Property
            (
                title = "Sitecore password",
                description = "The password of the administrator user",
                required = true,
                order = 3
            )
        @StringSchema(encrypted = true)
        String sitecorePassword();

        /**
         * minItems = 1 requires at least one path. When a fetch input has no id, each path is
         * emitted as an INITIAL_ITEM candidate and later resolved to an item id.
         */
        @Property
            (
                title = "Item paths to index",
                description = "A list of Sitecore Item paths to be indexed ex. '/sitecore/content/Home' ",
                required = true,
                order = 4
            )
        @ArraySchema
            (
                defaultValue = "[ \"/sitecore/content/Home\" ]",
                minItems = 1
            )
        List<String> itemPaths();

        @Property
            (
                title = "Sitecore context database",
                description = "Sitecore context database to use when accessing sitecore. For example: master, web, core. " +
                        "If you leave this blank, the connector will pick the default database associated with your current user.",
                order = 5
            )
        String sitecoreDatabase();

        @Property
            (
                title = "Index item metadata",
                description = "If enabled, the item metadata will be added to the indexed document",
                required = true,
                order = 6,
                hints = "advanced"
            )
        @BooleanSchema
            (
                defaultValue = true
            )
        Boolean indexMetadata();
    }
}
