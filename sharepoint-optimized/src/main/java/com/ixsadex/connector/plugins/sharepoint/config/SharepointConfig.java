/*
 * Declares the SharePoint connector's configuration as annotated interfaces, not classes. Each
 * accessor is one setting, and its schema annotations give the form its title, description, order,
 * hints, default and bounds. The root interface binds ConnectorConfig to the nested Properties
 * type. Properties gathers the mixin blocks for security, authentication, proxy, retry, HTTP
 * client, item limits and size limits, and adds this connector's own crawl settings. Core
 * properties are narrowed to a fetch-settings type that adds a plugin-instance setting. Values are
 * read by chained calls, as SiteCollectionsOAuthClient does with
 * properties().sharepointOnlineAuthProperties().jsAuthConfigJson().
 */
package com.ixsadex.connector.plugins.sharepoint.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.CoreConfig;
import com.ixsadex.fusion.connector.plugin.api.config.MaximumItemLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.security.GraphSecurityConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

/**
 * Root annotated configuration for the <code>Sharepoint</code> plugin.
 */
@RootSchema(
    title = "SharePoint Optimized (v2)",
    description = "An Optimized Connector for SharePoint 2010, 2013, 2016, 2019 and SharePoint Online",
    category = "SharePoint"
)
public interface SharepointConfig extends ConnectorConfig<SharepointConfig.Properties> {

  /**
   * Marked required; every connector-specific setting and every mixed-in block is reached through
   * this object, for example properties().webApplication() or
   * properties().sharepointOnlineAuthProperties().
   */
  @Override
  @Property(title = "SharePoint properties", required = true)
  Properties properties();

  /**
   * Declared on the root config beside properties(), not inside Properties, and marked required
   * with no title, description or length bound.
   */
  @Property(required = true)
  String parserId();

  /**
   * Integer.MAX_VALUE orders core properties after every other property.
   */
  @Override
  @Property(title = "Core Properties", description = "Common behavior and performance settings.",
      order = Integer.MAX_VALUE, hints = {"advanced"})
  CoreSharepointConfig coreProperties();

  /**
   * Combines the mixin configs. Several overrides below redeclare inherited accessors only to give
   * this connector its own title, order or hints.
   */
  interface Properties extends
      ConnectorPluginProperties,
      GraphSecurityConfig,
      SharepointNTLMConfig,
      SharepointOnlineAuthConfig,
      ProxyConfig,
      RetryConfig,
      SharepointHttpClientConfig,
      MaximumItemLimitConfig,
      SizeLimitConfig {

    /**
     * Required and placed first in the form with order 1; the nested WebApplicationConfig holds
     * the web application the crawl targets.
     */
    @Property(
        title = "Web application config",
        required = true,
        description = "The SharePoint Web application to crawl.",
        order = 1
    )
    WebApplicationConfig webApplication();

    /**
     * The minimum is 1 and the default is 5000 rows. The changes query has its own smaller limit,
     * 2000 by default.
     */
    @Property(
        title = "API query row limit",
        hints = {"advanced"},
        order = 2
    )
    @NumberSchema(
        minimum = 1,
        defaultValue = 5000
    )
    Integer apiQueryRowLimit();

    /**
     * Shares order 2 with apiQueryRowLimit, so the order value alone does not place one before the
     * other; like it, values below 1 are rejected by the minimum.
     */
    @Property(
        title = "Changes API query row limit",
        hints = {"advanced"},
        order = 2
    )
    @NumberSchema(
        minimum = 1,
        defaultValue = 2000
    )
    Integer changeApiQueryRowLimit();

    /**
     * Hidden from the form. The default list comes from SharepointBuiltFieldNamesSupplier, and
     * every entry must be at least one character.
     */
    @Property(
        title = "Built-in field names",
        description = "List of field names that will be skipped while indexing Sharepoint List Items",
        order = 10,
        hints = {"hidden"}
    )
    @StringSchema(minLength = 1)
    @ArraySchema(defaultValueSupplier = SharepointBuiltFieldNamesSupplier.class)
    List<String> builtInFieldNames();

    /**
     * Matching is case-insensitive. When nothing is specified, lists are not filtered by base
     * type.
     */
    @Property(
        title = "Included List Base Types",
        description =
            "If specified, the only SharePoint lists that will be fetched are the ones that match " +
                "one of these base types. Accepts values (not case sensitive): [None, GenericList, "
                + "DocumentLibrary, Unused, DiscussionBoard, Survey, Issue]",
        order = 10
    )
    @ArraySchema
    List<String> includedListBaseTypes();

    /**
     * Case-insensitive. When nothing is specified, all listed object types are fetched.
     */
    @Property(
        title = "Included SharePoint Object Types",
        description =
            "If specified, only fetch specific SharePoint objects." +
                " SharePoint object types that can be specified (not case sensitive): " +
                "[Site, List, List_Item, Folder, Attachment]",
        order = 10
    )
    @ArraySchema
    List<String> includedObjectTypes();

    /**
     * The override only re-titles the inherited ProxyConfig block and places it at order 11,
     * behind the advanced hint.
     */
    @Override
    @Property(
        title = "Proxy options",
        hints = {"advanced"},
        order = 11
    )
    ProxyConfig.Properties proxyProperties();

    /**
     * Places the NTLM block at order 12; its nested properties require a non-empty user and a
     * non-empty, encrypted password.
     */
    @Override
    @Property(title = "NTLM Authentication settings", order = 12)
    SharepointNTLMConfig.Properties ntlmProperties();

    /**
     * The deprecated Solr settings below are kept hidden from the form.
     */
    @Deprecated
    @Property(
        title = "Solr zk hosts string",
        description = "Solr zk hosts string used for direct connections to solr.",
        order = 6,
        hints = {"hidden"}
    )
    @StringSchema
    String zkHosts();

    /**
     * Deprecated and hidden like zkHosts, with no default or length bound and not marked required,
     * so it may be left unset.
     */
    @Deprecated
    @Property(
        title = "Solr zk chroot string",
        description = "Solr zk chroot string used for direct connections to solr.",
        order = 7,
        hints = {"hidden"}
    )
    @StringSchema
    String zkChroot();

    /**
     * Primitive int, so the accessor cannot return null; the schema default is 60000, and the
     * setting is hidden and deprecated like the other Solr settings.
     */
    @Deprecated
    @Property(
        title = "ACL solr commitWithin",
        description =
            "When doing solr update to the acl collection, specify the commitWithin parameter to use " +
                "when updating.",
        hints = {"hidden"},
        order = 5
    )
    @NumberSchema(defaultValue = 60000)
    int aclCommitAfter();

    /**
     * Counterpart of aclCommitAfter for the content collection, with the same 60000 default and
     * the same primitive int type.
     */
    @Deprecated
    @Property(
        title = "Content solr commitWithin",
        description =
            "When doing solr update to the content collection, specify the commitWithin parameter to use " +
                "when updating.",
        hints = {"hidden"},
        order = 6
    )
    @NumberSchema(defaultValue = 60000)
    int contentCommitAfter();

    /**
     * Deprecated and hidden with a default of 60000; it shares order 7 with zkChroot.
     */
    @Deprecated
    @Property(
        title = "Solr connection timeout",
        description = "Connection timeout when performing solr operations.",
        order = 7,
        hints = {"hidden"}
    )
    @NumberSchema(defaultValue = 60000)
    int solrConnectionTimeout();

    /**
     * Same 60000 default as the connection timeout above, but at order 5 instead of 7; both are
     * hidden from the form.
     */
    @Deprecated
    @Property(
        title = "Solr socket timeout",
        description = "Socket timeout when performing solr operations.",
        order = 5,
        hints = {"hidden"}
    )
    @NumberSchema(defaultValue = 60000)
    int solrSocketTimeout();

    /**
     * Measured in hours. The default is 24 * 14 = 336 hours, two weeks, and 0 deletes unavailable
     * site collections immediately.
     */
    @Property(
        title = "Site Collection Deletion Threshold",
        description =
            "Site collections will be removed from the index after they are no longer available for " +
                "this many hours. Set to 0 for immediate deletion. Default is 2 weeks.",
        order = 5
    )
    @NumberSchema(defaultValue = 24 * 14)
    int siteCollectionDeletionThreshold();

    /**
     * Each element must be one of 0 to 4. When nothing is specified, no moderation status filter
     * applies.
     */
    @Property(
        title = "Moderation Status Filter",
        description = "If specified, only index items with the following moderation statuses " +
            "specified. Valid values are: 0 = The list item is approved, 1 = The list item has been " +
            "denied approval, 2 = The list item is pending approval, 3 = The list item is in the draft or checked out " +
            "state, 4 = The list item is scheduled for automatic approval at a future date.",
        order = 5
    )
    @NumberSchema(
        allowedValues = {0, 1, 2, 3, 4}
    )
    @ArraySchema
    List<Integer> moderationStatusFilter();

    /**
     * Primitive boolean whose BooleanSchema sets no default, unlike fetchACLs and the settings
     * below that default to false; the taxonomy cache size that follows concerns the terms this
     * setting brings in.
     */
    @Property(
        title = "Fetch Taxonomies",
        description = "Fetch Taxonomy data from sharepoint.",
        order = 5
    )
    @BooleanSchema
    boolean fetchTaxonomies();

    /**
     * Counted in site collections, from 1 to 10000 with a default of 10.
     */
    @Property(
        title = "Taxonomy Terms Cache Size",
        description = "To make the connector faster, when the taxonomy terms for a site collection are " +
            "needed, they are cached to avoid looking up from disk again. This is the size of that cache.",
        order = 5,
        hints = {"advanced"}
    )
    @NumberSchema(defaultValue = 10, minimum = 1, maximum = 10000)
    Integer siteCollectionTaxonomyCacheSize();

    /**
     * Hidden and true by default, so ACLs are fetched unless a configuration explicitly sets this
     * to false.
     */
    @Property(
        title = "Fetch ACLs",
        description = "Fetch Access Control Data",
        hints = {"hidden"},
        order = 5
    )
    @BooleanSchema(defaultValue = true)
    boolean fetchACLs();

    /**
     * Defaults to false, so stored site collections that the regexes now exclude keep being
     * updated unless this is turned on; declared as the Boolean wrapper rather than a primitive.
     */
    @Property(
        title = "Stop updating excluded site collections",
        description = "For incremental crawls of a datasource that finds its own site collections, skip the stored " +
            "site collections that the inclusive and exclusive regexes no longer let in, keeping their checkpoints.",
        hints = {"advanced"},
        order = 5
    )
    @BooleanSchema(defaultValue = false)
    Boolean stopUpdatingExcludedSiteCollections();

    /**
     * Defaults to false, so a folder met again during an incremental crawl is read with a
     * folder-scoped read; true switches to paging through the list-wide items.
     */
    @Property(
        title = "Legacy folder reread",
        description = "Read the items of a folder met again during an incremental crawl through the list-wide item " +
            "pages instead of a read scoped to the folder.",
        hints = {"advanced"},
        order = 5
    )
    @BooleanSchema(defaultValue = false)
    Boolean legacyFolderReread();

    /**
     * Its description points to the async parsing setting under Core Properties.
     */
    @Deprecated
    @Property(
        title = "Tika Async",
        description =
            "Enable only if Tika Async is configured in the Fusion environment. Note: To enable async-parsing, " +
                "check Core Properties -> Fetch Settings -> Async Parsing (since Fusion 5.8.0)",
        hints = {"hidden"}, order = 5
    )
    @BooleanSchema(defaultValue = false)
    boolean asyncParsing();


    /**
     * Deprecated and hidden; each entry is a string and the default is an empty JSON array, so
     * with nothing configured no group is listed for the optimized trimming query.
     */
    @Deprecated
    @Property(
        title = "ACL ids with large group memberships",
        description =
            "There are times when one or more groups may have huge group memberships which slows down security " +
                "trimming. If you have any of these such groups, list them here and an optimized security trimming " +
                "query will be used for improved performance.",
        order = 5,
        hints = {"hidden"})
    @StringSchema
    @ArraySchema(defaultValue = "[]")
    List<String> veryLargeGroups();

    /**
     * Places the online block at order 13; SiteCollectionsOAuthClient reads jsAuthConfigJson from
     * it on every search request it sends.
     */
    @Override
    @Property(title = "SharePoint Online Authentication", order = 13)
    SharepointOnlineAuthConfig.Properties sharepointOnlineAuthProperties();

    /**
     * Order 14 places the item count block just before the size limits at 15.
     */
    @Property(title = "Item Count Limit", order = 14)
    MaximumItemLimitConfig.Properties maximumItemLimitConfig();

    /**
     * Documents outside the limits are still indexed, with metadata only and the
     * '_lw_contents_excluded_s' reason field.
     */
    @Override
    @Property(
        title = "Item Size Limits",
        description = "For documents which do not meet the maximum/minimum size limits, only metadata will be " +
            "indexed without body." +
            "The documents will indicate reason why content is not indexed, " +
            "with the field '_lw_contents_excluded_s: file size'",
        order = 15
    )
    SizeLimitConfig.Properties sizeLimitProperties();

    /**
     * Placed at order 16, after the size limits; the nested RetryConfig.Properties holds the fetch
     * retry settings.
     */
    @Property(title = "Retry Options", order = 16)
    RetryConfig.Properties fetchRetryProperties();

    /**
     * Returns SharepointHttpClientConfig.Properties under the name connections(), placed at order
     * 17 behind the advanced hint.
     */
    @Override
    @Property(
        title = "Http client options",
        hints = {"advanced"},
        order = 17
    )
    SharepointHttpClientConfig.Properties connections();

    /**
     * Last in the form order, after the HTTP client options.
     */
    @Property(title = "Debug options", order = 18)
    DebugConfig.Properties debug();

  }

  /**
   * Narrows fetchSettings() to SharepointFetchSettings so the plugin instance setting is added to
   * the core fetch settings.
   */
  interface CoreSharepointConfig extends CoreConfig {

    /**
     * Narrows the return type from CoreConfig.FetchSystemSettings to SharepointFetchSettings,
     * which Java allows because override return types are covariant; callers holding a
     * CoreSharepointConfig reach pluginInstances() without a cast.
     */
    @Override
    @Property(title = "Fetch Settings")
    SharepointFetchSettings fetchSettings();

    /**
     * Extends the core fetch system settings, so every inherited fetch setting stays available
     * beside pluginInstances().
     */
    interface SharepointFetchSettings extends CoreConfig.FetchSystemSettings {
      /**
       * Minimum and maximum are both 1, so the only accepted value is 1.
       */
      @Property(
          title = "Number of plugin instances for distributed fetching",
          description =
              "Maximum number of plugin instances for distributed fetching. Only specified number of plugin instances"
                  + "will do fetching. This is useful for distributing load between different instances."
      )
      @NumberSchema(
          defaultValue = 1,
          minimum = 1,
          maximum = 1
      )
      int pluginInstances();
    }
  }
}
