/*
 * Describes the connector's debug settings as a schema model: debugProperties exposes one nested
 * Properties group, and each accessor carries annotations giving its title, description, numeric
 * bounds or boolean default. The interface holds no logic of its own; it only declares which
 * diagnostic switches exist, their allowed ranges and their starting values, all of which default
 * to an inactive state.
 */
package com.ixsadex.connector.plugins.sharepoint.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

/**
 * Configuration for debug specific properties
 */
public interface DebugConfig extends Model {

    @Property
    Properties debugProperties();

    @ObjectSchema(
        title = "Debug Properties",
        description = "Special properties used for debugging the connector."
    )
    interface Properties extends Model {

        /**
         * Range is -1 to 999999 with default -1; only values above zero turn simulation on, so 0
         * and -1 both leave it off, while 10 means one simulated 429 error for every ten requests.
         */
        @Property(
            title = "Simulate rate limit error every N requests",
            description =
                "If > 0, simulate a SharePoint 429 status (too-many-requests) error such that there will be one "
                    + "error per this many requests."
        )
        @NumberSchema(
            minimum = -1,
            maximum = 999999,
            defaultValue = -1
        )
        int simulate429ErrorsEveryNRequests();

        /**
         * Carries the hidden hint; the description says it has no effect when the crawl database
         * sits on a persistent volume.
         */
        @Property(
            title = "Preserve full export DB",
            description =
                "The list* tables are normally cleared prior to saving the crawl database. This gives option to leave "
                    + "these files for analysis. This parameter is ignored if using a persistent volume to store the crawl "
                    + "DB because the data will always be saved in that case.",
            hints = {"hidden"}
        )
        @BooleanSchema(defaultValue = false)
        boolean preserveFullExportDb();

        /**
         * Defaults to false, so a normal crawl fetches content as well as metadata and ACLs.
         */
        @Property(
            title = "Only Fetch Metadata",
            description =
                "For diagnostic purposes, do a dry run where the connector will only generate the metadata "
                    + "sharepoint export database and index the ACL records in the ACL collection, but will not fetch content."
        )
        @BooleanSchema(defaultValue = false)
        boolean onlyFetchMetadata();

        /**
         * Also carries the hidden hint and defaults to false; when set, the description says old
         * ACL documents for the datasource are cleared once the new ones are indexed.
         */
        @Property(
            title = "ACLs only crawl",
            description =
                "Do a full crawl where we only crawl acls. Also - when the ACLs are all fully indexed, clear any old ACL "
                    + "documents from previous crawl(s) for this datasource. This gives you a fresh SharePoint ACLs without "
                    + "effecting the content.",
            hints = {"hidden"}
        )
        @BooleanSchema(defaultValue = false)
        boolean onlyFetchAcls();

        @Property(
            title = "Log ACL Inserts",
            description = "For diagnostic purposes, log all documents inserted into the ACL collection."
        )
        @BooleanSchema(defaultValue = false)
        boolean logAclInserts();

        /**
         * Range is -1 to 9999999 with default -1, and any value of zero or less means no dump, so
         * 60 gives one dump per minute while the default leaves dumps off.
         */
        @Property(
            title = "Write Thread Dump to Logs Every N Seconds",
            description =
                "For diagnostic purposes, write a thread dump to logs every N seconds. If set <= 0, no dump is taken."
        )
        @NumberSchema(
            minimum = -1,
            maximum = 9999999,
            defaultValue = -1
        )
        int logThreadDumpEveryNSeconds();
    }
}
