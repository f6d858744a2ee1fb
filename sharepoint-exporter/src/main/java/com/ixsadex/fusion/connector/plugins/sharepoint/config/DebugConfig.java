/*
 * Declares the debug option group of the connector configuration as a schema-annotated model. Each
 * accessor's annotations set its default and bounds. The option text describes when each one acts:
 * rate-limit simulation, keeping export tables, metadata-only or ACL-only crawls, logging ACL
 * inserts and periodic thread dumps.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface DebugConfig extends Model {

  @Property
  Properties debugProperties();

  @ObjectSchema(title = "Debug Properties", description = "Special properties used for debugging the connector.")
  interface Properties extends Model {
    /**
     * With minimum and default both -1, the option is off by default. Per its description, only
     * values above 0 produce simulated 429 errors. For example, 100 means one simulated error per
     * 100 requests.
     */
    @NumberSchema(minimum = -1, maximum = 999999, defaultValue = -1)
    @Property(title = "Simulate rate limit error every N requests", description = "If > 0, simulate a SharePoint 429 status (too-many-requests) error such that there will be one error per this many requests.")
    int simulate429ErrorsEveryNRequests();

    /**
     * Defaults to false, so the list tables are cleared before saving unless this is set. The
     * description says a persistent volume keeps them regardless.
     */
    @BooleanSchema(defaultValue = false)
    @Property(title = "Preserve full export DB", description = "The list* tables are normally cleared prior to saving the crawl database. This gives option to leave these files for analysis. This parameter is ignored if using a persistent volume to store the crawl DB because the data will always be saved in that case.")
    boolean preserveFullExportDb();

    @BooleanSchema(defaultValue = false)
    @Property(title = "Only Fetch Metadata", description = "For diagnostic purposes, do a dry run where the connector will only generate the metadata sharepoint export database and index the ACL records in the ACL collection, but will not fetch content.")
    boolean onlyFetchMetadata();

    /**
     * Unlike onlyFetchMetadata, this description also has old ACL documents from earlier crawls
     * cleared once the new ACLs are fully indexed.
     */
    @BooleanSchema(defaultValue = false)
    @Property(title = "ACLs only crawl", description = "Do a full crawl where we only crawl acls. Also - when the ACLs are all fully indexed, clear any old ACL documents from previous crawl(s) for this datasource. This gives you a fresh SharePoint ACLs without effecting the content.")
    boolean onlyFetchAcls();

    @BooleanSchema(defaultValue = false)
    @Property(title = "Log ACL Inserts", description = "For diagnostic purposes, log all documents inserted into the ACL collection.")
    boolean logAclInserts();

    /**
     * Its description says values of 0 or below, including the default -1, take no dump. The upper
     * bound is 9999999 seconds.
     */
    @NumberSchema(minimum = -1, maximum = 9999999, defaultValue = -1)
    @Property(title = "Write Thread Dump to Logs Every N Seconds", description = "For diagnostic purposes, write a thread dump to logs every N seconds. If set <= 0, no dump is taken.")
    int logThreadDumpEveryNSeconds();
  }
}
