/*
 * Describes the connector's settings as annotated interfaces. The schema annotations supply
 * titles, defaults and allowed ranges, and ModelGenerator builds typed instances from raw config
 * data. The top-level interface narrows ConnectorConfig to the Drive property set and adds recrawl
 * settings. The nested interface inherits the shared mime type, limit, retry and fetcher groups
 * and adds Drive-specific ones: starting item IDs, two credential sets (OAuth client and service
 * account), user filtering, timeouts, page sizes, security trimming and cache sizes. Rules that
 * span several fields are not expressed here; GoogleDriveConfigValidator checks them.
 */
package com.ixsadex.fusion.connector.plugins.googledrive;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ExponentialRetryProperties;
import com.ixsadex.fusion.connector.plugin.api.config.FetcherProperties;
import com.ixsadex.fusion.connector.plugin.api.config.LimitProperties;
import com.ixsadex.fusion.connector.plugin.api.config.MimeTypeProperties;
import com.ixsadex.fusion.connector.plugin.api.config.RecrawlConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.IntegerSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

/**
 * The name, title and category identify this connector type in the generated schema.
 */
@RootSchema(name="ixsadex.google-drive",
  title="SDK - Google Drive",
  description="Connector for Google Drive file storage. To use this connector, " +
    "you must first register an application with access to the Drive API via " +
    "the Google Developer Console at http://console.developers.google.com/project.",
  category="File System")
public interface GoogleDriveConfig extends ConnectorConfig<GoogleDriveConfig.GoogleDriveProperties>, RecrawlConfig {

  /**
   * Overrides the generic getter only to return the Drive-specific property type and to mark the
   * whole block as required.
   */
  @Override
  @Property(title = "GoogleDrive Properties",required = true)
  GoogleDriveProperties getProperties();

  interface GoogleDriveProperties extends
          MimeTypeProperties,
          LimitProperties,
          ExponentialRetryProperties,
          FetcherProperties {

    /**
     * The validator recognises root IDs through GoogleDriveClient.isGoogleDriveRootId. It rejects
     * any list with more than one entry when one of them is root, so ["root", "abc"] fails and
     * ["root"] passes.
     */
    @ArraySchema
    @Property(title = "Initial Google Drive Item IDs", description = "The Google file or folder IDs to crawl. " +
      "Specify \"root\" if you want to crawl everything available. If you specify root, you must not specify any" +
      " other File IDs or you will receive an error.", required = true)
    List<String> getInitialItemIds();

    /**
     * The validator counts OAuth as configured only when client ID, client secret and refresh
     * token are all non-blank. A partial set counts as no credentials at all.
     */
    @StringSchema
    @Property(title = "Google Drive OAuth client ID", description = "Google OAuth Client ID for a registered " +
      "application with access to the Drive API. This is used to crawl single user accounts only. For accessing " +
      "all of an enterprise, use the Service Account parameters instead.")
    String getClientId();

    @StringSchema
    @Property(title = "Google Drive OAuth client secret", description = "Google OAuth Client Secret for the " +
            "registered application.")
    String getClientSecret();

    @StringSchema
    @Property(title = "Google Drive OAuth refresh token", description = "OAuth Refresh Token to allow re-authorization of the " +
      "connector to the Drive API.")
    String getRefreshToken();

    /**
     * The validator counts service-account credentials as present only when ID, private key and
     * email are all non-blank. It needs the email whatever the email property's description says
     * about group filtering.
     */
    @StringSchema
    @Property(title="Service account ID",description = "For Service Account configuration - specifies the Service Account ID to use to connect Fusion to Google Drive.")
    String getServiceAccountId();

    /**
     * The "secret" hint asks the schema consumer to treat the value like a password.
     */
    @StringSchema
    @Property(title="Service account JSON private key contents",description = "For Service Account configuration - specifies the private key file in JSON format. " +
      "Open the private key json file (from Google api console) with a text editor, select all the text, copy, then paste into this text box. This private " +
      "key is treated as a password meaning it is encrypted and is not visible in plain text when editing.",hints = {"secret"})
    String getServiceAccountPrivateKey();

    @StringSchema
    @Property(title="Service account email",description = "For Service Account configuration only - NOTE: Required only when 'Apply Group Security Filtering' is checked. " +
      "This service account email must be assigned to your Google project as a Service Actor in the console. It must have ability to list groups for a user, list users, and read Google Drive content.")
    String getServiceAccountEmail();

    /**
     * The validator rejects a non-blank value unless all three service-account fields are set.
     * When a service account crawls non-root items with this left blank, the validator only logs a
     * warning.
     */
    @StringSchema
    @Property(title="User search query",description = "Used for service account crawls only. Service Account crawls work by first getting a list of the users, " +
      "then crawling their content one by one. This user search query property lets you customize what users to fetch. See this link " +
      "https://developers.google.com/admin-sdk/directory/v1/guides/search-users#fields for formats. Separate each query with a comma. Example: " +
      "email:a*,email:b*,email:c*")
    String getUserSearchQuery();

    /**
     * Like the user search query, a non-blank value fails validation unless all three
     * service-account fields are set.
     */
    @StringSchema
    @Property(title="User exclude list",description = "Used for service account crawls only. A comma-separated list of the Mime types to exclude from this crawl. NOTE: This is only used if the \"Mime Type Includes\" field is empty.")
    String getUserExcludeList();

    @StringSchema
    @Property(title="Additional item filters",description = "Google Drive's API allows you to supply a filter query " +
      "when listing files (see https://developers.google.com/Drive/v3/web/search-parameters#fn4 ) there are " +
      "additional search parameters you can add to filter the files returned by Google Drive to be indexed. " +
      "Example: modifiedTime > '2012-06-04T12:00:00'")
    String getAdditionalItemFilters();

    /**
     * This flag has no schema default, so the wrapper may be null when it is unset.
     */
    @BooleanSchema
    @Property(title="Index Trash",description = "Set to true to index files that have been put into the Trash.")
    Boolean getIndexTrash();

    /**
     * The value is in milliseconds, so the default of 20000 gives a 20-second connect limit.
     */
    @IntegerSchema(defaultValue=20000)
    @Property(title="Google Drive connect timeout (ms)", description = "Determines how long, in milliseconds, a " +
      "request to the Google Drive API is allowed to take to connect prior to timing out")
    Integer getConnectTimeout();

    @IntegerSchema(defaultValue=20000)
    @Property(title="Google Drive read timeout (ms)", description = "Determines how long, in milliseconds, a " +
      "request to the Google Drive API is allowed to attempt to read content prior to timing out")
    Integer getReadTimeout();

    /**
     * The schema bounds the value to 1 through 1000, and the default already sits at the upper
     * bound.
     */
    @IntegerSchema(defaultValue=1000,minimum = 1,maximum = 1000)
    @Property(title="Files list page size", description = "During the crawl, each folder will be queried for child items, " +
      "and the children will be returned in pages. This property controls the number of child files returned in each page. Max of 1000.")
    Integer getChildPageSize();

    /**
     * The range is 1 through 1000 and the default is 500, which matches the description text.
     */
    @IntegerSchema(defaultValue=500,minimum = 1,maximum = 1000)
    @Property(title="Changes API batch size", description = "When doing an incremental crawl, the Google Drive Changes api is called to obtain all the changes seen for each user since last crawled. " +
      "Changes are returned using multiple pages. This field defines the maximum number of changes to return per page. " +
      "Acceptable values are 1 to 1000, inclusive. (Default: 500)")
    Integer getChangesPageSize();

    /**
     * The upper bound is 500 here, half that of the other page sizes, and the default sits at that
     * bound.
     */
    @IntegerSchema(defaultValue=500,minimum = 1,maximum = 500)
    @Property(title="User query batch size", description = "The crawl process starts by querying for each Google account that will " +
      "need to be crawled. Google directory api will be queried for users. This property controls page size of users fetched during " +
      "each request. Max of 500.")
    Integer getUserQueryPageSize();

    /**
     * This defaults to true, so trimming is on unless turned off explicitly.
     */
    @BooleanSchema(defaultValue = true)
    @Property(title = "Enable security trimming", description = "Enable indexing and query-time security-trimming of Google users.")
    Boolean getEnableSecurityTrimming();

    @BooleanSchema(defaultValue = true)
    @Property(title = "Apply group security filtering", description = "Check this box if you want to query the Google Directory API to fetch a users' Google " +
      "groups during security trimming stage. These group names, once indexed, can be used to filter search results by Google Group.")
    Boolean getApplyGroupSecurityFiltering();

    /**
     * GoogleDriveSecurityFilter reads this only when the principal contains no '@'. If it is also
     * blank, the filter keeps only documents with no acl_ss value.
     */
    @StringSchema
    @Property(title = "Default domain for Google Drive", description = "For Google Drive security trimming to work, the user names must be of form " +
      "'username@domain.com'. During the security trimming query stage, this default domain will be applied to the security trimming user names in " +
      "the case that they do not have 'username@domain.com' format.")
    String getDefaultDomain();

    /**
     * The value is bounded to 1 through 1000, with a default of 10.
     */
    @IntegerSchema(defaultValue=10,minimum = 1,maximum = 1000)
    @Property(title="Google Drive API cache size", description = "The number of Google Drive api connections to cache. Max of 1000.")
    Integer getDriveApiCacheSize();

    /**
     * This has a minimum of 1 but, unlike the other sizes, no schema maximum.
     */
    @IntegerSchema(defaultValue=5000,minimum = 1)
    @Property(title="Google Drive file cache size", description = "The number of Google Drive files to cache.")
    Integer getDriveFileCacheSize();

  }
}
