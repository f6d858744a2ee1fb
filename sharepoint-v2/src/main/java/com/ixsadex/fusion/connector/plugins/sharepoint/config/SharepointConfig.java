/*
 * Declares the connector's configuration schema as annotated interfaces. SharepointConfig is the
 * root, and its nested Properties gathers the crawl settings and, by extending their config
 * interfaces, the proxy, NTLM, online auth, item limit, size limit, retry, HTTP client and
 * security trimming sections. The @Property and schema annotations attach titles, defaults, bounds
 * and display order to each setting. The rest of the connector reads values through the accessor
 * methods; for example, the client factory reads webApplications and
 * sharepointOnlineAuthProperties.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.config;

import com.ixsadex.fusion.connector.component.httpclient.config.ProxyConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.MaximumItemLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

@RootSchema(name = "ixsadex.sharepoint",
    title = "SharePoint (v2)",
    description = "Connector for SharePoint",
    category = "File System")
public interface SharepointConfig extends ConnectorConfig<SharepointConfig.Properties> {

  @Property(
      title = "SharePoint properties",
      required = true)
  @Override
  Properties properties();

  /**
   * Overridden only to mark the inherited parser id as required.
   */
  @Override
  @Property(required = true)
  String parserId();

  interface Properties extends ConnectorPluginProperties,
      ProxyConfig,
      SharepointNTLMConfig,
      SharepointOnlineAuthConfig,
      MaximumItemLimitConfig,
      SizeLimitConfig,
      RetryConfig,
      SharepointHttpClientConfig,
      SharepointSecurityTrimmingConfig
  {
    /**
     * At least one entry is required. DefaultSharepointClientFactory.get probes every entry's URL
     * and fails unless all of them report the same SharePoint version.
     */
    @Property(
        title = "Web applications",
        required = true,
        description = "Web applications to crawl.",
        order = 1)
    @ArraySchema(minItems = 1)
    List<WebApplicationConfig> webApplications();

    /**
     * Defaults to 5000 rows per query with a floor of 1. The changes limit below defaults lower,
     * to 2000, and both share display order 2.
     */
    @Property(
        title = "API query row limit",
        hints = "advanced",
        order = 2)
    @NumberSchema(defaultValue = 5000, minimum = 1)
    Integer apiQueryRowLimit();

    @Property(
        title = "Changes API query row limit",
        hints = "advanced",
        order = 2)
    @NumberSchema(defaultValue = 2000, minimum = 1)
    Integer changeApiQueryRowLimit();

    /**
     * Separate from fetchListItems below, so lists and their items can be switched independently.
     */
    @Property(
        title = "Fetch Lists",
        description = "Check this to fetch SharePoint lists during the crawl. Set this to false to ignore all " +
            "lists and their list items.",
        order = 3)
    @BooleanSchema(defaultValue = true)
    boolean fetchLists();

    @Property(
        title = "Fetch List Items",
        description = "Check this to fetch SharePoint lists items during the crawl. Set this to false to ignore all " +
            "lists and their list items.",
        order = 4)
    @BooleanSchema(defaultValue = true)
    boolean fetchListItems();

    @Property(
        title = "Fetch Attachments",
        description = "Set this to true if you want to fetch list item attachments, false otherwise.",
        order = 5)
    @BooleanSchema(defaultValue = true)
    boolean fetchAttachments();

    /**
     * Only controls whether a site gets its own document; the site's contents are fetched either
     * way.
     */
    @Property(
        title = "Index Sites",
        description = "Set this to true if you want to index each SharePoint site as a document in the content " +
            "collection. If set to false, the contents of sites will still be fetched, but there will not be a " +
            "document in the content collection for each Site and its metadata.",
        order = 6)
    @BooleanSchema(defaultValue = true)
    boolean indexSites();

    @Property(
        title = "Index Lists",
        description = "Set this to true if you want to index each SharePoint List as a document in the content " +
            "collection. If set to false, the contents of folders will still be indexed, but there will not be a " +
            "document in the" +
            "content collection for this folder and its metadata.",
        order = 7
    )
    @BooleanSchema(defaultValue = true)
    boolean indexLists();

    /**
     * Applies to lists whose item count is 0; both this and indexLists default to true.
     */
    @Property(
        title = "Index Empty Lists",
        description = "Set this to true if you want to index SharePoint Lists as a document in the content " +
                "collection even when it has an List Item Count = 0.",
        order = 8
    )
    @BooleanSchema(defaultValue = true)
    boolean indexEmptyLists();

    @Property(
        title = "Index Folders",
        description = "Set this to true if you want to index each folder within SharePoint Lists as a document " +
            "in the content " +
            "collection. If set to false, the contents of folders will still be indexed, but there will not be a " +
            "document in the" +
            "content collection for this folder and its metadata.",
        order = 9
    )
    @BooleanSchema(defaultValue = true)
    boolean indexFolders();

    /**
     * Defaults come from SharepointBuiltFieldNamesSupplier. StringSchema requires each entry to be
     * at least one character long.
     */
    @Property(title = "Built-in field names",
        description = "List of field names that will be skipped while indexing Sharepoint List Items",
        order = 10,
        hints = "advanced")
    @StringSchema(minLength = 1)
    @ArraySchema(defaultValueSupplier = SharepointBuiltFieldNamesSupplier.class)
    List<String> builtInFieldNames();

    /**
     * This and the overrides after it redeclare inherited accessors only to attach a title, hints
     * and display orders 11 through 17 to each section.
     */
    @Override
    @Property(
        title = "Proxy options",
        hints = "advanced",
        order = 11)
    ProxyConfig.Properties proxyProperties();

    @Override
    @Property(
        title = "NTLM Authentication settings",
        order = 12)
    SharepointNTLMConfig.Properties ntlmProperties();

    /**
     * The client factory checks these settings before anything else; when they count as online, no
     * HEAD request is made and every URL must be https.
     */
    @Override
    @Property(
        title = "SharePoint Online Authentication",
        order = 13
    )
    SharepointOnlineAuthConfig.Properties sharepointOnlineAuthProperties();

    @Override
    @Property(
        title = "Item Count Limit",
        hints = "advanced",
        order = 14
    )
    MaximumItemLimitConfig.Properties maximumItemLimitConfig();

    @Override
    @Property(
        title = "Item Size Limits",
        hints = "advanced",
        order = 15
    )
    SizeLimitConfig.Properties sizeLimitProperties();

    /**
     * Inherited from RetryConfig; only its title, advanced hint and display order are set here.
     */
    @Override
    @Property(
        title = "Retry Options",
        hints = "advanced",
        order = 16
    )
    RetryConfig.Properties fetchRetryProperties();

    /**
     * Returns the SharePoint-specific HTTP client section, whose timeout and pool defaults are
     * declared in SharepointHttpClientConfig.
     */
    @Override
    @Property(
        title = "Http client options",
        hints = "advanced",
        order = 17)
    SharepointHttpClientConfig.Properties connections();
  }
}
