/*
 * Declares the configuration schema for an optimized SharePoint REST crawler. The outer class
 * carries the schema's title, type and description, and a nested properties class declares each
 * connector setting with its name, title, description, default and numeric bounds. Most names,
 * titles, descriptions and defaults are public string constants, because annotation attributes
 * accept only compile-time constants and other code can then reuse the same spelling. Settings
 * declared in the nested class mostly take names with an "f." prefix. Entries pulled from
 * AndaCommonProps or the base class keep bare names, and a group annotation arranges both kinds
 * into labelled sections. getProperties hands the nested properties object to callers through the
 * BaseConfig contract.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

/**
 * The schema annotation reads its title, type and description from the constants below. The
 * overrides replace the defaults of the inherited "category" and "type_description" fields, and
 * reuse DESCRIPTION so that the type description and the schema description always read the same.
 */
@Annotations.Schema(
    title = SharepointConfig.TITLE,
    type = SharepointConfig.TYPE,
    description = SharepointConfig.DESCRIPTION
)
@Annotations.SchemaPropertyOverrides(values = {
        @Annotations.SchemaPropertyOverride(field = "category", defaultValue = SharepointConfig.CATEGORY),
        @Annotations.SchemaPropertyOverride(field = "type_description", defaultValue = SharepointConfig.DESCRIPTION)
})
public class SharepointConfig extends BaseConfig {
    public static final String TITLE          = "Sharepoint (v1 optimized)";
    public static final String TYPE           = "sharepoint-optimized";
    public static final String DESCRIPTION    = "A crawler for SharePoint- using SharePoint Rest.";
    public static final String CATEGORY       = "Repository";

    // Applied through the startLinks override on the nested class, which also marks start links as
    // required.
    public static final String START_LINKS_DESCRIPTION = "Sharepoint Site Collections and Sites are allowed.";

    // Each setting below follows one pattern: a key constant holding the property name without its
    // "f." prefix, plus TITLE and DESCRIPTION constants and, for most, a DEFAULT. The prefix is
    // added where the key is used, both in the property declaration and in the group lists, so the
    // two places agree as long as both go through the constant.
    public static final String SP_USERNAME_PROP = "username";
    public static final String SP_USERNAME_TITLE = "Sharepoint username";
    public static final String SP_USERNAME_DESCRIPTION = "Name of a Sharepoint user who has the required permissions to access Sharepoint via the REST API.";

    // The matching property is required, has no default and carries the "secret" hint.
    public static final String SP_PASSWORD_PROP = "password";
    public static final String SP_PASSWORD_TITLE = "Sharepoint password";
    public static final String SP_PASSWORD_DESCRIPTION = "Password for the Sharepoint user.";

    // Among the connection credentials, domain alone is declared without required = true, so it
    // can be left out.
    public static final String SP_DOMAIN_PROP = "domain";
    public static final String SP_DOMAIN_TITLE = "Sharepoint domain";
    public static final String SP_DOMAIN_DESCRIPTION = "Authentication domain for the Sharepoint user.";

    public static final String MAX_SIZE_BYTES_PROP = "maxSizeBytes";
    public static final String MAX_SIZE_BYTES_TITLE = "Maximum file size (bytes)";
    public static final String MAX_SIZE_BYTES_DESCRIPTION = "Maximum size, in bytes, of a document to crawl.";
    // 4194304 bytes is 4 × 1024 × 1024, that is 4 MiB. It is written as a string because
    // defaultValue attributes take strings here. The Integer field it fills can hold up to
    // 2147483647.
    public static final String MAX_SIZE_BYTES_DEFAULT = "4194304";

    public static final String MIN_SIZE_BYTES_PROP = "minSizeBytes";
    public static final String MIN_SIZE_BYTES_TITLE = "Minimum file size (bytes)";
    public static final String MIN_SIZE_BYTES_DESCRIPTION = "Minimum size, in bytes, of a document to crawl.";
    // With a zero minimum, the lower size bound admits documents of any size, empty ones included,
    // as the description reads.
    public static final String MIN_SIZE_BYTES_DEFAULT = "0";

    public static final String SP_AVOID_SSL_HOSTNAME_VERIFICATION = "avoid_ssl_hostname_verification";
    public static final String SP_AVOID_SSL_HOSTNAME_VERIFICATION_TITLE = " Avoid SSL hostname verification ";
    public static final String SP_AVOID_SSL_HOSTNAME_VERIFICATION_DESCRIPTION = "Enable this in cases when the CN on the SSL certificate does not match the host name of the server.";
    // False by default, so the option is off unless a user turns it on.
    public static final String SP_AVOID_SSL_HOSTNAME_VERIFICATION_DEFAULT = "false";

    public static final String SP_SERVICES_TIMEOUT = "sharepoint_services_timeout";
    public static final String SP_SERVICES_TIMEOUT_TITLE = "Sharepoint services timeout";
    public static final String SP_SERVICES_TIMEOUT_DESCRIPTION = "Time in milliseconds to wait for a server response.";
    // 600000 ms is 10 minutes. The matching field is a Long, while the connection timeouts further
    // down are Integer.
    public static final String SP_SERVICES_TIMEOUT_DEFAULT = "600000";

    public static final String SP_ENABLE_HTTP_HEADERS_DEBUGGING = "enable_http_headers_debugging";
    public static final String SP_ENABLE_HTTP_HEADERS_DEBUGGING_TITLE = "Enable HTTP headers debugging";
    public static final String SP_ENABLE_HTTP_HEADERS_DEBUGGING_DESCRIPTION = "Prints DEBUG level information to the logs.";
    public static final String SP_ENABLE_HTTP_HEADERS_DEBUGGING_DEFAULT = "false";

    public static final String SP_REMOVE_PREPENDED_IDS = "remove_prepended_ids";
    public static final String SP_REMOVE_PREPENDED_IDS_TITLE = "Remove prepended IDs";
    public static final String SP_REMOVE_PREPENDED_IDS_DESCRIPTION = "If fields have been defined to include PrependIds, this option will remove those IDs before indexing.";
    // Unlike most flags in this class, this one defaults to true, so prepended IDs are removed
    // unless the option is turned off.
    public static final String SP_REMOVE_PREPENDED_IDS_DEFAULT = "true";

    public static final String SP_LOG_SHAREPOINT_XML = "log_sharepoint_xml";
    public static final String SP_LOG_SHAREPOINT_XML_DEFAULT = "false";
    public static final String SP_LOG_SHAREPOINT_XML_TITLE = "Log Sharepoint Soap XML";
    // This option and the replace-entities option below are both declared with the "advanced" and
    // "hidden" hints, and neither appears in any property group.
    public static final String SP_LOG_SHAREPOINT_XML_DESCRIPTION = "When analyzing Sharepoint crawls, it can be helpful to log the Soap XML messages between Fusion and Sharepoint. By selecting this, Sharepoint will log the xml of all messages to the connectors log.";

    public static final String SP_REPLACE_INVALID_XML_ENTITIES = "replace_invalid_xml_entities";
    public static final String SP_REPLACE_INVALID_XML_ENTITIES_DEFAULT = "false";
    public static final String SP_REPLACE_INVALID_XML_ENTITIES_TITLE = "Replace invalid xml entities";
    // The tripled backslashes in the source put a backslash before each quote, so the stored text
    // reads \" around the quoted error message.
    public static final String SP_REPLACE_INVALID_XML_ENTITIES_DESCRIPTION = "Replace invalid xml entities to avoid the error: \\\"Unmarshalling Error: Illegal character entity: expansion character ...\\\"";

    // No description constant exists for this setting. Its property is declared with only a title,
    // a default and the "hidden" hint.
    public static final String SP_SHAREPOINT_ONLINE = "sharepoint_online";
    public static final String SP_SHAREPOINT_ONLINE_DEFAULT = "false";
    public static final String SP_SHAREPOINT_ONLINE_TITLE = "Sharepoint Online";

    public static final String RETRY_ATTEMPTS = "retry_attempts";
    public static final String RETRY_ATTEMPTS_TITLE = "Retry Attempts";
    // The property enforces a minimum of 1, so the "1 for no retries" value the description names
    // is both the lowest value allowed and the default.
    public static final String RETRY_ATTEMPTS_DESC =
            "How many times should we fail retryable errors before giving up and throwing an error. Set this to 1 for no retries.";
    public static final String RETRY_ATTEMPTS_DEFAULT = "1";

    public static final String RETRY_MAX_WAIT_MS = "retry_max_wait_ms";
    public static final String RETRY_MAX_WAIT_MS_TITLE = "Retry maximum wait";
    public static final String RETRY_MAX_WAIT_MS_DESC =
            "The maximum amount of milliseconds to wait for retries to finish before giving up and stopping any more retries.";
    // 600000 ms is 10 minutes, the same figure as the services timeout default.
    public static final String RETRY_MAX_WAIT_MS_DEFAULT = "600000";

    public static final String RETRY_BACKOFF_DELAY_MS = "retry_backoff_delay_ms";
    public static final String RETRY_BACKOFF_DELAY_MS_TITLE = "Retryer backoff delay (ms)";
    public static final String RETRY_BACKOFF_DELAY_MS_DESC =
            "The number of milliseconds in the backoff retry algorithm.";
    // A 1000 ms (1 second) base delay. It pairs with a 60000 ms (1 minute) maximum delay and a 1.2
    // factor, whose schema range of 1.00 to 9999.00 rules out factors below one.
    public static final String RETRY_BACKOFF_DELAY_MS_DEFAULT = "1000";

    public static final String RETRY_BACKOFF_MAX_DELAY_MS = "retry_backoff_max_delay_ms";
    public static final String RETRY_BACKOFF_MAX_DELAY_MS_TITLE = "Retryer backoff max delay (ms)";
    public static final String RETRY_BACKOFF_MAX_DELAY_MS_DESC =
            "The maximum backoff time allowed in the backoff algorithm.";
    public static final String RETRY_BACKOFF_MAX_DELAY_MS_DEFAULT = "60000";

    public static final String RETRY_BACKOFF_DELAY_FACTOR = "retry_backoff_delay_factor";
    public static final String RETRY_BACKOFF_DELAY_FACTOR_TITLE = "Retryer Backoff Factor";
    public static final String RETRY_BACKOFF_DELAY_FACTOR_DESC =
            "The multiplicative factor in the backoff algorithm.";
    public static final String RETRY_BACKOFF_DELAY_FACTOR_DEFAULT = "1.2";

    public static final String SP_PREFETCH_NUM_THREADS = "prefetch_num_threads";
    public static final String SP_PREFETCH_NUM_THREADS_TITLE = "Number of pre-fetch threads";
    public static final String SP_PREFETCH_NUM_THREADS_DESCRIPTION = "How many threads to use when building the pre-fetch index. When crawling small site collections, you want to have a small number of prefetch threads such as 1 or 2 because the cost of allocating the prefetch threads will outweigh their benefit. But if you are crawling a very large site collection, you will want many threads like 25 - 50 because more work can be done faster with large number of fetch threads in that situation.";
    // The default of 5 lies inside the 1 to 1000 range set on the property.
    public static final String SP_PREFETCH_NUM_THREADS_DEFAULT = "5";

    public static final String SP_FETCH_ALL_SITE_COLLECTIONS = "fetch_all_site_collections";
    public static final String SP_FETCH_ALL_SITE_COLLECTIONS_TITLE = "Fetch all site collections";
    public static final String SP_FETCH_ALL_SITE_COLLECTIONS_DESCRIPTION = "When this is selected, obtain all site collections from the SharePoint web application and add them to the start links automatically.";
    // Defaults to true. The site collection limit that follows applies only while this is checked,
    // as its description states.
    public static final String SP_FETCH_ALL_SITE_COLLECTIONS_DEFAULT = "true";

    public static final String SP_MAX_SITE_COLLECTIONS = "max_site_collections";
    public static final String SP_MAX_SITE_COLLECTIONS_TITLE = "Maximium number of site collections";
    public static final String SP_MAX_SITE_COLLECTIONS_DESCRIPTION = "When the \"Fetch all site collections\" is checked, this will limit the number of site collections we fetch. If set to -1, all site collections will be fetched.";
    // -1 is the "fetch all" value named in the description, and it is also the schema minimum. The
    // property caps the value at 99999999.
    public static final String SP_MAX_SITE_COLLECTIONS_DEFAULT = "-1";

    public static final String SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION = "max_list_items_per_site_collection";
    public static final String SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION_TITLE = "Max number of list items per site collection";
    public static final String SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION_DESCRIPTION = "Setting this will cause the fetcher onlyfetch this many list items per site collection when crawling. Set to -1 for unlimited.";
    // As with the sites-per-collection limit below, -1 means unlimited, and -1 is the lowest value
    // the property accepts.
    public static final String SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION_DEFAULT = "-1";

    public static final String SP_MAX_SITES_PER_SITE_COLLECTION = "max_sites_per_site_collection";
    public static final String SP_MAX_SITES_PER_SITE_COLLECTION_TITLE = "Max number of sites per site collection";
    public static final String SP_MAX_SITES_PER_SITE_COLLECTION_DESCRIPTION = "Setting this will cause the fetcher onlyfetch this many sites per site collection when crawling. Set to -1 for unlimited.";
    public static final String SP_MAX_SITES_PER_SITE_COLLECTION_DEFAULT = "-1";

    public static final String SP_LIST_VIEW_THRESHOLD = "list_view_threshold";
    public static final String SP_LIST_VIEW_THRESHOLD_TITLE = "List view threshold";
    public static final String SP_LIST_VIEW_THRESHOLD_DESCRIPTION = "Set this to your SharePoint farm's list item view threshold. This threshold sets the max amount of list item metadata elements you can fetch at one time. The typical default is 5000 but your SP administrators can set it to a different value. If you see the error \"The attempted operation is prohibited because it exceeds the list view threshold enforced by the administrator\", check with your SP admins to get the correct value.";
    // Matches the typical threshold of 5000 named in the description. The property accepts values
    // from -1 upward.
    public static final String SP_LIST_VIEW_THRESHOLD_DEFAULT = "5000";

    public static final String SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS = "prefetch_file_download_timeout_secs";
    public static final String SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS_TITLE = "Pre-Fetch file download timeout (seconds)";
    public static final String SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS_DESCRIPTION = "When should a file download timeout during the pre-fetch exporter (seconds).";
    // Measured in seconds, unlike the millisecond timeouts around it. The property is hidden,
    // bounded to 1..999999, and not listed in any group.
    public static final String SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS_DEFAULT = "100";

    public static final String SP_MAX_PREFETCH_PARALLEL_JOBS = "max_prefetch_parallel_jobs";
    public static final String SP_MAX_PREFETCH_PARALLEL_JOBS_TITLE = "Max prefetch parallel jobs";
    public static final String SP_MAX_PREFETCH_PARALLEL_JOBS_DESCRIPTION = "This is the max number of prefetch jobs that can be run in parallel. If you are crawling small site collections, then you want to use a bigger number here such as 10 or 20. But if you are crawling large site collections, a smaller number is fine here because most of the work will be done within a each prefetch job.";
    // The default of 10 lies inside the property's 1 to 1000 range.
    public static final String SP_MAX_PREFETCH_PARALLEL_JOBS_DEFAULT = "10";

    public static final String EXCLUDE_FILE_CONTENTS_EXTENSIONS_TITLE = "Exclude extensions from having contents downloaded";
    public static final String EXCLUDE_FILE_CONTENTS_EXTENSIONS_DESCRIPTION = "File extensions of files that will not have their contents downloaded " +
            "when indexing this item. The list item metadata will still be indexed but the file contents will not. " +
            "The comparison is not case sensitive, and you do not have to specify the '.' but it still work if you do. " +
            "For example \"zip\" and \".zip\" are both acceptable. The whitespace will also be trimmed.";
    // This key and the include key below are camelCase, unlike the snake_case keys of most
    // settings here. The "f." prefix is still added to them, and neither has a default.
    public static final String EXCLUDE_FILE_CONTENTS_EXTENSIONS = "excludeContentsExtensions";

    public static final String INCLUDE_FILE_CONTENTS_EXTENSIONS_TITLE = "Include extensions for having contents downloaded";
    public static final String INCLUDE_FILE_CONTENTS_EXTENSIONS_DESCRIPTION = "Only files with these file extensions will not have their contents downloaded " +
            "when indexing this item. The list item metadata will still be indexed but the file contents will not. " +
            "The comparison is not case sensitive, and you do not have to specify the '.' but it still work if you do. " +
            "For example \"zip\" and \".zip\" are both acceptable. The whitespace will also be trimmed.";
    public static final String INCLUDE_FILE_CONTENTS_EXTENSIONS = "includeContentsExtensions";

    public static final String MAX_CONNECTION_PER_HOST_TITLE = "Max Connections Per Host";
    public static final String MAX_CONNECTION_PER_HOST_DESCRIPTION = "The number of max connections per host.";
    // -1 is both the default and the schema minimum for this connection limit and for the total
    // connection limit below.
    public static final String MAX_CONNECTION_PER_HOST_DEFAULT = "-1";
    public static final String MAX_CONNECTION_PER_HOST = "max_connections_per_host";

    public static final String MAX_CONNECTIONS_TITLE = "Max Connections";
    public static final String MAX_CONNECTIONS_DESCRIPTION = "Number of max async http connections.";
    public static final String MAX_CONNECTIONS_DEFAULT = "-1";
    public static final String MAX_CONNECTIONS = "max_connections";

    public static final String POOLED_CONNECTION_IDLE_TIMEOUT_TITLE = "Pooled Connection Idle Timeout";
    public static final String POOLED_CONNECTION_IDLE_TIMEOUT_DESCRIPTION = "The timeout for getting a connection from the pool.";
    // 600000 ms is 10 minutes.
    public static final String POOLED_CONNECTION_IDLE_TIMEOUT_DEFAULT = "600000";
    public static final String POOLED_CONNECTION_IDLE_TIMEOUT = "pooled_connection_idle_timeout";

    public static final String POOLED_CONNECTION_TTL_TITLE = "Pooled Connection TTL";
    public static final String POOLED_CONNECTION_TTL_DESCRIPTION = "The time to live of a connection in the pool.";
    // 360000 ms is 6 minutes, shorter than the 10-minute idle timeout default above.
    public static final String POOLED_CONNECTION_TTL_DEFAULT = "360000";
    public static final String POOLED_CONNECTION_TTL = "pooled_connection_ttl";

    public static final String CONNECT_TIMEOUT_TITLE = "Connect Timeout";
    public static final String CONNECT_TIMEOUT_DESCRIPTION = "The async http connection timeout.";
    // 5000 ms is 5 seconds.
    public static final String CONNECT_TIMEOUT_DEFAULT = "5000";
    public static final String CONNECT_TIMEOUT = "connect_timeout";

    public static final String REQUEST_TIMEOUT_TITLE = "Request Timeout";
    public static final String REQUEST_TIMEOUT_DESCRIPTION = "The async http request timeout.";
    // 300000 ms is 5 minutes, half of the 10-minute services timeout default.
    public static final String REQUEST_TIMEOUT_DEFAULT = "300000";
    public static final String REQUEST_TIMEOUT = "request_timeout";

    public static final String ACL_COMMIT_AFTER_TITLE = "ACL collection auto commit (ms)";
    public static final String ACL_COMMIT_AFTER_DESCRIPTION = "The ACL collection's auto commit value (-1 for never auto commit)";
    public static final String ACL_COMMIT_AFTER_DEFAULT = "1800000"; // 30 minutes
    public static final String ACL_COMMIT_AFTER = "acl_commit_after";

    public static final String CONTENT_COMMIT_AFTER_TITLE = "Content collection auto commit (ms)";
    public static final String CONTENT_COMMIT_AFTER_DESCRIPTION = "The content collection's auto commit value (-1 for never auto commit)";
    // With -1 meaning never auto commit, the content collection gets no auto commit by default,
    // while the ACL collection above commits on its own timer.
    public static final String CONTENT_COMMIT_AFTER_DEFAULT = "-1";
    public static final String CONTENT_COMMIT_AFTER = "content_commit_after";

    public static final String VALIDATE_ON_SAVE = "validate_on_save";
    public static final String VALIDATE_ON_SAVE_TITLE = "Validate on Save";
    public static final String VALIDATE_ON_SAVE_DESCRIPTION = "Validate when you save the datasource.";
    // True by default, so validation runs on save unless the option is turned off.
    public static final String VALIDATE_ON_SAVE_DEFAULT = "true";

    public static final String FETCH_WEBDAV_FILES = "fetch_webdav_files";
    public static final String FETCH_WEBDAV_FILES_TITLE = "Fetch files from WebDAV";
    public static final String FETCH_WEBDAV_FILES_DESCRIPTION = "Some sharepoint sites may have files uploaded through WebDAV that are not a part of any SharePoint lists. " +
            "Set this if you want to crawl these WebDAV files.";
    // False by default, so files uploaded only through WebDAV are left out unless the option is
    // turned on.
    public static final String FETCH_WEBDAV_FILES_DEFAULT = "false";

    public static final String FETCH_TAXONOMIES = "fetch_taxonomies";
    public static final String FETCH_TAXONOMIES_TITLE = "Fetch taxonomies";
    public static final String FETCH_TAXONOMIES_DESCRIPTION = "Expand the taxonomy path of each list item with a taxonomy field.";
    public static final String FETCH_TAXONOMIES_DEFAULT = "false";

    public static final String FBA_ENABLED = "fba_enabled";
    public static final String FBA_ENABLED_TITLE = "Use Forms Based Auth";
    public static final String FBA_ENABLED_DESCRIPTION = "Use forms based authentication.";
    // False by default, like the taxonomy option above it.
    public static final String FBA_ENABLED_DEFAULT = "false";

    // The only field whose schema comes from CommonSchemaPropertyMetadata. Every other reference
    // in this file points at AndaCommonProps.
    @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;

    // Holds the nested settings object, whose declared type carries the whole property schema
    // below. No code in this class assigns it, so it stays null until something outside sets it.
    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private SharepointProps properties;

    // The covariant return narrows BaseConfig's property type to the nested class, so callers of
    // this config get the SharePoint-specific type.
    @Override
    public SharepointProps getProperties() {
        // Returns the field itself rather than a copy, so changes made through the result show up
        // here as well.
        return properties;
    }

    // Each group pairs a label with the property names shown in that section. Names with "f."
    // match the prefixed declarations below. Bare names such as depth or chunkSize are not
    // declared in this class, except parserRetryCount. The hidden properties (XML logging, entity
    // replacement, SharePoint Online, prefetch download timeout, multi-table crawlDB and bulk
    // import format) are not listed in any group.
    @SuppressWarnings("UnusedDeclaration")
    @Annotations.SchemaPropertyGroups({
            // Besides the credentials, this section also lists SSL, services timeout, header
            // debugging, prepended-ID and validate-on-save options.
            @Annotations.SchemaPropertyGroup(label = "Authentication", properties = {
                    "f." + SP_USERNAME_PROP,
                    "f." + SP_PASSWORD_PROP,
                    "f." + SP_DOMAIN_PROP,
                    "f." + FBA_ENABLED,
                    "f." + SP_AVOID_SSL_HOSTNAME_VERIFICATION,
                    "f." + SP_SERVICES_TIMEOUT,
                    "f." + SP_ENABLE_HTTP_HEADERS_DEBUGGING,
                    "f." + SP_REMOVE_PREPENDED_IDS,
                    "f." + VALIDATE_ON_SAVE
            }),
            @Annotations.SchemaPropertyGroup(label = "Security Trimming", properties = {"enable_security_trimming"}),
            @Annotations.SchemaPropertyGroup(label = "Limit Documents", properties = {
                    "includeRegexes",
                    "excludeRegexes",
                    "includeExtensions",
                    "excludeExtensions",
                    "f." + EXCLUDE_FILE_CONTENTS_EXTENSIONS,
                    "f." + INCLUDE_FILE_CONTENTS_EXTENSIONS,
                    "depth",
                    "maxItems",
                    "f." + MAX_SIZE_BYTES_PROP,
                    "f." + MIN_SIZE_BYTES_PROP,
                    "f." + SP_FETCH_ALL_SITE_COLLECTIONS,
                    "f." + SP_MAX_SITE_COLLECTIONS,
                    "f." + SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION,
                    "f." + SP_MAX_SITES_PER_SITE_COLLECTION,
                    "f." + SP_LIST_VIEW_THRESHOLD,
                    "f." + FETCH_WEBDAV_FILES,
                    "f." + FETCH_TAXONOMIES,
                    "delete",
                    "deleteErrorsAfter"
            }),
            @Annotations.SchemaPropertyGroup(label = "Dedupe", properties = {
                    "dedupe",
                    "dedupeSaveSignature",
                    "dedupeField",
                    "dedupeScript"}),
            @Annotations.SchemaPropertyGroup(label = "Recrawl Rules", properties = {
                    "refreshAll",
                    "refreshStartLinks",
                    "refreshErrors",
                    "refreshOlderThan",
                    "refreshIDPrefixes",
                    "refreshIDRegexes",
                    "refreshScript",
                    "forceRefresh"}),

            @Annotations.SchemaPropertyGroup(label = "Crawl Performance", properties = {
                    "chunkSize",
                    "fetchThreads",
                    "fetchDelayMS",
                    "emitThreads",
                    "retryEmit",
                    "failFastOnStartLinkFailure",
                    "parserRetryCount",
                    "f." + SP_PREFETCH_NUM_THREADS,
                    "f." + SP_MAX_PREFETCH_PARALLEL_JOBS,
                    "f." + MAX_CONNECTION_PER_HOST,
                    "f." + MAX_CONNECTIONS,
                    "f." + POOLED_CONNECTION_IDLE_TIMEOUT,
                    "f." + POOLED_CONNECTION_TTL,
                    "f." + CONNECT_TIMEOUT,
                    "f." + REQUEST_TIMEOUT,
                    "f." + RETRY_ATTEMPTS,
                    "f." + RETRY_MAX_WAIT_MS,
                    "f." + RETRY_BACKOFF_DELAY_MS,
                    "f." + RETRY_BACKOFF_MAX_DELAY_MS,
                    "f." + RETRY_BACKOFF_DELAY_FACTOR,
                    "f." + CONTENT_COMMIT_AFTER,
                    "f." + ACL_COMMIT_AFTER
            }),
            @Annotations.SchemaPropertyGroup(label = "Crawl History", properties = {
                    "crawlDBType",
                    "commitAfterItems",
                    "indexCrawlDBToSolr",
                    "aliasExpiration" }),
            @Annotations.SchemaPropertyGroup(label = "Field Mapping", properties = {"initial_mapping"})
    })
    @Annotations.SchemaPropertyOverrides(values = {
            @Annotations.SchemaPropertyOverride(field = "startLinks", description = START_LINKS_DESCRIPTION, required = true),
            @Annotations.SchemaPropertyOverride(field = "enable_security_trimming", required = true)
    })
    private static class SharepointProps extends AndaBaseProps {
        // This field and the seven after it declare no schema data of their own. Each takes its
        // definition from AndaCommonProps. The enable_security_trimming override above marks
        // security trimming as required, and it gets a group of its own.
        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private SharepointSecurityTrimmingProps enableSecurityTrimming;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> excludeExtensions;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> excludeRegexes;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> includeExtensions;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> includeRegexes;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private String rewriteLinkScript;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean diagnosticMode;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean trackEmbeddedIDs;

        // Required, with no default. It pairs with the password below, which is also required.
        @Annotations.SchemaProperty(name = "f." + SP_USERNAME_PROP, title = SP_USERNAME_TITLE,
            description = SP_USERNAME_DESCRIPTION, required = true)
        private String username;

        @Annotations.SchemaProperty(name = "f." + SP_PASSWORD_PROP, title = SP_PASSWORD_TITLE,
            description = SP_PASSWORD_DESCRIPTION, required = true, hints = {"secret"})
        private String password;

        // The only primitive boolean among the settings. When nothing sets it, it is false rather
        // than null, unlike the Boolean fields.
        @Annotations.SchemaProperty(name = "f." + FBA_ENABLED, title = FBA_ENABLED_TITLE,
                description = FBA_ENABLED_DESCRIPTION, defaultValue = FBA_ENABLED_DEFAULT)
        private boolean fbaEnabled;

        @Annotations.SchemaProperty(name = "f." + SP_DOMAIN_PROP, title = SP_DOMAIN_TITLE,
                description = SP_DOMAIN_DESCRIPTION)
        private String domain;

        // No IntegerProperty bounds are declared here, so the only limit is the Integer range, up
        // to 2147483647 bytes, about 2 GiB.
        @Annotations.SchemaProperty(name = "f." + MAX_SIZE_BYTES_PROP, title = MAX_SIZE_BYTES_TITLE,
            description = MAX_SIZE_BYTES_DESCRIPTION, defaultValue = MAX_SIZE_BYTES_DEFAULT)
        private Integer maxSizeBytes;

        @Annotations.SchemaProperty(name = "f." + MIN_SIZE_BYTES_PROP, title = MIN_SIZE_BYTES_TITLE,
            description = MIN_SIZE_BYTES_DESCRIPTION, defaultValue = MIN_SIZE_BYTES_DEFAULT)
        private Integer minSizeBytes;

        @Annotations.SchemaProperty(name = "f." + SP_AVOID_SSL_HOSTNAME_VERIFICATION,
            title = SP_AVOID_SSL_HOSTNAME_VERIFICATION_TITLE,
            description = SP_AVOID_SSL_HOSTNAME_VERIFICATION_DESCRIPTION,
            defaultValue = SP_AVOID_SSL_HOSTNAME_VERIFICATION_DEFAULT)
        private Boolean avoidSslHostnameVerification;

        // Declared Long although its default, 600000, fits comfortably in an int.
        @Annotations.SchemaProperty(name = "f." + SP_SERVICES_TIMEOUT,
            title = SP_SERVICES_TIMEOUT_TITLE,
            description = SP_SERVICES_TIMEOUT_DESCRIPTION,
            defaultValue = SP_SERVICES_TIMEOUT_DEFAULT,
            hints = {"advanced"})
        private Long sharepointServicesTimeout;

        @Annotations.SchemaProperty(name = "f." + SP_ENABLE_HTTP_HEADERS_DEBUGGING,
            title = SP_ENABLE_HTTP_HEADERS_DEBUGGING_TITLE,
            description = SP_ENABLE_HTTP_HEADERS_DEBUGGING_DESCRIPTION,
            defaultValue = SP_ENABLE_HTTP_HEADERS_DEBUGGING_DEFAULT,
            hints = {"advanced"})
        private Boolean enableHttpHeadersDebugging;

        @Annotations.SchemaProperty(name = "f." + SP_REMOVE_PREPENDED_IDS,
            title = SP_REMOVE_PREPENDED_IDS_TITLE,
            description = SP_REMOVE_PREPENDED_IDS_DESCRIPTION,
            defaultValue = SP_REMOVE_PREPENDED_IDS_DEFAULT,
            hints = {"advanced"})
        private Boolean removePrependedIds;

        @Annotations.SchemaProperty(name = "f." + SP_LOG_SHAREPOINT_XML,
            title = SP_LOG_SHAREPOINT_XML_TITLE,
            description = SP_LOG_SHAREPOINT_XML_DESCRIPTION,
            defaultValue = SP_LOG_SHAREPOINT_XML_DEFAULT,
            hints = {"advanced", "hidden"})
        private Boolean logSharepointXml;

        @Annotations.SchemaProperty(name = "f." + SP_REPLACE_INVALID_XML_ENTITIES,
            title = SP_REPLACE_INVALID_XML_ENTITIES_TITLE,
            description = SP_REPLACE_INVALID_XML_ENTITIES_DESCRIPTION,
            defaultValue = SP_REPLACE_INVALID_XML_ENTITIES_DEFAULT,
            hints = {"advanced", "hidden"})
        private Boolean replaceInvalidXmlEntities;

        @Annotations.SchemaProperty(name = "f." + SP_SHAREPOINT_ONLINE,
                title = SP_SHAREPOINT_ONLINE_TITLE,
                defaultValue = SP_SHAREPOINT_ONLINE_DEFAULT,
                hints = {"hidden"})
        private Boolean sharepointOnline;

        // Declared with a literal name, not a constant, and without the "f." prefix. With minimum
        // 0, maximum 99 and exclusiveMaximum set, the accepted values run from 0 through 98. The
        // default of 0 means no retries.
        @Annotations.SchemaProperty(name = "parserRetryCount",
            description = "The maximum number of times the configured parser will try getting content before giving up",
            title = "Max Parser Retries",
            defaultValue = "0")
        @Annotations.IntegerProperty(minimum = 0,
            maximum = 99,
            exclusiveMaximum = true)
        private Integer parserRetryCount;

        // Bounded to 1..1000, so at least one prefetch thread is always configured.
        @Annotations.SchemaProperty(name = "f." + SP_PREFETCH_NUM_THREADS,
            title = SP_PREFETCH_NUM_THREADS_TITLE,
            description = SP_PREFETCH_NUM_THREADS_DESCRIPTION,
            defaultValue = SP_PREFETCH_NUM_THREADS_DEFAULT)
        @Annotations.IntegerProperty(minimum = 1,
            maximum = 1000)
        private Integer prefetchNumThreads;

        @Annotations.SchemaProperty(name = "f." + SP_MAX_PREFETCH_PARALLEL_JOBS,
            title = SP_MAX_PREFETCH_PARALLEL_JOBS_TITLE,
            description = SP_MAX_PREFETCH_PARALLEL_JOBS_DESCRIPTION,
            defaultValue = SP_MAX_PREFETCH_PARALLEL_JOBS_DEFAULT)
        @Annotations.IntegerProperty(minimum = 1,
            maximum = 1000)
        private Integer maxPrefetchParallelJobs;

        @Annotations.SchemaProperty(name = "f." + SP_FETCH_ALL_SITE_COLLECTIONS,
            title = SP_FETCH_ALL_SITE_COLLECTIONS_TITLE,
            description = SP_FETCH_ALL_SITE_COLLECTIONS_DESCRIPTION,
            defaultValue = SP_FETCH_ALL_SITE_COLLECTIONS_DEFAULT)
        @Annotations.BooleanProperty()
        private Boolean fetchAllSiteCollections;

        // Bounded from -1 up to 99999999. Values of -1 fall back to fetching all collections, per
        // the description.
        @Annotations.SchemaProperty(name = "f." + SP_MAX_SITE_COLLECTIONS,
            title = SP_MAX_SITE_COLLECTIONS_TITLE,
            description = SP_MAX_SITE_COLLECTIONS_DESCRIPTION,
            defaultValue = SP_MAX_SITE_COLLECTIONS_DEFAULT)
        @Annotations.IntegerProperty(minimum = -1,
            maximum = 99999999)
        private Integer maxSiteCollections;

        // Only a lower bound of -1 is set, so any value up to the Integer maximum is accepted.
        @Annotations.SchemaProperty(name = "f." + SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION,
            title = SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION_TITLE,
            description = SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION_DESCRIPTION,
            defaultValue = SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION_DEFAULT)
        @Annotations.IntegerProperty(minimum = -1)
        private Integer maxListItemsPerSiteCollection;

        @Annotations.SchemaProperty(name = "f." + SP_MAX_SITES_PER_SITE_COLLECTION,
            title = SP_MAX_SITES_PER_SITE_COLLECTION_TITLE,
            description = SP_MAX_SITES_PER_SITE_COLLECTION_DESCRIPTION,
            defaultValue = SP_MAX_SITES_PER_SITE_COLLECTION_DEFAULT)
        @Annotations.IntegerProperty(minimum = -1)
        private Integer maxSitesPerSiteCollection;

        @Annotations.SchemaProperty(name = "f." + SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS,
            title = SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS_TITLE,
            description = SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS_DESCRIPTION,
            defaultValue = SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS_DEFAULT,
            hints = {"hidden"})
        @Annotations.IntegerProperty(minimum = 1, maximum = 999999)
        private Integer prefetchFileDownloadTimeoutSecs;

        // No default is given, so the list is absent unless configured. The include list below is
        // declared the same way.
        @Annotations.SchemaProperty(name = "f." + EXCLUDE_FILE_CONTENTS_EXTENSIONS,
            title = EXCLUDE_FILE_CONTENTS_EXTENSIONS_TITLE,
            description = EXCLUDE_FILE_CONTENTS_EXTENSIONS_DESCRIPTION)
        private List<String> excludeFileContentsExtensions;

        @Annotations.SchemaProperty(name = "f." + INCLUDE_FILE_CONTENTS_EXTENSIONS,
            title = INCLUDE_FILE_CONTENTS_EXTENSIONS_TITLE,
            description = INCLUDE_FILE_CONTENTS_EXTENSIONS_DESCRIPTION)
        private List<String> includeFileContentsExtensions;

        // A lower bound of -1 and no upper bound, with 5000 as the default.
        @Annotations.SchemaProperty(name = "f." + SP_LIST_VIEW_THRESHOLD,
            title = SP_LIST_VIEW_THRESHOLD_TITLE,
            description = SP_LIST_VIEW_THRESHOLD_DESCRIPTION,
            defaultValue = SP_LIST_VIEW_THRESHOLD_DEFAULT)
        @Annotations.IntegerProperty(minimum = -1)
        private Integer listViewThreshold;

        // The constant names here are qualified with SharepointConfig, which means the same as the
        // unqualified form used elsewhere in this nested class. This property and the five after
        // it accept values from -1 upward, with no upper bound.
        @Annotations.SchemaProperty(name = "f." + SharepointConfig.MAX_CONNECTION_PER_HOST,
            title = SharepointConfig.MAX_CONNECTION_PER_HOST_TITLE,
            description = SharepointConfig.MAX_CONNECTION_PER_HOST_DESCRIPTION,
            defaultValue = SharepointConfig.MAX_CONNECTION_PER_HOST_DEFAULT)
        @Annotations.IntegerProperty(minimum = -1)
        private Integer maxConnectionsPerHost;

        @Annotations.SchemaProperty(name = "f." + SharepointConfig.MAX_CONNECTIONS,
            title = SharepointConfig.MAX_CONNECTIONS_TITLE,
            description = SharepointConfig.MAX_CONNECTIONS_DESCRIPTION,
            defaultValue = SharepointConfig.MAX_CONNECTIONS_DEFAULT)
        @Annotations.IntegerProperty(minimum = -1)
        private Integer maxConnections;

        @Annotations.SchemaProperty(name = "f." + SharepointConfig.POOLED_CONNECTION_IDLE_TIMEOUT,
            title = SharepointConfig.POOLED_CONNECTION_IDLE_TIMEOUT_TITLE,
            description = SharepointConfig.POOLED_CONNECTION_IDLE_TIMEOUT_DESCRIPTION,
            defaultValue = SharepointConfig.POOLED_CONNECTION_IDLE_TIMEOUT_DEFAULT)
        @Annotations.IntegerProperty(minimum = -1)
        private Integer pooledConnectionIdleTimeout;

        @Annotations.SchemaProperty(name = "f." + SharepointConfig.POOLED_CONNECTION_TTL,
            title = SharepointConfig.POOLED_CONNECTION_TTL_TITLE,
            description = SharepointConfig.POOLED_CONNECTION_TTL_DESCRIPTION,
            defaultValue = SharepointConfig.POOLED_CONNECTION_TTL_DEFAULT)
        @Annotations.IntegerProperty(minimum = -1)
        private Integer pooledConnectionTtl;

        @Annotations.SchemaProperty(name = "f." + SharepointConfig.CONNECT_TIMEOUT,
            title = SharepointConfig.CONNECT_TIMEOUT_TITLE,
            description = SharepointConfig.CONNECT_TIMEOUT_DESCRIPTION,
            defaultValue = SharepointConfig.CONNECT_TIMEOUT_DEFAULT)
        @Annotations.IntegerProperty(minimum = -1)
        private Integer connectTimeout;

        @Annotations.SchemaProperty(name = "f." + SharepointConfig.REQUEST_TIMEOUT,
            title = SharepointConfig.REQUEST_TIMEOUT_TITLE,
            description = SharepointConfig.REQUEST_TIMEOUT_DESCRIPTION,
            defaultValue = SharepointConfig.REQUEST_TIMEOUT_DEFAULT)
        @Annotations.IntegerProperty(minimum = -1)
        private Integer requestTimeout;

        // Accepts values from 1 to 99999, so the retry count can never be zero or negative.
        @Annotations.SchemaProperty(
            title = RETRY_ATTEMPTS_TITLE,
            name = "f." + RETRY_ATTEMPTS,
            description = RETRY_ATTEMPTS_DESC,
            defaultValue = RETRY_ATTEMPTS_DEFAULT
        )
        @Annotations.IntegerProperty(
            minimum = 1,
            maximum = 99999
        )
        private Integer retryAttempts;

        // Declared Long, although the maximum of 99999999 would also fit in an int.
        @Annotations.SchemaProperty(
            title = RETRY_MAX_WAIT_MS_TITLE,
            name = "f." + RETRY_MAX_WAIT_MS,
            description = RETRY_MAX_WAIT_MS_DESC,
            defaultValue = RETRY_MAX_WAIT_MS_DEFAULT
        )
        @Annotations.IntegerProperty(
            minimum = 0,
            maximum = 99999999
        )
        private Long retryMaxWaitMs;

        // The maximum 9999999999 exceeds Integer.MAX_VALUE (2147483647), so it needs the L suffix
        // and a Long field. The max-delay property below uses the same range.
        @Annotations.SchemaProperty(
            title = RETRY_BACKOFF_DELAY_MS_TITLE,
            name = "f." + RETRY_BACKOFF_DELAY_MS,
            description = RETRY_BACKOFF_DELAY_MS_DESC,
            defaultValue = RETRY_BACKOFF_DELAY_MS_DEFAULT
        )
        @Annotations.IntegerProperty(
            minimum = 0,
            maximum = 9999999999L
        )
        private Long retryBackoffDelayMs;

        @Annotations.SchemaProperty(
            title = RETRY_BACKOFF_MAX_DELAY_MS_TITLE,
            name = "f." + RETRY_BACKOFF_MAX_DELAY_MS,
            description = RETRY_BACKOFF_MAX_DELAY_MS_DESC,
            defaultValue = RETRY_BACKOFF_MAX_DELAY_MS_DEFAULT
        )
        @Annotations.IntegerProperty(
            minimum = 0,
            maximum = 9999999999L
        )
        private Long retryBackoffMaxDelayMs;

        // Uses NumberProperty rather than IntegerProperty because the factor is fractional. The
        // Double field holds the default 1.2.
        @Annotations.SchemaProperty(
            title = RETRY_BACKOFF_DELAY_FACTOR_TITLE,
            name = "f." + RETRY_BACKOFF_DELAY_FACTOR,
            description = RETRY_BACKOFF_DELAY_FACTOR_DESC,
            defaultValue = RETRY_BACKOFF_DELAY_FACTOR_DEFAULT
        )
        @Annotations.NumberProperty(
            maximum = 9999.00,
            minimum = 1.00
        )
        private Double retryBackoffFactor;

        // Declared with the title attribute first, as the retry properties are. Its default is
        // true.
        @Annotations.SchemaProperty(
            title = VALIDATE_ON_SAVE_TITLE,
            name = "f." + VALIDATE_ON_SAVE,
            description = VALIDATE_ON_SAVE_DESCRIPTION,
            defaultValue = VALIDATE_ON_SAVE_DEFAULT
        )
        private Boolean validateOnSave;

        // Declared with inline literals rather than constants. It defaults to "true", carries the
        // "hidden" hint and has no "f." prefix.
        @Annotations.SchemaProperty(
                name = "multiTableCrawlDB",
                title = "Multi Table CrawlDB",
                description = "Use the multi-table crawlDB implementation.",
                defaultValue = "true",
        hints = {"hidden"})
        private Boolean multiTableCrawlDB;

        // The default is a JSON array string with exactly two headers, "type" and "mapdbIndex".
        // That satisfies the at-least-two rule the description states.
        @Annotations.SchemaProperty(
            name = "bulkImportCsvFormat",
            title = "Bulk Import CSV Fomrat",
            description = "Specified only for bulk import connectors. A list of the bulk import csv headers which will be saved into the signature. "
                + "Must have at least 2 headers."
                + "The first value will be the fetch item ID, the second item is the parent ID. Each item will be stored in the signature.",
            hints = {"hidden"}
        )
        @Annotations.ArrayProperty(
            defaultValue = "[\"type\",\"mapdbIndex\"]")
        private List<String> bulkImportCsvFormat;

        // Defaults to false. Listed in the Limit Documents section.
        @Annotations.SchemaProperty(
            title = SharepointConfig.FETCH_WEBDAV_FILES_TITLE,
            name = "f." + FETCH_WEBDAV_FILES,
            description = FETCH_WEBDAV_FILES_DESCRIPTION,
            defaultValue = FETCH_WEBDAV_FILES_DEFAULT
        )
        private Boolean fetchWebdavFiles;

        // The 1800000 ms default fits an Integer. A lower bound of -1 permits the never-commit
        // value named in the description.
        @Annotations.SchemaProperty(name = "f." + ACL_COMMIT_AFTER,
            title = ACL_COMMIT_AFTER_TITLE,
            description = ACL_COMMIT_AFTER_DESCRIPTION,
            defaultValue = ACL_COMMIT_AFTER_DEFAULT)
        @Annotations.IntegerProperty(minimum = -1)
        private Integer aclCommitAfter;

        // Same bounds as the ACL setting, but its default of -1 turns auto commit off.
        @Annotations.SchemaProperty(name = "f." + CONTENT_COMMIT_AFTER,
            title = CONTENT_COMMIT_AFTER_TITLE,
            description = CONTENT_COMMIT_AFTER_DESCRIPTION,
            defaultValue = CONTENT_COMMIT_AFTER_DEFAULT)
        @Annotations.IntegerProperty(minimum = -1)
        private Integer contentCommitAfter;

        // Defaults to false. Listed in the Limit Documents section next to the WebDAV option.
        @Annotations.SchemaProperty(
            title = SharepointConfig.FETCH_TAXONOMIES_TITLE,
            name = "f." + FETCH_TAXONOMIES,
            description = FETCH_TAXONOMIES_DESCRIPTION,
            defaultValue = FETCH_TAXONOMIES_DEFAULT
        )
        private Boolean fetchTaxonomies;
    }
}
