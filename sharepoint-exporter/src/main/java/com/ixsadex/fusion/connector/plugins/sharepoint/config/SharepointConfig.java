/*
 * Defines the root configuration schema of the SharePoint connector. SharepointConfig exposes the
 * properties object and a parser id, both required. Properties inherits many shared option groups
 * (access control, NTLM, online auth, proxy, retry, HTTP client, item and size limits). It
 * re-declares several of their accessors to give them a title, order and hints. It also adds crawl
 * options: row limits, list and object type filters, Solr connection settings, commitWithin
 * values, deletion threshold, moderation filter, taxonomy and ACL switches.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.MaximumItemLimitConfig;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointOnlineAuthConfig;
import com.ixsadex.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.security.AccessControlConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

/**
 * Sharepoint connector configuration
 */
@RootSchema(title = "SharePoint Optimized (v2)", description = "An Optimized Connector for SharePoint 2010, 2013, 2016, 2019 and SharePoint Online", category = "SharePoint")
public interface SharepointConfig extends ConnectorConfig<SharepointConfig.Properties> {

  /**
   * The client factory reads the web application URL and the online auth properties through this
   * accessor.
   */
  @Property(title = "SharePoint properties", required = true)
  SharepointConfig.Properties properties();

  @SuppressWarnings("checkstyle:DesignForExtension")
  @Property(required = true)
  String parserId();

  interface Properties
      extends ConnectorPluginProperties, AccessControlConfig, SharepointNTLMConfig, SharepointOnlineAuthConfig, ProxyConfig, RetryConfig, SharepointHttpClientConfig, MaximumItemLimitConfig, SizeLimitConfig {

    @Property(title = "Web application config", required = true, description = "The SharePoint Web application to crawl.", order = 1)
    WebApplicationConfig webApplication();

    /**
     * Default 5000 and minimum 1. The changes API uses a separate, smaller default of 2000.
     */
    @Property(title = "API query row limit", hints = "advanced", order = 2)
    @NumberSchema(minimum = 1, defaultValue = 5000)
    Integer apiQueryRowLimit();

    @Property(title = "Changes API query row limit", hints = "advanced", order = 2)
    @NumberSchema(minimum = 1, defaultValue = 2000)
    Integer changeApiQueryRowLimit();

    /**
     * Hidden in the UI. Its default list comes from SharepointBuiltFieldNamesSupplier, and each
     * entry must be at least one character long.
     */
    @StringSchema(minLength = 1)
    @ArraySchema(defaultValueSupplier = SharepointBuiltFieldNamesSupplier.class)
    @Property(title = "Built-in field names", description = "List of field names that will be skipped while indexing Sharepoint List Items", order = 10, hints = "hidden")
    List<String> builtInFieldNames();

    /**
     * Both type filters are lists. Their descriptions say the accepted values are matched without
     * regard to case.
     */
    @ArraySchema
    @Property(title = "Included List Base Types", description = "If specified, the only SharePoint lists that will be fetched are the ones that match one of these base types. " + "Accepts values (not case sensitive): [None, GenericList, DocumentLibrary, Unused, DiscussionBoard, Survey, Issue]", order = 10)
    List<String> includedListBaseTypes();

    @ArraySchema
    @Property(title = "Included SharePoint Object Types", description = "If specified, only fetch specific SharePoint objects. " + "SharePoint object types that can be specified (not case sensitive): [Site, List, List_Item, Folder, Attachment]", order = 10)
    List<String> includedObjectTypes();

    /**
     * This accessor re-declares the one inherited from ProxyConfig, adding a title, an order and
     * the advanced hint. The NTLM, online auth, retry and HTTP client groups below are re-declared
     * the same way.
     */
    @Property(title = "Proxy options", hints = "advanced", order = 11)
    ProxyConfig.Properties proxyProperties();

    @Property(title = "NTLM Authentication settings", order = 12)
    SharepointNTLMConfig.Properties ntlmProperties();

    @StringSchema
    @Property(title = "Solr zk hosts string", description = "Solr zk hosts string used for direct connections to solr.", order = 6, hints = "advanced")
    String zkHosts();

    @StringSchema
    @Property(title = "Solr zk chroot string", description = "Solr zk chroot string used for direct connections to solr.", order = 7, hints = "advanced")
    String zkChroot();

    /**
     * 60_000 is one minute, since Solr's commitWithin parameter is in milliseconds. The content
     * collection uses the same default.
     */
    @NumberSchema(defaultValue = 60_000)
    @Property(title = "ACL solr commitWithin", description = "When doing solr update to the acl collection, specify the commitWithin parameter to use when updating.", order = 5)
    int aclCommitAfter();

    @NumberSchema(defaultValue = 60_000)
    @Property(title = "Content solr commitWithin", description = "When doing solr update to the content collection, specify the commitWithin parameter to use when updating.", order = 6)
    int contentCommitAfter();

    @NumberSchema(defaultValue = 60_000)
    @Property(title = "Solr connection timeout", description = "Connection timeout when performing solr operations.", order = 7)
    int solrConnectionTimeout();

    @NumberSchema(defaultValue = 60_000)
    @Property(title = "Solr socket timeout", description = "Socket timeout when performing solr operations.", order = 5)
    int solrSocketTimeout();

    /**
     * The default 14 * 24 = 336 hours equals the two weeks that the description states. A value of
     * 0 removes the site collection at once.
     */
    @NumberSchema(defaultValue = 14 * 24)
    @Property(title = "Site Collection Deletion Threshold", description = "Site collections will be removed from the index after they are no longer available for this many hours. " + "Set to 0 for immediate deletion. Default is 2 weeks.", order = 5)
    int siteCollectionDeletionThreshold();

    /**
     * Each list element is limited to the codes 0 through 4 listed in the description.
     */
    @ArraySchema
    @NumberSchema(allowedValues = {0, 1, 2, 3, 4})
    @Property(title = "Moderation Status Filter", description = "If specified, only index items with the following moderation statuses specified. " + "Valid values are: 0 = The list item is approved, 1 = The list item has been denied approval, " + "2 = The list item is pending approval, 3 = The list item is in the draft or checked out state, " + "4 = The list item is scheduled for automatic approval at a future date.", order = 5)
    List<Integer> moderationStatusFilter();

    @BooleanSchema
    @Property(title = "Fetch Taxonomies", description = "Fetch Taxonomy data from sharepoint.", order = 5)
    boolean fetchTaxonomies();

    /**
     * Bounded from 1 to 10_000, with a default of 10 site collections' worth of terms.
     */
    @NumberSchema(defaultValue = 10, minimum = 1, maximum = 10_000)
    @Property(title = "Taxonomy Terms Cache Size", description = "To make the connector faster, when the taxonomy terms for a site collection are needed," + " they are cached to avoid looking up from disk again. This is the size of that cache.", order = 5, hints = "advanced")
    Integer siteCollectionTaxonomyCacheSize();

    /**
     * The only switch in this group that defaults to true, so ACLs are fetched unless it is turned
     * off.
     */
    @BooleanSchema(defaultValue = true)
    @Property(title = "Fetch ACLs", description = "Fetch Access Control Data", hints = "advanced", order = 5)
    boolean fetchACLs();

    /**
     * Deprecated and hidden, with an empty list as its default.
     */
    @Deprecated
    @StringSchema
    @ArraySchema(defaultValue = "[]")
    @Property(
        title = "ACL ids with large group memberships",
        description =
            "There are times when one or more groups may have huge group memberships which slows down security trimming. If you have any of these such groups, list them here and an optimized security trimming query will be used for improved performance.",
            order = 5,
            hints = "hidden"
    )
    List<String> veryLargeGroups();

    /**
     * The order values from 13 to 18 place these nested groups after the flat options in the form.
     */
    @Property(title = "SharePoint Online Authentication", order = 13)
    SharepointOnlineAuthConfig.Properties sharepointOnlineAuthProperties();

    @Property(title = "Item Count Limit", order = 14)
    MaximumItemLimitConfig.Properties maximumItemLimitConfig();

    @Property(title = "Item Size Limits", order = 15)
    SizeLimitConfig.Properties sizeLimitProperties();

    @Property(title = "Retry Options", order = 16)
    RetryConfig.Properties fetchRetryProperties();

    @Property(title = "Http client options", hints = "advanced", order = 17)
    SharepointHttpClientConfig.Properties connections();

    @Property(title = "Debug options", order = 18)
    DebugConfig.Properties debug();
  }
}
