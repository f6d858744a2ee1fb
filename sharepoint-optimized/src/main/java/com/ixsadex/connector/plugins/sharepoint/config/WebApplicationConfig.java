/*
 * Declares the settings of a SharePoint web application datasource as an interface. Each accessor
 * method carries schema annotations that supply its title, description, display order, hints such
 * as hidden or advanced, and a default value or length limit. It extends the extension and regex
 * property interfaces and redeclares four of their accessors to attach its own titles,
 * descriptions and ordering. Some order values are shared by two properties. Deprecated accessors
 * stay declared and hidden, and their descriptions say they are not used.
 */
package com.ixsadex.connector.plugins.sharepoint.config;

import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.Set;

public interface WebApplicationConfig extends ExtensionConfig.Properties, RegexConfig.Properties {

    /**
     * The only property marked required. The minimum length of 1 rejects an empty string, so every
     * datasource must supply a non-empty URL. Its order of 2 puts it first among the properties
     * declared here.
     */
    @Property(
            title = "Web application URL",
            required = true,
            order = 2
    )
    @StringSchema(minLength = 1)
    String webApplicationUrl();

    /**
     * Defaults to true and is hidden. It shares order 3 with the deprecated exporter flag below,
     * which is also hidden.
     */
    @Property(
            title = "Fetch all site collections",
            description = "This feature requires site collection administrator rights on your Sharepoint instance. " +
                    "If enabled, the sharepoint crawler will fetch all site collections from the web application automatically. " +
                    "If not enabled, you must explicitly list all site collections in the siteCollections parameter.",
            order = 3,
            hints = {"hidden"}
    )
    @BooleanSchema(defaultValue = true)
    Boolean fetchSiteCollections();

    /**
     * Deprecated with forRemoval set to false, so it stays part of the schema. It carries both the
     * advanced and hidden hints and defaults to false.
     */
    @Property(
            title="Skip Exporter",
            description = "No longer used.",
            order = 3,
            hints = {"advanced", "hidden"}
    )
    @BooleanSchema(defaultValue = false)
    @Deprecated(since="5.6.0",forRemoval = false)
    Boolean doNotRunExporter();

    /**
     * Defaults to false and is shown only among the advanced settings.
     */
    @Property(
            title = "Force Full Crawl",
            description = "Do this if you want to force a full crawl each time you run this datasource.",
            order = 4,
            hints = "advanced"
    )
    @BooleanSchema(defaultValue = false)
    Boolean forceFullCrawl();


    // This functionality has been removed. But leaving this here for back-compat.
    @Property(
        title = "Only Crawl ACLs (no longer used)",
        description = "Kept for back compat. Not used.",
        order=4,
        hints = "hidden"
    )
    @BooleanSchema(defaultValue = false)
    @Deprecated
    Boolean aclsOnlyCrawl();

    /**
     * Each entry is a path relative to the web application URL. The empty default is written as
     * the JSON text []. The regex descriptions below treat an empty list as the case where site
     * collections are found automatically.
     */
    @Property(
            title = "Site collection list",
            description = "A list of site collections to crawl. " +
                    "Because only site collection administrators or site collection auditors can list " +
                    "the site collections in a SharePoint web application, you can use this " +
                    "when you are crawling as a user that is not an admin/auditor. This allows you " +
                    "to explicitly list site collections you want to crawl." +
                    " Specify paths relative to the web application url, such as /sites/site1",
            order = 5
    )
    @StringSchema(minLength = 1)
    @ArraySchema(defaultValue = "[]")
    Set<String> siteCollections();

    /**
     * Redeclared from an inherited properties interface so that the generated schema carries this
     * title, description and order. The return type must stay compatible with the inherited
     * declaration for the override to compile.
     */
    @Override
    @Property(
            title = "Included file extensions",
            description = "Set of file extensions to be fetched. If specified, all non-matching files will be skipped.",
            order = 6
    )
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    Set<String> includedFileExtensions();

    /**
     * Same redeclaration pattern as the included set, with the next order value.
     */
    @Override
    @Property(
            title = "Excluded file extensions",
            description = "A set of all file extensions to be skipped from the fetch.",
            order = 7
    )
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    Set<String> excludedFileExtensions();

    @Override
    @Property(
            title = "Inclusive regexes",
            description = "Regular expressions for URI patterns to include. This will limit this datasource " +
                    "to only URIs that match the regular expression. " +
                    "For incremental crawls of a datasource that finds its own site collections " +
                    "(the site collections list is empty) and has Stop updating excluded " +
                    "site collections turned on, a site collection is also skipped when it matches " +
                    "no inclusive regex either as a path such as /sites/finance or as a full URL. " +
                    "A regex such as .*/sites/finance(/.*)? matches both forms. " +
                    "Matching is case-sensitive. " +
                    "The regexes still apply to the site collections that are found and, by URL, " +
                    "to the webs, lists and items below a site collection whatever that setting is.",
            order = 8
    )
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    Set<String> inclusiveRegexes();

    /**
     * Unlike the inclusive set, only the path form stops a site collection here. A pattern that
     * starts with a scheme cannot match /sites/finance, so it leaves that site collection in.
     */
    @Override
    @Property(
            title = "Exclusive regexes",
            description = "Regular expressions for URI patterns to exclude. This will limit this datasource " +
                    "to only URIs that do not match the regular expression. " +
                    "For incremental crawls of a datasource that finds its own site collections " +
                    "(the site collections list is empty) and has Stop updating excluded " +
                    "site collections turned on, a site collection is skipped when an exclusive regex matches " +
                    "its path, such as /sites/finance; an exclusion written only as a full URL does not " +
                    "stop it. A regex such as .*/sites/finance(/.*)? matches both forms. " +
                    "Matching is case-sensitive. " +
                    "The regexes still apply to the site collections that are found and, by URL, " +
                    "to the webs, lists and items below a site collection whatever that setting is.",
            order = 9
    )
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    Set<String> exclusiveRegexes();

    /**
     * Unlike the sets above, this one has no string schema, so no minimum entry length is
     * declared.
     */
    @Property(
            title = "Include extensions for having contents downloaded",
            description =   "Only files with these file extensions will have their contents downloaded when indexing this item. " +
                            "Files without these file extensions will not have their contents downloaded " +
                            "The comparison is not case sensitive, and you do not have to specify the '.' but it still work if you do. " +
                            "For example \"zip\" and \".zip\" are both acceptable. " +
                            "The whitespace will also be trimmed.",
            order = 10
    )
    @ArraySchema(defaultValue = "[]")
    Set<String> includeContentsExtensions();

    /**
     * Likewise declares no minimum entry length.
     */
    @Property(
            title = "Exclude extensions from having contents downloaded",
            description =   "File extensions of files that will not have their contents downloaded when indexing this item. " +
                            "The list item metadata will still be indexed but the file contents will not. " +
                            "The comparison is not case sensitive, and you do not have to specify the '.' but it still work if you do. " +
                            "For example \"zip\" and \".zip\" are both acceptable. " +
                            "The whitespace will also be trimmed.",
            order = 11
    )
    @ArraySchema(defaultValue = "[]")
    Set<String> excludeContentsExtensions();

    /**
     * Hidden and untitled. The number schema default is written as the double 10000.0, while the
     * accessor returns Integer, so the effective default is 10000.
     */
    @Property(
            hints = "hidden",
            order = 12
    )
    @NumberSchema(defaultValue = 10000.0)
    Integer regexCacheSize();

    /**
     * Each entry must be a non-empty string. Per the description, entries can be list, sub-site,
     * folder or list item URLs.
     */
    @Property(
            title = "Restrict to specific SharePoint items",
            description =   "Instead of specifying regular expressions to restrict the SharePoint " +
                            "items that are crawled, this allows you to specify specific SharePoint item " +
                            "URLs of the resources that are to be crawled. The crawl will then be " +
                            "restricted to only include these specified SharePoint items URLs. You can specify " +
                            "list, sub-site, folder, and list item URLs.",
            order = 13
    )
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    Set<String> restrictToSpecificItems();

    /**
     * Deprecated without a removal flag and hidden from the form.
     */
    @Deprecated
    @Property(
            title = "Restrict to specific sub-sites (no longer used)",
            description = "Restrict crawl to specific sub-sites.",
            hints = { "hidden" },
            order = 14
    )
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    Set<String> restrictToSpecificSubsites();
}
