/*
 * Describes how to crawl one SharePoint web application: which site collections to visit and which
 * files and URIs to keep. It overrides the name-pattern properties it inherits, giving each its
 * own title, description, default and position. The order values run from 2 to 9, so the fields
 * declared here sort after any property that takes a lower order.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.config;

import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.Set;

public interface WebApplicationConfig extends NamePatternConfig.Properties {
    @SchemaAnnotations.Property(title = "Web application URL", required = true, order = 2)
    @SchemaAnnotations.StringSchema(minLength = 1)
    String webApplicationUrl();

    /**
     * Each entry is a path relative to webApplicationUrl, not a full URL. The empty-array default
     * lets the set be left out when site collections are fetched instead.
     */
    @SchemaAnnotations.Property(title = "Site collection list", description = "A list of site collections to crawl. Because only site collection administrators or site collection auditors can list the site collections in a SharePoint web application... use this when you are crawling as a user that is not an admin/auditor. This allows you to explictly list site collections you want to crawl. The urls you specify must be relative urls to the web application url.", order = 3)
    @SchemaAnnotations.StringSchema(minLength = 1)
    @SchemaAnnotations.ArraySchema(defaultValue = "[]")
    Set<String> siteCollections();

    /**
     * Has a default of true, so it only needs to be set to turn automatic discovery off. In that
     * case siteCollections has to list every site collection to crawl.
     */
    @SchemaAnnotations.Property(title = "Fetch site collections", description = "This feature requires site collection administrator rights on your shareoint instance. If enabled, the sharepoint crawler will fetch all site collections from the web application automatically. If not enabled, you must explicitly list all site collections in the siteCollections parameter.", order = 4)
    @SchemaAnnotations.BooleanSchema(defaultValue = true)
    Boolean fetchSiteCollections();

    /**
     * Both extension sets default to empty, and each string element must be at least one character
     * long.
     */
    @Override
    @SchemaAnnotations.Property(title = "Included file extensions", description = "Set of file extensions to be fetched. If specified, all non-matching files will be skipped.", order = 5)
    @SchemaAnnotations.ArraySchema(defaultValue = "[]")
    @SchemaAnnotations.StringSchema(minLength = 1)
    Set<String> includedFileExtensions();

    @Override
    @SchemaAnnotations.Property(title = "Excluded file extensions", description = "A set of all file extensions to be skipped from the fetch.", order = 6)
    @SchemaAnnotations.ArraySchema(defaultValue = "[]")
    @SchemaAnnotations.StringSchema(minLength = 1)
    Set<String> excludedFileExtensions();

    /**
     * As with the extension sets, both regex sets default to empty, and each pattern must be at
     * least one character long.
     */
    @Override
    @SchemaAnnotations.Property(title = "Inclusive regexes", description = "Regular expressions for URI patterns to include. This will limit this datasource to only URIs that match the regular expression.", order = 7)
    @SchemaAnnotations.ArraySchema(defaultValue = "[]")
    @SchemaAnnotations.StringSchema(minLength = 1)
    Set<String> inclusiveRegexes();

    @Override
    @SchemaAnnotations.Property(title = "Exclusive regexes", description = "Regular expressions for URI patterns to exclude. This will limit this datasource to only URIs that do not match the regular expression.", order = 8)
    @SchemaAnnotations.ArraySchema(defaultValue = "[]")
    @SchemaAnnotations.StringSchema(minLength = 1)
    Set<String> exclusiveRegexes();

    /**
     * Hidden from the displayed form and set to 10000 by default; it keeps the inherited accessor
     * but gives it new schema settings.
     */
    @Override
    @SchemaAnnotations.Property(hints = "hidden", order = 9)
    @SchemaAnnotations.NumberSchema(defaultValue = 10000)
    Integer regexCacheSize();
}
