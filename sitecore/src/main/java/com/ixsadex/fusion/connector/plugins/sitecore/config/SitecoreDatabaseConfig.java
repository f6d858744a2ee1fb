/*
 * Adds a database section to the connector settings for incremental crawls. SitecoreFetcher checks
 * that databaseProperties() is non-null and that sitecoreDatabaseHost() is non-empty before asking
 * the client for changes since a checkpoint's stored time. Without both, a checkpoint item falls
 * back to a full traversal, which is the recrawl strategy named in the host description.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface SitecoreDatabaseConfig extends Model {
    /**
     * Not marked required, so the whole object may be absent; the fetcher checks for null before
     * reading the host.
     */
    @Property
    Properties databaseProperties();

    @ObjectSchema(
            title = "Database properties",
            description = "A set of options for configuring the connection to the database used for incremental crawls."
    )
    public static interface Properties extends Model {
        /**
         * The host alone switches incremental mode on. A null or empty value makes the fetcher
         * skip processChangesSince even when the other fields are set.
         */
        @Property
                (
                        title = "Sitecore database JDBC host",
                        description = "The Sitecore SQL Server host. " +
                                "Example: 192.168.1.59 " +
                                "Note: This is only needed for faster incremental updates. If not specified, updates will be done with a recrawl strategy.",
                        order = 4
                )
        String sitecoreDatabaseHost();

        /**
         * A primitive int with a default of 1433, so unlike the host it can never be null.
         */
        @Property
                (
                        title = "Sitecore database JDBC port",
                        description = "The Sitecore SQL Server port. Typically this is the sql server default of 1433.",
                        required = true,
                        order = 5
                )
        @NumberSchema
                (
                        defaultValue = 1433
                )
        int sitecoreDatabasePort();

        @Property
                (
                        title = "Sitecore master database name",
                        description = "The Sitecore master database's name. Example: sc902_Master",
                        order = 6
                )
        String sitecoreDatabaseName();

        @Property
                (
                        title = "Sitecore database username",
                        description = "The sitecore database username. Only SELECT access is required for this user on the sc*_Master database " +
                                "for these tables: [Items, ArchivedItems, PublishQueue].",
                        order = 7
                )
        String sitecoreDatabaseUsername();

        /**
         * Marked both secret in hints and encrypted in the schema, matching the Sitecore API
         * password.
         */
        @Property
                (
                        title = "Sitecore database password",
                        description = "The sitecore database user password.",
                        order = 8,
                        hints = "secret"

                )
        @StringSchema(encrypted = true)
        String sitecoreDatabasePassword();

        /**
         * Caps the rows one database query returns. It is a required primitive with a default of
         * 10000, so it has a value even when incremental mode is off.
         */
        @Property
                (
                        title = "Sitecore database query max page size",
                        description = "The maximum number of query results that can be returned from sitecore database at once.",
                        required = true,
                        order = 9,
                        hints = "advanced"
                )
        @NumberSchema(defaultValue = 10000)
        int sitecoreDatabaseMaxQuerySize();
    }
}
