/*
 * Describes, through schema annotations, the settings for a crawler of SharePoint Online sites,
 * with each setting's key, title, help text, default value, UI hints and numeric bounds. Most
 * settings have a set of public string constants on the outer class, and annotation attributes and
 * group lists both use them. That keeps a setting's field and its entry in the group list tied to
 * one string. The nested SharepointProps class holds the typed values, which getProperties
 * returns. Groups on that class sort settings into labelled sections by matching name strings, so
 * every group entry must equal a field's name attribute.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.BooleanProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

/**
 * The schema's title, type and description all come from constants below. The class-level
 * overrides give default values to the inherited category and type_description fields. As a
 * result, DESCRIPTION appears twice: once as the schema description and once as the default of
 * type_description.
 */
@Annotations.Schema(title = SharepointOnlineConfig.TITLE, type = SharepointOnlineConfig.TYPE, description = SharepointOnlineConfig.DESCRIPTION)
@Annotations.SchemaPropertyOverrides(values = {
        @Annotations.SchemaPropertyOverride(field = "category", defaultValue = SharepointOnlineConfig.CATEGORY),
        @Annotations.SchemaPropertyOverride(field = "type_description", defaultValue = SharepointOnlineConfig.DESCRIPTION),
})
public class SharepointOnlineConfig extends BaseConfig {

    // Annotation attributes must be compile-time constant expressions, which is why every value
    // below is a static final String literal or a concatenation of literals rather than something
    // computed at run time.
    public static final String TITLE = "Sharepoint Online (v1 optimized)";
    public static final String TYPE = "sharepoint.online-optimized";
    public static final String DESCRIPTION = "A crawler for Sharepoint online - Using sharepoint Rest";
    public static final String CATEGORY = "Repository";

    // This constant's only use is in the startLinks override on SharepointProps, which also marks
    // start links as required.
    public static final String START_LINKS_DESCRIPTION = "Sharepoint Site Collections and Sites are allowed.";

    // Most settings follow this pattern: a key, a title and a description, and often a default.
    // The schema name is the key with an "f." prefix, so this one becomes f.username, both on the
    // field and in the Authentication group list.
    public static final String SP_USERNAME_PROP = "username";
    public static final String SP_USERNAME_TITLE = "Sharepoint username";
    public static final String SP_USERNAME_DESCRIPTION = "Name of a Sharepoint user who has the required permissions to access Sharepoint via the REST API. This user must be registered with the Sharepoint Online authentication server; it is not necessarily the same as the user in Active Directory or LDAP.";

    // The matching field carries the "secret" hint, while the username field does not, so only the
    // password is marked for masking in the schema.
    public static final String SP_PASSWORD_PROP = "password";
    public static final String SP_PASSWORD_TITLE = "Sharepoint password";
    public static final String SP_PASSWORD_DESCRIPTION = "Password for the Sharepoint user.";

    // Unlike most keys here, this one is camel case. The schema name is f.adfsStsIssuerURI while
    // the Java field is adfsStsIssuerUri. Group matching uses the string, not the field name, so
    // only the string matters there.
    public static final String SP_ADFS_STS_ISSUER_URI = "adfsStsIssuerURI";
    public static final String SP_ADFS_STS_ISSUER_URI_TITLE = "ADFS STS Issuer URI";
    public static final String SP_ADFS_STS_ISSUER_URI_DESCRIPTION = "The IssuerURI is used to by the authentication platform to locate the namespace that the token is designated for.";

    // The userAgent field takes its default from USER_AGENT_DEFAULT. No SchemaPropertyGroup lists
    // f.user_agent, although the other connection and authentication settings appear in the
    // Authentication group.
    public static final String USER_AGENT = "user_agent";
    public static final String USER_AGENT_DESCRIPTION = "The user agent header decorates the http traffic. This is important for preventing hard rate limiting by SharePoint Online.";
    public static final String USER_AGENT_TITLE= "User agent";
    public static final String USER_AGENT_DEFAULT = "ISV|ExampleCorp|Fusion/4.2";

    // The app authentication block covers seven settings: client ID, PFX, PFX password, client
    // secret, refresh token, tenant and login endpoint. Only the PFX, PFX password and client
    // secret fields carry the "secret" hint.
    public static final String SP_APP_AUTH_CLIENT_ID = "app_auth_client_id";
    public static final String SP_APP_AUTH_CLIENT_ID_DESCRIPTION = "When you want to use app authentication, this is the client ID of your application.";
    public static final String SP_APP_AUTH_CLIENT_ID_TITLE= "App Auth Client ID";

    public static final String SP_APP_AUTH_PFX = "app_auth_pfx";
    // In Java source, "\\n" yields a backslash followed by n, not a newline. The help text
    // therefore shows the literal shell command tr -d '\n' that strips newlines from the base64
    // output.
    public static final String SP_APP_AUTH_PFX_DESCRIPTION = "The base64 encoded value of your X509 PFX certificate file. -- To get this in Linux (bash): base64 cert.pfx | tr -d '\\n' -- To get this in Windows (powershell): [Convert]::ToBase64String([IO.File]::ReadAllBytes('cert.pfx'))";
    public static final String SP_APP_AUTH_PFX_TITLE= "App Base64 Encoded x509 PFX Certificate";

    public static final String SP_APP_AUTH_PFX_PASSWORD = "app_auth_pfx_password";
    public static final String SP_APP_AUTH_PFX_PASSWORD_DESCRIPTION = "The password of the x509 pfx certificate.";
    public static final String SP_APP_AUTH_PFX_PASSWORD_TITLE= "App X509 Certificate Password";

    public static final String SP_APP_AUTH_CLIENT_SECRET = "app_auth_client_secret";
    public static final String SP_APP_AUTH_CLIENT_SECRET_DESCRIPTION = "Applicable to SharePoint Online OAuth App-Auth only. The Azure client ID of your application.";
    public static final String SP_APP_AUTH_CLIENT_SECRET_TITLE= "Azure AD Client Secret";

    public static final String SP_APP_AUTH_REFERSH_TOKEN = "app_auth_refresh_token";
    // Two literals joined with + still form a constant expression, so the whole text can serve as
    // an annotation attribute on the refresh token field.
    public static final String SP_APP_AUTH_REFERSH_TOKEN_DESCRIPTION = "Applicable to SharePoint Online OAuth App-Auth only. This is a refresh token which is reusable for up to 12 hours. You must obtain a new token" +
            "using the OAuth login process if the token becomes expired.";
    public static final String SP_APP_AUTH_REFERSH_TOKEN_TITLE= "App auth refresh token";

    public static final String SP_APP_AUTH_TENANT = "app_auth_tenant";
    public static final String SP_APP_AUTH_TENANT_DESCRIPTION = "The Office365 tenant of the app. E.g. exampleapp.onmicrosoft.com";
    public static final String SP_APP_AUTH_TENANT_TITLE= "App Auth Tenant";

    public static final String SP_APP_AUTH_AZURE_LOGIN_ENDPOINT = "app_auth_azure_login_endpoint";
    public static final String SP_APP_AUTH_AZURE_LOGIN_ENDPOINT_DESCRIPTION = "The azure login endpoint to use.";
    public static final String SP_APP_AUTH_AZURE_LOGIN_ENDPOINT_TITLE= "App Auth Azure Login Endpoint";
    // This is the only default in the class that is a full URL. The field that uses it also
    // carries the "advanced" hint.
    public static final String SP_APP_AUTH_AZURE_LOGIN_ENDPOINT_DEFAULT = "https://login.windows.net";

    public static final String SP_LOGIN_COOKIE_REFRESH_RATE_MS = "loginCookieRefreshRateMs";
    public static final String SP_LOGIN_COOKIE_REFRESH_RATE_MS_TITLE = "SharePoint Online Cookie Refresh Rate (ms)";
    public static final String SP_LOGIN_COOKIE_REFRESH_RATE_MS_DESCRIPTION = "The amount of time in milliseconds to re-use a SharePoint online cookie until fetching a new one. Ideally this will be set to a small bit less than the max of the Cookies.";
    // 10800000 ms = 3 × 60 × 60 × 1000, that is 3 hours. The field's annotation writes the literal
    // "10800000" instead of naming this constant. The two are equal now, but they are separate
    // strings, so editing one does not change the other.
    public static final String SP_LOGIN_COOKIE_REFRESH_RATE_MS_DEFAULT = "10800000";

    // The Active Directory username and password fields are both hinted "advanced" and "hidden".
    // The domain field has no hints, and the DNS suffix field is only "hidden".
    public static final String SP_AD_USERNAME_PROP = "adUsername";
    public static final String SP_AD_USERNAME_TITLE = "Active Directory Username";
    public static final String SP_AD_USERNAME_DESCRIPTION = "The active directory account username.";

    public static final String SP_AD_PASSWORD_PROP = "adPassword";
    public static final String SP_AD_PASSWORD_TITLE = "Active Directory Password";
    public static final String SP_AD_PASSWORD_DESCRIPTION = "The active directory account password.";

    // The domain and DNS suffix help texts each give an example value for their format. Neither
    // field declares a default.
    public static final String SP_DOMAIN_PROP = "domain";
    public static final String SP_DOMAIN_TITLE = "NetBIOS domain";
    public static final String SP_DOMAIN_DESCRIPTION = "The NETBIOS domain for the network. Example: EXAMPLECORP";

    public static final String SP_DNS_SUFFIX_PROP = "dnsSuffix";
    public static final String SP_DNS_SUFFIX_TITLE = "Domain DNS suffix";
    public static final String SP_DNS_SUFFIX_DESCRIPTION = "The DNS suffix of the network. Example: examplecorp.example";

    // MAX and MIN size map to Integer fields without a schema bound. Nothing here stops the
    // minimum from exceeding the maximum, so keeping minimum ≤ maximum falls to whoever sets them.
    public static final String MAX_SIZE_BYTES_PROP = "maxSizeBytes";
    public static final String MAX_SIZE_BYTES_TITLE = "Maximum file size (bytes)";
    public static final String MAX_SIZE_BYTES_DESCRIPTION = "Maximum size, in bytes, of a document to crawl.";
    // 4194304 = 4 × 1024 × 1024, which matches the trailing "4M". Because the field is an Integer,
    // the largest value it can hold is 2147483647 bytes.
    public static final String MAX_SIZE_BYTES_DEFAULT = "4194304"; // 4M

    public static final String MIN_SIZE_BYTES_PROP = "minSizeBytes";
    public static final String MIN_SIZE_BYTES_TITLE = "Minimum file size (bytes)";
    public static final String MIN_SIZE_BYTES_DESCRIPTION = "Minimum size, in bytes, of a document to crawl.";
    public static final String MIN_SIZE_BYTES_DEFAULT = "0";

    public static final String SP_AVOID_SSL_HOSTNAME_VERIFICATION = "avoid_ssl_hostname_verification";
    // The title string includes its leading and trailing spaces, and the schema carries them as
    // written.
    public static final String SP_AVOID_SSL_HOSTNAME_VERIFICATION_TITLE = " Avoid SSL hostname verification ";
    public static final String SP_AVOID_SSL_HOSTNAME_VERIFICATION_DESCRIPTION = "Enable this in cases when the CN on the SSL certificate does not match the host name of the server.";
    // Boolean defaults are given as the strings "true" or "false", because the defaultValue
    // attribute used throughout this class takes a String.
    public static final String SP_AVOID_SSL_HOSTNAME_VERIFICATION_DEFAULT = "false";

    public static final String SP_SERVICES_TIMEOUT = "sharepoint_services_timeout";
    public static final String SP_SERVICES_TIMEOUT_TITLE = "Sharepoint services timeout";
    public static final String SP_SERVICES_TIMEOUT_DESCRIPTION = "Time in milliseconds to wait for a server response.";
    // 600000 ms is 10 minutes. The field holding it is a Long with the "advanced" hint.
    public static final String SP_SERVICES_TIMEOUT_DEFAULT = "600000";

    public static final String SP_ENABLE_HTTP_HEADERS_DEBUGGING = "enable_http_headers_debugging";
    public static final String SP_ENABLE_HTTP_HEADERS_DEBUGGING_TITLE = "Enable HTTP headers debugging";
    public static final String SP_ENABLE_HTTP_HEADERS_DEBUGGING_DESCRIPTION = "Prints DEBUG level information to the logs.";
    public static final String SP_ENABLE_HTTP_HEADERS_DEBUGGING_DEFAULT = "false";

    // The default is "true", so this is one of the few boolean settings here that is on unless
    // turned off.
    public static final String SP_REMOVE_PREPENDED_IDS = "remove_prepended_ids";
    public static final String SP_REMOVE_PREPENDED_IDS_TITLE = "Remove prepended IDs";
    public static final String SP_REMOVE_PREPENDED_IDS_DESCRIPTION = "If fields have been defined to include PrependIds, this option will remove those IDs before indexing.";
    public static final String SP_REMOVE_PREPENDED_IDS_DEFAULT = "true";

    // The SOAP XML logging switch and the XML entity replacement switch below are both hinted
    // "advanced" and "hidden", and no group lists either one.
    public static final String SP_LOG_SHAREPOINT_XML = "log_sharepoint_xml";
    public static final String SP_LOG_SHAREPOINT_XML_DEFAULT = "false";
    public static final String SP_LOG_SHAREPOINT_XML_TITLE = "Log Sharepoint Soap XML";
    public static final String SP_LOG_SHAREPOINT_XML_DESCRIPTION = "When analyzing Sharepoint crawls, it can be helpful to log the Soap XML messages between Fusion and Sharepoint. By selecting this, Sharepoint will log the xml of all messages to the connectors log.";

    public static final String SP_REPLACE_INVALID_XML_ENTITIES = "replace_invalid_xml_entities";
    public static final String SP_REPLACE_INVALID_XML_ENTITIES_DEFAULT = "false";
    public static final String SP_REPLACE_INVALID_XML_ENTITIES_TITLE= "Replace invalid xml entities";
    public static final String SP_REPLACE_INVALID_XML_ENTITIES_DESCRIPTION = "Replace invalid xml entities to avoid the error: \\\"Unmarshalling Error: Illegal character entity: expansion character ...\\\"";

    // This setting has no description constant, and its field has no description attribute. It is
    // hidden and defaults to true.
    public static final String SP_SHAREPOINT_ONLINE = "sharepoint_online";
    public static final String SP_SHAREPOINT_ONLINE_DEFAULT = "true";
    public static final String SP_SHAREPOINT_ONLINE_TITLE = "Sharepoint Online";

    public static final String RETRY_ATTEMPTS = "retry_attempts";
    public static final String RETRY_ATTEMPTS_TITLE = "Retry Attempts";
    public static final String RETRY_ATTEMPTS_DESC = "How many times should we fail retryable errors before giving up and throwing an error. Set this to 1 for no retries.";
    // The field's minimum of 1 matches the help text, where 1 means no retries. By that reading,
    // the default of 4 means one attempt followed by up to 3 retries.
    public static final String RETRY_ATTEMPTS_DEFAULT = "4";

    public static final String RETRY_MAX_WAIT_MS = "retry_max_wait_ms";
    public static final String RETRY_MAX_WAIT_MS_TITLE = "Retry maximum wait";
    public static final String RETRY_MAX_WAIT_MS_DESC = "The maximum amount of milliseconds to wait for retries to finish before giving up and stopping any more retries.";
    // 600000 ms is 10 minutes. The field allows 0 to 99999999 ms, and the top of that range is
    // about 27.8 hours (99999999 / 3600000).
    public static final String RETRY_MAX_WAIT_MS_DEFAULT = "600000";

    public static final String RETRY_BACKOFF_DELAY_MS = "retry_backoff_delay_ms";
    public static final String RETRY_BACKOFF_DELAY_MS_TITLE = "Retryer backoff delay (ms)";
    public static final String RETRY_BACKOFF_DELAY_MS_DESC = "The number of milliseconds in the backoff retry algorithm.";
    // The backoff start delay defaults to 1000 ms and the cap defaults to 15000 ms, so the cap is
    // 15 times the starting delay.
    public static final String RETRY_BACKOFF_DELAY_MS_DEFAULT = "1000";

    public static final String RETRY_BACKOFF_MAX_DELAY_MS = "retry_backoff_max_delay_ms";
    public static final String RETRY_BACKOFF_MAX_DELAY_MS_TITLE = "Retryer backoff max delay (ms)";
    public static final String RETRY_BACKOFF_MAX_DELAY_MS_DESC = "The maximum backoff time allowed in the backoff algorithm.";
    public static final String RETRY_BACKOFF_MAX_DELAY_MS_DEFAULT = "15000";

    public static final String RETRY_BACKOFF_DELAY_FACTOR = "retry_backoff_delay_factor";
    public static final String RETRY_BACKOFF_DELAY_FACTOR_TITLE = "Retryer Backoff Factor";
    public static final String RETRY_BACKOFF_DELAY_FACTOR_DESC = "The multiplicative factor in the backoff algorithm.";
    // The factor is stored as a Double with a minimum of 1.0, so the schema rejects any factor
    // below one.
    public static final String RETRY_BACKOFF_DELAY_FACTOR_DEFAULT = "1.2";

    public static final String SP_PREFETCH_NUM_THREADS = "prefetch_num_threads";
    public static final String SP_PREFETCH_NUM_THREADS_TITLE = "Number of pre-fetch threads";
    public static final String SP_PREFETCH_NUM_THREADS_DESCRIPTION = "How many threads to use when building the pre-fetch index. "
            + "When crawling small site collections, you want to have a small number of prefetch threads such as 1 or 2 because the cost of allocating the prefetch threads will outweigh their benefit. "
            + "But if you are crawling a very large site collection, you will want many threads like 25 - 50 because more work can be done faster with large number of fetch threads in that situation.";
    // The default is 5, and the field accepts 1 to 1000. The help text suggests 1–2 for small site
    // collections and 25–50 for very large ones.
    public static final String SP_PREFETCH_NUM_THREADS_DEFAULT = "5";

    public static final String SP_FETCH_ALL_SITE_COLLECTIONS = "fetch_all_site_collections";
    public static final String SP_FETCH_ALL_SITE_COLLECTIONS_TITLE = "Fetch all site collections";
    public static final String SP_FETCH_ALL_SITE_COLLECTIONS_DESCRIPTION = "When this is selected, obtain all site collections from the SharePoint web application and add them to the start links automatically.";
    // This is the only field with @BooleanProperty, and it defaults to true. The maximum number of
    // site collections below only matters when this is on, according to its help text.
    public static final String SP_FETCH_ALL_SITE_COLLECTIONS_DEFAULT = "true";

    public static final String SP_MAX_SITE_COLLECTIONS = "max_site_collections";
    public static final String SP_MAX_SITE_COLLECTIONS_TITLE = "Maximium number of site collections";
    public static final String SP_MAX_SITE_COLLECTIONS_DESCRIPTION = "When the \"Fetch all site collections\" is checked, this will limit the number of site collections we fetch. If set to -1, all site collections will be fetched.";
    // -1 is the default and also the field's minimum, and it means no limit. Otherwise the field
    // accepts values up to 99999999.
    public static final String SP_MAX_SITE_COLLECTIONS_DEFAULT = "-1";

    public static final String SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION = "max_list_items_per_site_collection";
    public static final String SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION_TITLE = "Max number of list items per site collection";
    public static final String SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION_DESCRIPTION = "Setting this will cause the fetcher only"
            + "fetch this many list items per site collection when crawling. Set to -1 for unlimited.";
    // The per-site-collection limits on list items and on sites both default to -1 (unlimited)
    // with a minimum of -1 and no declared maximum.
    public static final String SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION_DEFAULT = "-1";

    public static final String SP_MAX_SITES_PER_SITE_COLLECTION = "max_sites_per_site_collection";
    public static final String SP_MAX_SITES_PER_SITE_COLLECTION_TITLE = "Max number of sites per site collection";
    public static final String SP_MAX_SITES_PER_SITE_COLLECTION_DESCRIPTION = "Setting this will cause the fetcher only"
            + "fetch this many sites per site collection when crawling. Set to -1 for unlimited.";
    public static final String SP_MAX_SITES_PER_SITE_COLLECTION_DEFAULT = "-1";

    public static final String SP_LIST_VIEW_THRESHOLD = "list_view_threshold";
    public static final String SP_LIST_VIEW_THRESHOLD_TITLE = "List view threshold";
    public static final String SP_LIST_VIEW_THRESHOLD_DESCRIPTION = "Set this to your SharePoint farm's list item view threshold. "
            + "This threshold sets the max amount of list item metadata elements you can fetch at one time. The typical default is 5000 but your SP administrators can set it to a different value. "
            + "If you see the error \"The attempted operation is prohibited because it exceeds the list view threshold enforced by the administrator\", check with your SP admins to get the correct value.";
    // The default of 5000 matches the typical threshold named in the help text. The field accepts
    // values down to -1.
    public static final String SP_LIST_VIEW_THRESHOLD_DEFAULT = "5000";

    public static final String SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS = "prefetch_file_download_timeout_secs";
    public static final String SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS_TITLE = "Pre-Fetch file download timeout (seconds)";
    public static final String SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS_DESCRIPTION = "When should a file download timeout during the pre-fetch exporter (seconds).";
    // The timeout is in seconds, not milliseconds like most other timeouts here. The default is
    // 100, and the field accepts 1 to 999999.
    public static final String SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS_DEFAULT = "100";

    public static final String SP_MAX_PREFETCH_PARALLEL_JOBS = "max_prefetch_parallel_jobs";
    public static final String SP_MAX_PREFETCH_PARALLEL_JOBS_TITLE = "Max prefetch parallel jobs";
    public static final String SP_MAX_PREFETCH_PARALLEL_JOBS_DESCRIPTION = "This is the max number of prefetch jobs that can be run in parallel. "
            + "If you are crawling small site collections, then you want to use a bigger number here such as 10 or 20. "
            + "But if you are crawling large site collections, a smaller number is fine here because most of the work will be done within a each prefetch job.";
    // The default is 10, and the field accepts 1 to 1000. The help text links this setting to the
    // prefetch thread count: large site collections need fewer parallel jobs, small ones more.
    public static final String SP_MAX_PREFETCH_PARALLEL_JOBS_DEFAULT = "10";

    public static final String EXCLUDE_FILE_CONTENTS_EXTENSIONS_TITLE = "Exclude file contents for file extensions";
    public static final String EXCLUDE_FILE_CONTENTS_EXTENSIONS_DESCRIPTION = "File extensions of files that will not have their contents downloaded when indexing this item. "
            + "The list item metadata will still be indexed but the file contents will not. The comparison is not case sensitive, "
            + "and you do not have to specify the '.' but it still work if you do. For example \"zip\" and \".zip\" are both acceptable. "
            + "The whitespace will also be trimmed.";
    // Both file-contents extension lists are List<String> fields with no default. Both sit in the
    // Limit Documents group next to the plain include and exclude extension lists.
    public static final String EXCLUDE_FILE_CONTENTS_EXTENSIONS = "excludeContentsExtensions";

    public static final String INCLUDE_FILE_CONTENTS_EXTENSIONS_TITLE = "Include file contents for file extensions";
    public static final String INCLUDE_FILE_CONTENTS_EXTENSIONS_DESCRIPTION = "File extensions of files that will not have their contents downloaded when indexing this item. "
            + "The list item metadata will still be indexed but the file contents will not. The comparison is not case sensitive, "
            + "and you do not have to specify the '.' but it still work if you do. For example \"zip\" and \".zip\" are both acceptable. "
            + "The whitespace will also be trimmed.";
    public static final String INCLUDE_FILE_CONTENTS_EXTENSIONS = "includeContentsExtensions";

    public static final String MAX_CONNECTION_PER_HOST_TITLE = "Max Connections Per Host";
    public static final String MAX_CONNECTION_PER_HOST_DESCRIPTION = "The number of max connections per host.";
    // The connection limits per host and in total both default to -1, which is also their minimum,
    // so -1 passes schema validation.
    public static final String MAX_CONNECTION_PER_HOST_DEFAULT = "-1";
    public static final String MAX_CONNECTION_PER_HOST = "max_connections_per_host";

    public static final String MAX_CONNECTIONS_TITLE = "Max Connections";
    public static final String MAX_CONNECTIONS_DESCRIPTION = "Number of max async http connections.";
    public static final String MAX_CONNECTIONS_DEFAULT = "-1";
    public static final String MAX_CONNECTIONS = "max_connections";

    public static final String POOLED_CONNECTION_IDLE_TIMEOUT_TITLE = "Pooled Connection Idle Timeout";
    public static final String POOLED_CONNECTION_IDLE_TIMEOUT_DESCRIPTION = "The timeout for getting a connection from the pool.";
    // The idle timeout defaults to 600000 and the pool TTL defaults to 360000, so by default the
    // idle timeout is the larger of the two. Both fields accept values down to -1.
    public static final String POOLED_CONNECTION_IDLE_TIMEOUT_DEFAULT = "600000";
    public static final String POOLED_CONNECTION_IDLE_TIMEOUT = "pooled_connection_idle_timeout";

    public static final String POOLED_CONNECTION_TTL_TITLE = "Pooled Connection TTL";
    public static final String POOLED_CONNECTION_TTL_DESCRIPTION = "The time to live of a connection in the pool.";
    public static final String POOLED_CONNECTION_TTL_DEFAULT = "360000";
    public static final String POOLED_CONNECTION_TTL = "pooled_connection_ttl";

    public static final String CONNECT_TIMEOUT_TITLE = "Connect Timeout";
    public static final String CONNECT_TIMEOUT_DESCRIPTION = "The async http connection timeout.";
    // The connect timeout defaults to 5000 and the request timeout to 300000, so by default the
    // request timeout is 60 times the connect timeout.
    public static final String CONNECT_TIMEOUT_DEFAULT = "5000";
    public static final String CONNECT_TIMEOUT = "connect_timeout";

    public static final String REQUEST_TIMEOUT_TITLE = "Request Timeout";
    public static final String REQUEST_TIMEOUT_DESCRIPTION = "The async http request timeout.";
    public static final String REQUEST_TIMEOUT_DEFAULT = "300000";
    public static final String REQUEST_TIMEOUT = "request_timeout";

    public static final String VALIDATE_ON_SAVE = "validate_on_save";
    public static final String VALIDATE_ON_SAVE_TITLE = "Validate on Save";
    public static final String VALIDATE_ON_SAVE_DESCRIPTION = "Validate when you save the datasource.";
    // Validation on save defaults to true. It is the last entry in the Authentication group, after
    // the proxy settings.
    public static final String VALIDATE_ON_SAVE_DEFAULT = "true";


    public static final String ACL_COMMIT_AFTER_TITLE = "ACL collection auto commit (ms)";
    public static final String ACL_COMMIT_AFTER_DESCRIPTION = "The ACL collection's auto commit value (-1 for never auto commit)";
    // 1800000 ms is 30 minutes, and -1 turns auto commit off. The content commit setting below
    // uses the same default and the same minimum of -1. No group lists either setting.
    public static final String ACL_COMMIT_AFTER_DEFAULT = "1800000";
    public static final String ACL_COMMIT_AFTER = "acl_commit_after";

    public static final String CONTENT_COMMIT_AFTER_TITLE = "Content collection auto commit (ms)";
    public static final String CONTENT_COMMIT_AFTER_DESCRIPTION = "The content collection's auto commit value (-1 for never auto commit)";
    public static final String CONTENT_COMMIT_AFTER_DEFAULT = "1800000";
    public static final String CONTENT_COMMIT_AFTER = "content_commit_after";

    public static final String FETCH_TAXONOMIES = "fetch_taxonomies";
    public static final String FETCH_TAXONOMIES_TITLE = "Fetch taxonomies";
    public static final String FETCH_TAXONOMIES_DESCRIPTION = "Expand the taxonomy path of each list item with a taxonomy field.";
    // Defaults to false. Despite covering taxonomy expansion, it is listed under the Limit
    // Documents group.
    public static final String FETCH_TAXONOMIES_DEFAULT = "false";


    // The annotation points to CommonSchemaPropertyMetadata instead of declaring a title or
    // description here. This class has no getter for the field.
    @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;

    // The annotation points to AndaCommonProps, while the Java type is the nested SharepointProps,
    // which carries the SharePoint-specific fields.
    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private SharepointProps properties;

    // Returns the field as it is, with no copy. Nothing in this class assigns properties, so the
    // result is whatever was set from outside, or null.
    @Override
    public SharepointProps getProperties() {
        // The caller gets the live object, so changes it makes to the settings are seen by every
        // other holder of this config.
        return properties;
    }

    // Each group entry must equal a property's name string. Entries built as "f." + constant stay
    // in step with the field annotations that use the same constant. Literal entries such as
    // f.proxyType must be kept equal by hand. No group lists f.user_agent, f.log_sharepoint_xml,
    // f.replace_invalid_xml_entities, f.sharepoint_online, multiTableCrawlDB, bulkImportCsvFormat,
    // f.acl_commit_after or f.content_commit_after.
    @SchemaPropertyGroups(value = {
            @SchemaPropertyGroup(label = "Authentication", properties = {
                    "f." + SP_USERNAME_PROP,
                    "f." + SP_PASSWORD_PROP,
                    "f." + SP_AD_USERNAME_PROP,
                    "f." + SP_AD_PASSWORD_PROP,
                    "f." + SP_DOMAIN_PROP,
                    "f." + SP_DNS_SUFFIX_PROP,
                    "f." + SP_ADFS_STS_ISSUER_URI,
                    "f." + SP_APP_AUTH_CLIENT_ID,
                    "f." + SP_APP_AUTH_PFX,
                    "f." + SP_APP_AUTH_PFX_PASSWORD,
                    "f." + SP_APP_AUTH_CLIENT_SECRET,
                    "f." + SP_APP_AUTH_REFERSH_TOKEN,
                    "f." + SP_APP_AUTH_TENANT,
                    "f." + SP_APP_AUTH_AZURE_LOGIN_ENDPOINT,
                    "f." + SP_LOGIN_COOKIE_REFRESH_RATE_MS,
                    "f." + SP_AVOID_SSL_HOSTNAME_VERIFICATION,
                    "f." + SP_SERVICES_TIMEOUT,
                    "f." + SP_ENABLE_HTTP_HEADERS_DEBUGGING,
                    "f." + SP_REMOVE_PREPENDED_IDS,
                    "f.proxyType",
                    "f.proxyHost",
                    "f.proxyPort",
                    "f." + VALIDATE_ON_SAVE,
            }),
            @SchemaPropertyGroup(label = "Security Trimming", properties = {
                    "enable_security_trimming"
            }),
            @SchemaPropertyGroup(label = "Limit Documents", properties = {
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
                    "f." + SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS,
                    "f." + SP_LIST_VIEW_THRESHOLD,

                    "f." + FETCH_TAXONOMIES,

                    "delete",
                    "deleteErrorsAfter",
            }),
            @SchemaPropertyGroup(label = "Dedupe", properties = {
                    "dedupe",
                    "dedupeSaveSignature",
                    "dedupeField",
                    "dedupeScript",
            }),
            @SchemaPropertyGroup(label = "Recrawl Rules", properties = {
                    "refreshAll",
                    "refreshStartLinks",
                    "refreshErrors",
                    "refreshOlderThan",
                    "refreshIDPrefixes",
                    "refreshIDRegexes",
                    "refreshScript",
                    "forceRefresh",
            }),
            @SchemaPropertyGroup(label = "Crawl Performance", properties = {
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
            }),
            @SchemaPropertyGroup(label = "Crawl History", properties = {
                    "crawlDBType",
                    "commitAfterItems",
                    "indexCrawlDBToSolr"
            }),
            @SchemaPropertyGroup(label = "Field Mapping", properties = {
                    "initial_mapping"
            }),
    })
    @Annotations.SchemaPropertyOverrides(values = {
            @Annotations.SchemaPropertyOverride(field = "startLinks", description = START_LINKS_DESCRIPTION, required = true),
            @Annotations.SchemaPropertyOverride(field = "enable_security_trimming", required = true)
    })
    private static class SharepointProps extends AndaBaseProps {

        // The class-level override on SharepointProps marks enable_security_trimming as required.
        // The Security Trimming group contains only that name.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private SharepointSecurityTrimmingProps enableSecurityTrimming;

        // These four list references appear by their bare names, without "f.", in the Limit
        // Documents group.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> excludeExtensions;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> excludeRegexes;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> includeExtensions;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> includeRegexes;

        // No group entry uses the names of the link rewrite script, diagnostic mode or embedded ID
        // tracking settings.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private String rewriteLinkScript;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean diagnosticMode;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean trackEmbeddedIDs;

        // A plain string with no hints. It pairs with the password field below, which is marked
        // secret.
        @SchemaProperty(
                name = "f." + SP_USERNAME_PROP,
                title = SP_USERNAME_TITLE,
                description = SP_USERNAME_DESCRIPTION
        )
        private String username;

        @SchemaProperty(
                name = "f." + SP_PASSWORD_PROP,
                title = SP_PASSWORD_TITLE,
                description = SP_PASSWORD_DESCRIPTION,
                hints = "secret"
        )
        private String password;

        @SchemaProperty(
                name = "f." + SP_ADFS_STS_ISSUER_URI,
                title = SP_ADFS_STS_ISSUER_URI_TITLE,
                description = SP_ADFS_STS_ISSUER_URI_DESCRIPTION
        )
        private String adfsStsIssuerUri;

        // This is the only field in the class whose default comes from a USER_AGENT constant. Its
        // name, f.user_agent, appears in no group.
        @SchemaProperty(
                title = USER_AGENT_TITLE,
                name = "f." + USER_AGENT,
                description = USER_AGENT_DESCRIPTION,
                defaultValue = USER_AGENT_DEFAULT
        )
        private String userAgent;

        @SchemaProperty(
                title = SP_APP_AUTH_CLIENT_ID_TITLE,
                name = "f." + SP_APP_AUTH_CLIENT_ID,
                description = SP_APP_AUTH_CLIENT_ID_DESCRIPTION
        )
        private String spAppAuthClientId;

        // The PFX certificate is stored as one base64 string and, like the certificate password
        // and client secret, carries the "secret" hint.
        @SchemaProperty(
                title = SP_APP_AUTH_PFX_TITLE,
                name = "f." + SP_APP_AUTH_PFX,
                description = SP_APP_AUTH_PFX_DESCRIPTION,
                hints = "secret"
        )
        private String spAppAuthPfx;

        @SchemaProperty(
                title = SP_APP_AUTH_PFX_PASSWORD_TITLE,
                name = "f." + SP_APP_AUTH_PFX_PASSWORD,
                description = SP_APP_AUTH_PFX_PASSWORD_DESCRIPTION,
                hints = "secret"
        )
        private String spAppAuthPfxPassword;

        @SchemaProperty(
                title = SP_APP_AUTH_CLIENT_SECRET_TITLE,
                name = "f." + SP_APP_AUTH_CLIENT_SECRET,
                description = SP_APP_AUTH_CLIENT_SECRET_DESCRIPTION,
                hints = "secret"
        )
        private String spAppAuthClientSecret;

        // Unlike the other app authentication credentials, the refresh token has no "secret" hint.
        @SchemaProperty(
                title = SP_APP_AUTH_REFERSH_TOKEN_TITLE,
                name = "f." + SP_APP_AUTH_REFERSH_TOKEN,
                description = SP_APP_AUTH_REFERSH_TOKEN_DESCRIPTION
        )
        private String spAuthRefreshToken;

        @SchemaProperty(
                title = SP_APP_AUTH_TENANT_TITLE,
                name = "f." + SP_APP_AUTH_TENANT,
                description = SP_APP_AUTH_TENANT_DESCRIPTION
        )
        private String spAppAuthTenant;

        // The login endpoint is the only app authentication setting with both a default and the
        // "advanced" hint.
        @SchemaProperty(
                title = SP_APP_AUTH_AZURE_LOGIN_ENDPOINT_TITLE,
                name = "f." + SP_APP_AUTH_AZURE_LOGIN_ENDPOINT,
                description = SP_APP_AUTH_AZURE_LOGIN_ENDPOINT_DESCRIPTION,
                defaultValue = SP_APP_AUTH_AZURE_LOGIN_ENDPOINT_DEFAULT,
                hints = "advanced"
        )
        private String spAppAuthAzureLoginEndpoint;


        // The default is the literal "10800000" (3 hours) rather than
        // SP_LOGIN_COOKIE_REFRESH_RATE_MS_DEFAULT, although the two values are equal. The field is
        // a Long.
        @SchemaProperty(
                name = "f." + SP_LOGIN_COOKIE_REFRESH_RATE_MS,
                title = SP_LOGIN_COOKIE_REFRESH_RATE_MS_TITLE,
                description = SP_LOGIN_COOKIE_REFRESH_RATE_MS_DESCRIPTION,
                defaultValue = "10800000"
        )
        private Long loginCookieRefreshRateMs;

        // The hints attribute takes an array. A single string, as on other fields, is Java
        // shorthand for a one-element array.
        @SchemaProperty(
                name = "f." + SP_AD_USERNAME_PROP,
                title = SP_AD_USERNAME_TITLE,
                description = SP_AD_USERNAME_DESCRIPTION,
                hints = {"advanced","hidden"})
        private String adUsername;

        @SchemaProperty(
                name = "f." + SP_AD_PASSWORD_PROP,
                title = SP_AD_PASSWORD_TITLE,
                description = SP_AD_PASSWORD_DESCRIPTION,
                hints = {"secret","advanced","hidden"}
        )
        private String adPassword;

        @SchemaProperty(
                name = "f." + SP_DOMAIN_PROP,
                title = SP_DOMAIN_TITLE,
                description = SP_DOMAIN_DESCRIPTION
        )
        private String domain;

        @SchemaProperty(
                name = "f." + SP_DNS_SUFFIX_PROP,
                title = SP_DNS_SUFFIX_TITLE,
                description = SP_DNS_SUFFIX_DESCRIPTION,
                hints = "hidden"
        )
        private String suffix;

        // The size bounds are Integer fields with only defaults, with no @IntegerProperty range.
        @SchemaProperty(
                name = "f." + MAX_SIZE_BYTES_PROP,
                title = MAX_SIZE_BYTES_TITLE,
                description = MAX_SIZE_BYTES_DESCRIPTION,
                defaultValue = MAX_SIZE_BYTES_DEFAULT
        )
        private Integer maxSizeBytes;

        @SchemaProperty(
                name = "f." + MIN_SIZE_BYTES_PROP,
                title = MIN_SIZE_BYTES_TITLE,
                description = MIN_SIZE_BYTES_DESCRIPTION,
                defaultValue = MIN_SIZE_BYTES_DEFAULT
        )
        private Integer minSizeBytes;

        // Defaults to false. The matching title constant keeps its surrounding spaces.
        @SchemaProperty(
                name = "f." + SP_AVOID_SSL_HOSTNAME_VERIFICATION,
                title = SP_AVOID_SSL_HOSTNAME_VERIFICATION_TITLE,
                description = SP_AVOID_SSL_HOSTNAME_VERIFICATION_DESCRIPTION,
                defaultValue = SP_AVOID_SSL_HOSTNAME_VERIFICATION_DEFAULT
        )
        private Boolean avoidSslHostnameVerification;

        @SchemaProperty(
                name = "f." + SP_SERVICES_TIMEOUT,
                title = SP_SERVICES_TIMEOUT_TITLE,
                description = SP_SERVICES_TIMEOUT_DESCRIPTION,
                defaultValue = SP_SERVICES_TIMEOUT_DEFAULT,
                hints = "advanced"
        )
        private Long sharepointServicesTimeout;

        @SchemaProperty(
                name = "f." + SP_ENABLE_HTTP_HEADERS_DEBUGGING,
                title = SP_ENABLE_HTTP_HEADERS_DEBUGGING_TITLE,
                description = SP_ENABLE_HTTP_HEADERS_DEBUGGING_DESCRIPTION,
                defaultValue = SP_ENABLE_HTTP_HEADERS_DEBUGGING_DEFAULT,
                hints = "advanced"
        )
        private Boolean enableHttpHeadersDebugging;

        @SchemaProperty(
                name = "f." + SP_REMOVE_PREPENDED_IDS,
                title = SP_REMOVE_PREPENDED_IDS_TITLE,
                description = SP_REMOVE_PREPENDED_IDS_DESCRIPTION,
                defaultValue = SP_REMOVE_PREPENDED_IDS_DEFAULT,
                hints = "advanced"
        )
        private Boolean removePrependedIds;

        @SchemaProperty(
                name = "f." + SP_LOG_SHAREPOINT_XML,
                title = SP_LOG_SHAREPOINT_XML_TITLE,
                description = SP_LOG_SHAREPOINT_XML_DESCRIPTION,
                defaultValue = SP_LOG_SHAREPOINT_XML_DEFAULT,
                hints =  {"advanced","hidden"}
        )
        private Boolean logSharepointXml;

        @SchemaProperty(
                name = "f." + SP_REPLACE_INVALID_XML_ENTITIES,
                title = SP_REPLACE_INVALID_XML_ENTITIES_TITLE,
                description = SP_REPLACE_INVALID_XML_ENTITIES_DESCRIPTION,
                defaultValue = SP_REPLACE_INVALID_XML_ENTITIES_DEFAULT,
                hints = {"advanced","hidden"}
        )
        private Boolean replaceInvalidXmlEntities;

        // Hidden, defaults to true, and has no description attribute.
        @SchemaProperty(
                name = "f." + SP_SHAREPOINT_ONLINE,
                title = SP_SHAREPOINT_ONLINE_TITLE,
                defaultValue = SP_SHAREPOINT_ONLINE_DEFAULT,
                hints = "hidden"
                )
        private Boolean sharepointOnline;

        // minimum = 0 and maximum = 99 with exclusiveMaximum = true means the accepted range is 0
        // to 98. For example, 98 passes and 99 is rejected. The name has no "f." prefix and
        // matches the bare "parserRetryCount" entry in the Crawl Performance group.
        @SchemaProperty(
                name = "parserRetryCount",
                description = "The maximum number of times the configured parser will try getting content "
                        + "before giving up",
                title = "Max Parser Retries",
                defaultValue = "0")
        @IntegerProperty(minimum = 0, maximum = 99, exclusiveMaximum = true)
        private Integer parserRetryCount;

        // The prefetch thread count and the limit on parallel prefetch jobs below share the range
        // 1 to 1000. Their defaults are 5 and 10.
        @SchemaProperty(
                name = "f." + SP_PREFETCH_NUM_THREADS,
                title = SP_PREFETCH_NUM_THREADS_TITLE,
                description = SP_PREFETCH_NUM_THREADS_DESCRIPTION,
                defaultValue = SP_PREFETCH_NUM_THREADS_DEFAULT
        )
        @IntegerProperty(minimum = 1, maximum = 1000)
        private Integer prefetchNumThreads;

        @SchemaProperty(
                name = "f." + SP_MAX_PREFETCH_PARALLEL_JOBS,
                title = SP_MAX_PREFETCH_PARALLEL_JOBS_TITLE,
                description = SP_MAX_PREFETCH_PARALLEL_JOBS_DESCRIPTION,
                defaultValue = SP_MAX_PREFETCH_PARALLEL_JOBS_DEFAULT
        )
        @IntegerProperty(minimum = 1, maximum = 1000)
        private Integer maxPrefetchParallelJobs;

        @SchemaProperty(
                name = "f." + SP_FETCH_ALL_SITE_COLLECTIONS,
                title = SP_FETCH_ALL_SITE_COLLECTIONS_TITLE,
                description = SP_FETCH_ALL_SITE_COLLECTIONS_DESCRIPTION,
                defaultValue = SP_FETCH_ALL_SITE_COLLECTIONS_DEFAULT
        )
        @BooleanProperty
        private Boolean fetchAllSiteCollections;

        // The minimum of -1 lets the "fetch all" sentinel pass validation. Any positive limit up
        // to 99999999 is also accepted.
        @SchemaProperty(
                name = "f." + SP_MAX_SITE_COLLECTIONS,
                title = SP_MAX_SITE_COLLECTIONS_TITLE,
                description = SP_MAX_SITE_COLLECTIONS_DESCRIPTION,
                defaultValue = SP_MAX_SITE_COLLECTIONS_DEFAULT
        )
        @IntegerProperty(minimum=-1, maximum=99999999)
        private Integer maxSiteCollections;

        // The per-site-collection caps on list items and on sites have no declared maximum, so any
        // Integer from -1 upward is valid.
        @SchemaProperty(
                name = "f." + SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION,
                title = SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION_TITLE,
                description = SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION_DESCRIPTION,
                defaultValue = SP_MAX_LIST_ITEMS_PER_SITE_COLLECTION_DEFAULT
        )
        @IntegerProperty(minimum=-1)
        private Integer maxListItemsPerSiteCollection;

        @SchemaProperty(
                name = "f." + SP_MAX_SITES_PER_SITE_COLLECTION,
                title = SP_MAX_SITES_PER_SITE_COLLECTION_TITLE,
                description = SP_MAX_SITES_PER_SITE_COLLECTION_DESCRIPTION,
                defaultValue = SP_MAX_SITES_PER_SITE_COLLECTION_DEFAULT
        )
        @IntegerProperty(minimum=-1)
        private Integer maxSitesPerSiteCollection;

        // The range 1 to 999999 seconds rules out a zero or negative timeout.
        @SchemaProperty(
                name = "f." + SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS,
                title = SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS_TITLE,
                description = SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS_DESCRIPTION,
                defaultValue = SP_PREFETCH_FILE_DOWNLOAD_TIMEOUT_SECS_DEFAULT
        )
        @IntegerProperty(minimum=1, maximum=999999)
        private Integer prefetchFileDownloadTimeoutSecs;

        // No default is set, so the list starts empty or absent. The help text says matching
        // ignores case, a leading dot and surrounding whitespace.
        @SchemaProperty(
                name = "f." + EXCLUDE_FILE_CONTENTS_EXTENSIONS,
                title = EXCLUDE_FILE_CONTENTS_EXTENSIONS_TITLE,
                description = EXCLUDE_FILE_CONTENTS_EXTENSIONS_DESCRIPTION
        )
        private List<String> excludeFileContentsExtensions;

        @SchemaProperty(
                name = "f." + INCLUDE_FILE_CONTENTS_EXTENSIONS,
                title = INCLUDE_FILE_CONTENTS_EXTENSIONS_TITLE,
                description = INCLUDE_FILE_CONTENTS_EXTENSIONS_DESCRIPTION
        )
        private List<String> includeFileContentsExtensions;

        // The minimum of -1 allows values below the 5000 default, including zero and -1.
        @SchemaProperty(
                name = "f." + SP_LIST_VIEW_THRESHOLD,
                title = SP_LIST_VIEW_THRESHOLD_TITLE,
                description = SP_LIST_VIEW_THRESHOLD_DESCRIPTION,
                defaultValue = SP_LIST_VIEW_THRESHOLD_DEFAULT
        )
        @IntegerProperty(minimum=-1)
        private Integer listViewThreshold;

        // Defaults to "HTTP" and is hidden. The group list refers to it by the literal
        // "f.proxyType", which must match this name string.
        @SchemaProperty(
                title = "Proxy type",
                name = "f.proxyType",
                description = "Type of proxy to use, if any. Allowed values are 'HTTP' and 'SOCKS'. "
                        + "Leave empty for no proxy.", defaultValue = "HTTP",
                hints = "hidden")

        private String proxyType;

        // Host and port have no defaults. The port is an Integer without a declared range.
        @SchemaProperty(
                title = "Proxy host",
                name = "f.proxyHost",
                description = "The address to use when connecting through the proxy.")
        private String proxyHost;

        @SchemaProperty(
                title = "Proxy port",
                name = "f.proxyPort",
                description = "The port to use when connecting through the proxy. (HTTP or SOCKS)"
        )
        private Integer proxyPort;

        // Every connection pool and timeout field from here to the request timeout is an Integer
        // with a minimum of -1 and no maximum.
        @SchemaProperty(
                name = "f." + MAX_CONNECTION_PER_HOST,
                title = MAX_CONNECTION_PER_HOST_TITLE,
                description = MAX_CONNECTION_PER_HOST_DESCRIPTION,
                defaultValue = MAX_CONNECTION_PER_HOST_DEFAULT
        )
        @IntegerProperty(minimum=-1)
        private Integer maxConnectionsPerHost;

        @SchemaProperty(
                name = "f." + MAX_CONNECTIONS,
                title = MAX_CONNECTIONS_TITLE,
                description = MAX_CONNECTIONS_DESCRIPTION,
                defaultValue = MAX_CONNECTIONS_DEFAULT
        )
        @IntegerProperty(minimum=-1)
        private Integer maxConnections;

        @SchemaProperty(
                name = "f." + POOLED_CONNECTION_IDLE_TIMEOUT,
                title = POOLED_CONNECTION_IDLE_TIMEOUT_TITLE,
                description = POOLED_CONNECTION_IDLE_TIMEOUT_DESCRIPTION,
                defaultValue = POOLED_CONNECTION_IDLE_TIMEOUT_DEFAULT
        )
        @IntegerProperty(minimum=-1)
        private Integer pooledConnectionIdleTimeout;

        @SchemaProperty(
                name = "f." + POOLED_CONNECTION_TTL,
                title = POOLED_CONNECTION_TTL_TITLE,
                description = POOLED_CONNECTION_TTL_DESCRIPTION,
                defaultValue = POOLED_CONNECTION_TTL_DEFAULT
        )
        @IntegerProperty(minimum=-1)
        private Integer pooledConnectionTtl;

        @SchemaProperty(
                name = "f." + CONNECT_TIMEOUT,
                title = CONNECT_TIMEOUT_TITLE,
                description = CONNECT_TIMEOUT_DESCRIPTION,
                defaultValue = CONNECT_TIMEOUT_DEFAULT
        )
        @IntegerProperty(minimum=-1)
        private Integer connectTimeout;

        @SchemaProperty(
                name = "f." + REQUEST_TIMEOUT,
                title = REQUEST_TIMEOUT_TITLE,
                description = REQUEST_TIMEOUT_DESCRIPTION,
                defaultValue = REQUEST_TIMEOUT_DEFAULT
        )
        @IntegerProperty(minimum=-1)
        private Integer requestTimeout;

        // The range 1 to 99999 ensures at least one attempt is always made.
        @SchemaProperty(
                title = RETRY_ATTEMPTS_TITLE,
                name = "f." + RETRY_ATTEMPTS,
                description = RETRY_ATTEMPTS_DESC,
                defaultValue = RETRY_ATTEMPTS_DEFAULT
        )
        @IntegerProperty(minimum=1, maximum=99999)
        private Integer retryAttempts;

        // The field is a Long but is bounded with @IntegerProperty. The range runs from 0 to
        // 99999999 ms.
        @SchemaProperty(
                title = RETRY_MAX_WAIT_MS_TITLE,
                name = "f." + RETRY_MAX_WAIT_MS,
                description = RETRY_MAX_WAIT_MS_DESC,
                defaultValue = RETRY_MAX_WAIT_MS_DEFAULT
        )
        @IntegerProperty(minimum=0, maximum=99999999)
        private Long retryMaxWaitMs;

        // 9999999999 exceeds Integer.MAX_VALUE (2147483647), so the literal needs the L suffix,
        // and the field holding it is a Long.
        @SchemaProperty(
                title = RETRY_BACKOFF_DELAY_MS_TITLE,
                name = "f." + RETRY_BACKOFF_DELAY_MS,
                description = RETRY_BACKOFF_DELAY_MS_DESC,
                defaultValue = RETRY_BACKOFF_DELAY_MS_DEFAULT
        )
        @IntegerProperty(minimum=0, maximum=9999999999L)
        private Long retryBackoffDelayMs;

        @SchemaProperty(
                title = RETRY_BACKOFF_MAX_DELAY_MS_TITLE,
                name = "f." + RETRY_BACKOFF_MAX_DELAY_MS,
                description = RETRY_BACKOFF_MAX_DELAY_MS_DESC,
                defaultValue = RETRY_BACKOFF_MAX_DELAY_MS_DEFAULT
        )
        @IntegerProperty(minimum=0, maximum=9999999999L)
        private Long retryBackoffMaxDelayMs;

        // @NumberProperty is used here rather than @IntegerProperty because the value is a Double,
        // such as the default 1.2.
        @SchemaProperty(
                title = RETRY_BACKOFF_DELAY_FACTOR_TITLE,
                name = "f." + RETRY_BACKOFF_DELAY_FACTOR,
                description = RETRY_BACKOFF_DELAY_FACTOR_DESC,
                defaultValue = RETRY_BACKOFF_DELAY_FACTOR_DEFAULT
        )
        @NumberProperty(minimum=1.0, maximum=9999)
        private Double retryBackoffFactor;

        // Defaults to true and is listed in the Authentication group.
        @SchemaProperty(
                title = VALIDATE_ON_SAVE_TITLE,
                name = "f." + VALIDATE_ON_SAVE,
                description = VALIDATE_ON_SAVE_DESCRIPTION,
                defaultValue = VALIDATE_ON_SAVE_DEFAULT
        )
        private Boolean validateOnSave;

        // The name has no "f." prefix. The field is hidden, defaults to true, and no group lists
        // it.
        @SchemaProperty(
                name = "multiTableCrawlDB",
                title = "Multi Table CrawlDB",
                description = "Use the multi-table crawlDB implementation.",
                defaultValue = "true",
                hints = "hidden"
        )
        private Boolean multiTableCrawlDB;

        // In Java the default text is ["type","mapdbIndex"], a two-element array, which meets the
        // help text's minimum of 2 headers. By the rule in the help text, "type" fills the first
        // slot and "mapdbIndex" the second.
        @SchemaProperty(
                name = "bulkImportCsvFormat",
                title = "Bulk Import CSV Fomrat",
                description = "Specified only for bulk import connectors. A list of the bulk import csv headers which will be saved into the signature. Must have at least 2 headers.The first value will be the fetch item ID, the second item is the parent ID. Each item will be stored in the signature.",
                hints = {"hidden"}
        )
        @ArrayProperty(defaultValue = "[\"type\",\"mapdbIndex\"]")
        private List<String> bulkImportCsvFormat;

        // 1800000 ms is 30 minutes, and -1 disables auto commit. The content commit field below
        // has the same default and bound.
        @SchemaProperty(
                name = "f." + ACL_COMMIT_AFTER,
                title = ACL_COMMIT_AFTER_TITLE,
                description = ACL_COMMIT_AFTER_DESCRIPTION,
                defaultValue = ACL_COMMIT_AFTER_DEFAULT
        )
        @IntegerProperty(minimum = -1)
        private Integer aclCommitAfter;

        @SchemaProperty(
                name = "f." + CONTENT_COMMIT_AFTER,
                title = CONTENT_COMMIT_AFTER_TITLE,
                description = CONTENT_COMMIT_AFTER_DESCRIPTION,
                defaultValue = CONTENT_COMMIT_AFTER_DEFAULT
        )
        @IntegerProperty(minimum = -1)
        private Integer contentCommitAfter;

        // Defaults to false and is listed in the Limit Documents group.
        @SchemaProperty(
                title = FETCH_TAXONOMIES_TITLE,
                name = "f." + FETCH_TAXONOMIES,
                description = FETCH_TAXONOMIES_DESCRIPTION,
                defaultValue = FETCH_TAXONOMIES_DEFAULT
        )
        private Boolean fetchTaxonomies;
    }

}
