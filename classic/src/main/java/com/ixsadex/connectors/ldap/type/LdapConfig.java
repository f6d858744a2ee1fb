/*
 * Declares the configuration schema for a connector that gathers access-control data from LDAP
 * directories. The outer class carries the schema type, title, description and category overrides,
 * and the nested LdapProperties class holds one annotated field per setting. Each setting key is a
 * public constant, paired with title, description and sometimes default constants, so the
 * annotations here and LdapType's property lists share one spelling. Every field name is "f." plus
 * its key, and each @SchemaPropertyGroup refers to fields by that same concatenation, so renaming
 * a key constant moves both places at once.
 */
package com.ixsadex.connectors.ldap.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.connectors.anda.config.AndaBaseProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

/**
 * The type string and the category override repeat the values of TYPE and CATEGORY as literals, so
 * changing either constant does not change the schema. The description and type_description, by
 * contrast, are referenced through constants.
 */
@Schema(
    type = "ad-acls-connector",
    title = "LDAP ACLs",
    description = LdapConfig.DESCRIPTION
)
@SchemaPropertyOverrides(values = {
    @SchemaPropertyOverride(
        field = "category",
        defaultValue = "ACLs"
    ),
    @SchemaPropertyOverride(
        field = "type_description",
        defaultValue = LdapConfig.TYPE_DESCRIPTION
    )
}
)
public class LdapConfig extends BaseConfig {
    // Annotation elements must be compile-time constants, which is why every value used inside the
    // annotations below is a static final String built only from literals.
    public static final String TYPE = "ad-acls-connector";
    public static final String CATEGORY = "ACLs";
    public static final String TITLE = "LDAP ACLs";
    // Concatenating literals with + still yields a constant expression, so this text can be passed
    // to @Schema and to the type_description override alike.
    public static final String DESCRIPTION =
        "This connector crawls ACLs from Active Directory or OpenLDAP servers. " +
        "This connector does not write any documents to the main content collection. " +
        "Instead it populates an 'acl' collection. This connector was previously titled the " +
        "'Active Directory ACLs' connector.";
    // An alias of DESCRIPTION rather than separate text, so the type_description override shows
    // the same words as the connector description.
    public static final String TYPE_DESCRIPTION = DESCRIPTION;

    // Like the password and netbios keys, this key is camelCase while most of the others are
    // snake_case; the field name built from it is "f.userPrincipal".
    public static final String LDAP_USER_PRINCIPAL = "userPrincipal";
    public static final String LDAP_USER_PRINCIPAL_TITLE = "LDAP User Principal";
    public static final String LDAP_USER_PRINCIPAL_DESCRIPTION = "The Active Directory account user principal.";

    public static final String LDAP_PASSWORD = "password";
    public static final String LDAP_PASSWORD_TITLE = "Password";
    public static final String LDAP_PASSWORD_DESCRIPTION = "The Active Directory account password.";

    // Required base DN. The user and group bases below are optional, and their descriptions offer
    // them as narrower bases for those searches in place of this one.
    public static final String LDAP_SEARCH_BASE = "ldap_search_base";
    public static final String LDAP_SEARCH_BASE_TITLE = "LDAP search base";
    public static final String LDAP_SEARCH_BASE_DESCRIPTION = "Base DN to connect to for Active Directory.";

    public static final String LDAP_USER_BASE = "ldap_user_base";
    public static final String LDAP_USER_BASE_TITLE = "LDAP user base";
    public static final String LDAP_USER_BASE_DESCRIPTION = "If you do not want to use the base DN for user group searches you can specify a specific base DN for user group searches here.";

    public static final String LDAP_GROUP_BASE = "ldap_group_base";
    public static final String LDAP_GROUP_BASE_TITLE = "LDAP group base";
    public static final String LDAP_GROUP_BASE_DESCRIPTION = "If you do not want to use the base DN for group group searches you can specify a specific base DN for group group searches here.";

    public static final String LDAP_USER_FILTER = "ldap_user_filter";
    public static final String LDAP_USER_FILTER_TITLE = "LDAP user filter";
    public static final String LDAP_USER_FILTER_DESCRIPTION = "The ldap user filter to use when fetching all users on ldap.";
    // Standard LDAP filter syntax: the & joins both terms, so only entries whose objectclass is
    // user and that have any sAMAccountName value match.
    public static final String LDAP_USER_FILTER_DEFAULT = "(&(objectclass=user)(sAMAccountName=*))";

    public static final String LDAP_GROUP_FILTER = "ldap_group_filter";
    public static final String LDAP_GROUP_FILTER_TITLE = "LDAP group filter";
    public static final String LDAP_GROUP_FILTER_DESCRIPTION = "The ldap group filter to use when fetching all groups on ldap.";
    // An AND with a single term, which matches the same entries as (objectclass=group) alone.
    public static final String LDAP_GROUP_FILTER_DEFAULT = "(&(objectclass=group))";

    public static final String LDAP_DO_NOT_FOLLOW_REFERRALS = "do_not_follow_referrals";
    public static final String LDAP_DO_NOT_FOLLOW_REFERRALS_DESCRIPTION = "Do not follow referrals";
    // Kept as the string "false" because annotation defaults here are strings, even though the
    // field it feeds is a Boolean.
    public static final String LDAP_DO_NOT_FOLLOW_REFERRALS_DEFAULT = "false";
    public static final String LDAP_DO_NOT_FOLLOW_REFERRALS_TITLE = "Do not follow referrals";

    public static final String AD_NETBIOS_DOMAIN = "adNetbiosDomain";
    public static final String AD_NETBIOS_DOMAIN_TITLE = "AD Netbios Domain";
    public static final String AD_NETBIOS_DOMAIN_DESCRIPTION = "Use this Active Airectory netbios domain. If not specified, " +
        "the 'CN=Partitions,CN=Configuration,{dn}' will be used to dynamically look up the netbios domain. Only application when activeDirectory = true.";

    public static final String ACL_COLLECTION = "acl_collection";
    public static final String ACL_COLLECTION_TITLE = "Solr ACL Collection Name";
    public static final String ACL_COLLECTION_DESCRIPTION = "The name of the collection that we will index the ACL's to.";
    // Default for the required aclCollection field. The connector description says ACL data goes
    // to this collection, not to the main content collection.
    public static final String ACL_COLLECTION_DEFAULT = "acl";

    public static final String MAX_JOB_RUN_TIME_MS = "max_job_run_time_ms";
    public static final String MAX_JOB_RUN_TIME_MS_TITLE = "Ldap Maximum Runtime";
    public static final String MAX_JOB_RUN_TIME_MS_DESCRIPTION = "Maximum time the ldap job can run in milliseconds. -1 for unlimited.";
    // The description defines -1 as no limit; any other value is a limit in milliseconds, so
    // "600000" would allow ten minutes.
    public static final String MAX_JOB_RUN_TIME_MS_DEFAULT = "-1";

    // These group labels are protected rather than private so that LdapType, in the same package,
    // can use them as keys of its own group map. The same labels head the @SchemaPropertyGroup
    // entries below.
    protected static final String LDAP_CONNECTION_SETTINGS = "Connection Settings";
    protected static final String LDAP_SEARCH_SETTINGS = "LDAP Search Settings";
    protected static final String LDAP_PERFORMANCE_SETTINGS = "Performance Settings";
    protected static final String SOLR_ACL_COLLECTION_SETTINGS = "Solr ACL Collection Settings";
    protected static final String AZURE_AD_SETTINGS = "Azure AD Settings";

    public static final String INDEX_SAMACCOUNTNAME = "index_samaccountname";
    public static final String INDEX_SAMACCOUNTNAME_TITLE = "Index sAMAccountName Users";
    // The doubled backslash in Java source becomes one backslash in the string, so users read
    // netbios\sAMAccountName.
    public static final String INDEX_SAMACCOUNTNAME_DESCRIPTION = "Creates a user document for the netbios\\sAMAccountName of a user. Required for trimming datasources like SharePoint on premise that do security filtering on users of the 'domain\\username' format.";
    public static final String INDEX_SAMACCOUNTNAME_DEFAULT = "true";

    public static final String INDEX_UPN = "index_upn";
    public static final String INDEX_UPN_TITLE = "Index userPrincipalName Users";
    public static final String INDEX_UPN_DESCRIPTION = "Creates a user document for the userPrincipalName of a user. Required for trimming datasources like SharePoint Online that do security filtering based on the users of the 'username@fqdn.com' format.";
    public static final String INDEX_UPN_DEFAULT = "true";

    public static final String AZURE_TENANT_ID = "azure_tenant_id";
    public static final String AZURE_TENANT_ID_TITLE = "Azure AD Tenant ID";
    public static final String AZURE_TENANT_ID_DESCRIPTION = "If crawling Azure AD instances, supply Azure Tenant ID. This is required when listing Azure Groups from Microsoft Graph API.";

    public static final String AZURE_CLIENT_ID = "azure_client_id";
    public static final String AZURE_CLIENT_ID_TITLE = "Azure AD Client ID";
    public static final String AZURE_CLIENT_ID_DESCRIPTION = "If crawling Azure AD instances, supply the Azure Application's Client ID. This is required when listing Azure Groups from Microsoft Graph API.";

    public static final String AZURE_CLIENT_SECRET = "azure_client_secret";
    public static final String AZURE_CLIENT_SECRET_TITLE = "Azure AD Client Secret";
    public static final String AZURE_CLIENT_SECRET_DESCRIPTION = "If crawling Azure AD instances, supply the Azure Application's Client secret. This is required when listing Azure Groups from Microsoft Graph API.";

    public static final String ACL_COMMIT_AFTER_TITLE = "ACL collection auto commit (ms)";
    public static final String ACL_COMMIT_AFTER_DESCRIPTION = "The ACL collection's auto commit value (-1 for never auto commit)";
    // Thirty seconds in milliseconds. The field it feeds accepts -1 as its lowest value, which the
    // description defines as never auto-committing.
    public static final String ACL_COMMIT_AFTER_DEFAULT = "30000";
    public static final String ACL_COMMIT_AFTER = "acl_commit_after";

    public static final String RETRY_ATTEMPTS = "retry_attempts";
    public static final String RETRY_ATTEMPTS_TITLE = "Number of retries";
    public static final String RETRY_ATTEMPTS_DESC = "If Retry requests is enabled, this number determines how many times " +
        "the connector should retry a request before giving up. Setting this to 1 means failing requests will not be retried.";
    // One attempt in total. By the description's own wording, this default leaves failing requests
    // unretried.
    public static final String RETRY_ATTEMPTS_DEFAULT = "1";

    public static final String FULL_CRAWL_PAGE_SIZE = "full_crawl_page_size";
    public static final String FULL_CRAWL_PAGE_SIZE_TITLE = "Page size of full crawls";
    public static final String FULL_CRAWL_PAGE_SIZE_DESC = "How many records should be fetched per page during full crawls.";
    // Both page-size defaults sit at 500, the maximum that the matching @IntegerProperty allows,
    // so raising a default also means raising that bound.
    public static final String FULL_CRAWL_PAGE_SIZE_DEFAULT = "500";

    public static final String INCREMENTAL_CRAWL_PAGE_SIZE = "incremental_crawl_page_size";
    public static final String INCREMENTAL_CRAWL_PAGE_SIZE_TITLE = "Page size of incremental crawls";
    public static final String INCREMENTAL_CRAWL_PAGE_SIZE_DESC = "How many records should be fetched per page during incremental crawls.";
    public static final String INCREMENTAL_CRAWL_PAGE_SIZE_DEFAULT = "500";

    public static final String ACTIVE_DIRECTORY = "active_directory";
    public static final String ACTIVE_DIRECTORY_TITLE = "Is Active Directory";
    public static final String ACTIVE_DIRECTORY_DESCRIPTION = "Whether this LDAP server is an Active Directory server.";
    // Other settings depend on this flag. The netbios domain description applies only when it is
    // true, and the user ID attribute description applies only to the other server type.
    public static final String ACTIVE_DIRECTORY_DEFAULT = "true";

    public static final String ADDITIONAL_ATTRIBUTES_TITLE = "Additional attributes";
    public static final String ADDITIONAL_ATTRIBUTES_DESCRIPTION = "Additional attributes to index from LDAP";
    // This key and the group members and memberOf keys feed List<String> fields marked
    // @ArrayProperty, so each can take several attribute names.
    public static final String ADDITIONAL_ATTRIBUTES = "additional_attributes";

    public static final String USER_ID_ATTRIBUTE_TITLE = "User ID Attribute";
    public static final String USER_ID_ATTRIBUTE_DESCRIPTION = "Applicable only to OpenLDAP, this specifies the attribute that will be used " +
        "to get the User ID. CN will be used by default if not specified.";
    public static final String USER_ID_ATTRIBUTE = "user_id_attribute";

    public static final String GROUP_MEMBERS_ATTRIBUTES_TITLE = "Group 'Members' attributes";
    public static final String GROUP_MEMBERS_ATTRIBUTES_DESCRIPTION = "If you have an attribute in LDAP that stores a 'members' " +
        "attribute that lists a Group's members, you can specify it here and it will be used during ACL graph traversal. (Note: Active directory " +
        "'members' attribute is automatically fetched, and you do not need to list it here).";
    public static final String GROUP_MEMBERS_ATTRIBUTES = "group_members_attributes";

    public static final String MEMBEROF_ATTRIBUTES_TITLE = "Object 'MemberOf' attributes";
    public static final String MEMBEROF_ATTRIBUTES_DESCRIPTION = "If you have an attribute in LDAP is a 'memberOf' " +
        "attribute that lists an LDAP User or Group's group memberships, list it here and it will be used during ACL graph traversal. " +
        "(Note: Active directory 'memberOf' attribute is automatically fetched, and you do not need to list it here).";
    public static final String MEMBEROF_ATTRIBUTES = "memberof_attributes";

    // Holds the per-source settings. Java leaves it null until something populates it, and
    // getProperties returns it as is.
    @SchemaPropertyRef(
        clazz = CommonSchemaPropertyMetadata.class
    )
    private LdapProperties properties;

    // Narrows the return type to LdapProperties, so callers get the typed settings without a cast.
    @Override
    public LdapProperties getProperties() {
        return properties;
    }

    // Groups only arrange the fields for display. Each entry names a field by the same "f." + key
    // string that its @SchemaProperty uses, and both sides stay equal only while they are built
    // from the same constant.
    @SchemaPropertyGroups({
        @SchemaPropertyGroup(
            label = LDAP_CONNECTION_SETTINGS,
            properties = {
                "f." + LdapConfig.LDAP_USER_PRINCIPAL,
                "f." + LdapConfig.LDAP_PASSWORD,
                "f." + LdapConfig.AD_NETBIOS_DOMAIN,
                "f." + LdapConfig.ACTIVE_DIRECTORY
            }
        ),
        @SchemaPropertyGroup(
            label = LDAP_SEARCH_SETTINGS,
            properties = {
                "f." + LdapConfig.LDAP_SEARCH_BASE,
                "f." + LdapConfig.LDAP_USER_BASE,
                "f." + LdapConfig.LDAP_GROUP_BASE,
                "f." + LdapConfig.LDAP_USER_FILTER,
                "f." + LdapConfig.LDAP_GROUP_FILTER,
                "f." + LdapConfig.LDAP_DO_NOT_FOLLOW_REFERRALS,
                "f." + LdapConfig.USER_ID_ATTRIBUTE,
                "f." + LdapConfig.ADDITIONAL_ATTRIBUTES,
                "f." + LdapConfig.GROUP_MEMBERS_ATTRIBUTES,
                "f." + LdapConfig.MEMBEROF_ATTRIBUTES
            }
        ),
        @SchemaPropertyGroup(
            label = SOLR_ACL_COLLECTION_SETTINGS,
            properties = {
                "f." + LdapConfig.ACL_COLLECTION,
                "f." + LdapConfig.INDEX_SAMACCOUNTNAME,
                "f." + LdapConfig.INDEX_UPN
            }
        ),
        @SchemaPropertyGroup(
            label = LDAP_PERFORMANCE_SETTINGS,
            properties = {
                "f." + LdapConfig.MAX_JOB_RUN_TIME_MS,
                "f." + LdapConfig.ACL_COMMIT_AFTER,
                "f." + LdapConfig.RETRY_ATTEMPTS,
                "f." + LdapConfig.FULL_CRAWL_PAGE_SIZE,
                "f." + LdapConfig.INCREMENTAL_CRAWL_PAGE_SIZE
            }
        ),
        @SchemaPropertyGroup(
            label = AZURE_AD_SETTINGS,
            properties = {
                "f." + LdapConfig.AZURE_TENANT_ID,
                "f." + LdapConfig.AZURE_CLIENT_ID,
                "f." + LdapConfig.AZURE_CLIENT_SECRET
            }
        )
    })
    public static class LdapProperties extends AndaBaseProps {
        // Marked required, as are the password, the search base and aclCollection; these are the
        // only required settings in this class.
        @SchemaProperty(
            name = "f." + LdapConfig.LDAP_USER_PRINCIPAL,
            title = LdapConfig.LDAP_USER_PRINCIPAL_TITLE,
            description = LdapConfig.LDAP_USER_PRINCIPAL_DESCRIPTION,
            required = true
        )
        private String ldapUserPrincipal;

        // The "secret" hint is set only here and on the Azure client secret, the two fields that
        // carry credentials.
        @SchemaProperty(
            name = "f." + LdapConfig.LDAP_PASSWORD,
            title = LdapConfig.LDAP_PASSWORD_TITLE,
            description = LdapConfig.LDAP_PASSWORD_DESCRIPTION,
            required = true,
            hints = "secret"
        )
        private String ldapPassword;

        @SchemaProperty(
            name = "f." + LdapConfig.LDAP_SEARCH_BASE,
            title = LdapConfig.LDAP_SEARCH_BASE_TITLE,
            description = LdapConfig.LDAP_SEARCH_BASE_DESCRIPTION,
            required = true
        )
        private String ldapSearchBase;

        // Optional narrower base. When it is left empty, the description points to the search base
        // as the one used.
        @SchemaProperty(
            name = "f." + LdapConfig.LDAP_USER_BASE,
            title = LdapConfig.LDAP_USER_BASE_TITLE,
            description = LdapConfig.LDAP_USER_BASE_DESCRIPTION
        )
        private String ldapUserBase;

        @SchemaProperty(
            name = "f." + LdapConfig.LDAP_GROUP_BASE,
            title = LdapConfig.LDAP_GROUP_BASE_TITLE,
            description = LdapConfig.LDAP_GROUP_BASE_DESCRIPTION
        )
        private String ldapGroupBase;

        // The default is supplied only through the annotation; the String field itself starts as
        // null in Java.
        @SchemaProperty(
            name = "f." + LdapConfig.LDAP_USER_FILTER,
            title = LdapConfig.LDAP_USER_FILTER_TITLE,
            description = LdapConfig.LDAP_USER_FILTER_DESCRIPTION,
            defaultValue = LdapConfig.LDAP_USER_FILTER_DEFAULT
        )
        private String ldapUserFilter;

        @SchemaProperty(
            name = "f." + LdapConfig.LDAP_GROUP_FILTER,
            title = LdapConfig.LDAP_GROUP_FILTER_TITLE,
            description = LdapConfig.LDAP_GROUP_FILTER_DESCRIPTION,
            defaultValue = LdapConfig.LDAP_GROUP_FILTER_DEFAULT
        )
        private String ldapGroupFilter;

        // Optional. Its description says it is consulted only when activeDirectory is true;
        // otherwise the domain is looked up under the configured DN.
        @SchemaProperty(
            name = "f." + LdapConfig.AD_NETBIOS_DOMAIN,
            title = LdapConfig.AD_NETBIOS_DOMAIN_TITLE,
            description = LdapConfig.AD_NETBIOS_DOMAIN_DESCRIPTION
        )
        private String adNetbiosDomain;

        // Boxed Boolean, so unlike the primitive flags below it can be null when no value is
        // bound, and code reading it must handle that before unboxing.
        @SchemaProperty(
            name = "f." + LdapConfig.LDAP_DO_NOT_FOLLOW_REFERRALS,
            title = LdapConfig.LDAP_DO_NOT_FOLLOW_REFERRALS_TITLE,
            description = LdapConfig.LDAP_DO_NOT_FOLLOW_REFERRALS_DESCRIPTION,
            defaultValue = LdapConfig.LDAP_DO_NOT_FOLLOW_REFERRALS_DEFAULT
        )
        private Boolean doNotFollowReferrals;

        @SchemaProperty(
            name = "f." + LdapConfig.ACL_COLLECTION,
            title = LdapConfig.ACL_COLLECTION_TITLE,
            description = LdapConfig.ACL_COLLECTION_DESCRIPTION,
            defaultValue = LdapConfig.ACL_COLLECTION_DEFAULT,
            required = true
        )
        private String aclCollection;

        // Primitive long, which Java initialises to 0, so the -1 default holds only if whatever
        // fills this object applies the schema default.
        @SchemaProperty(
            name = "f." + LdapConfig.MAX_JOB_RUN_TIME_MS,
            title = LdapConfig.MAX_JOB_RUN_TIME_MS_TITLE,
            description = LdapConfig.MAX_JOB_RUN_TIME_MS_DESCRIPTION,
            defaultValue = LdapConfig.MAX_JOB_RUN_TIME_MS_DEFAULT
        )
        private long maxJobRunTime;

        @SchemaProperty(
            name = "f." + LdapConfig.INDEX_SAMACCOUNTNAME,
            title = LdapConfig.INDEX_SAMACCOUNTNAME_TITLE,
            description = LdapConfig.INDEX_SAMACCOUNTNAME_DESCRIPTION,
            defaultValue = LdapConfig.INDEX_SAMACCOUNTNAME_DEFAULT
        )
        private boolean indexSamAccountName;

        @SchemaProperty(
            name = "f." + LdapConfig.INDEX_UPN,
            title = LdapConfig.INDEX_UPN_TITLE,
            description = LdapConfig.INDEX_UPN_DESCRIPTION,
            defaultValue = LdapConfig.INDEX_UPN_DEFAULT
        )
        private boolean indexUpn;

        // The range starts at -1. -1 means never auto-commit, 0 and above are milliseconds, and
        // the default is 30000.
        @SchemaProperty(
            name = "f." + LdapConfig.ACL_COMMIT_AFTER,
            title = LdapConfig.ACL_COMMIT_AFTER_TITLE,
            description = LdapConfig.ACL_COMMIT_AFTER_DESCRIPTION,
            defaultValue = ACL_COMMIT_AFTER_DEFAULT
        )
        @IntegerProperty(minimum = -1)
        private Integer aclCommitAfter;

        // Bounded to 1 through 500 records per page, with the default at the top of that range;
        // the incremental page size below has the same bounds.
        @SchemaProperty(
            name = "f." + LdapConfig.FULL_CRAWL_PAGE_SIZE,
            title = LdapConfig.FULL_CRAWL_PAGE_SIZE_TITLE,
            description = LdapConfig.FULL_CRAWL_PAGE_SIZE_DESC,
            defaultValue = FULL_CRAWL_PAGE_SIZE_DEFAULT
        )
        @IntegerProperty(minimum = 1, maximum =500)
        private Integer fullCrawlPageSize;

        @SchemaProperty(
            name = "f." + LdapConfig.INCREMENTAL_CRAWL_PAGE_SIZE,
            title = LdapConfig.INCREMENTAL_CRAWL_PAGE_SIZE_TITLE,
            description = LdapConfig.INCREMENTAL_CRAWL_PAGE_SIZE_DESC,
            defaultValue = INCREMENTAL_CRAWL_PAGE_SIZE_DEFAULT
        )
        @IntegerProperty(minimum = 1, maximum =500)
        private Integer incrementalCrawlPageSize;

        // The minimum of 1 counts the first try, so a value of 3 allows one request plus two
        // retries.
        @SchemaProperty(
            name = "f." + LdapConfig.RETRY_ATTEMPTS,
            title = LdapConfig.RETRY_ATTEMPTS_TITLE,
            description = LdapConfig.RETRY_ATTEMPTS_DESC,
            defaultValue = RETRY_ATTEMPTS_DEFAULT
        )
        @IntegerProperty(minimum = 1)
        private Integer retryAttempts;

        // The three Azure fields are optional in the schema. Their descriptions require them only
        // when groups are listed from an Azure tenant.
        @SchemaProperty(
            name = "f." + LdapConfig.AZURE_TENANT_ID,
            title = LdapConfig.AZURE_TENANT_ID_TITLE,
            description = LdapConfig.AZURE_TENANT_ID_DESCRIPTION
        )
        private String azureTenantId;

        @SchemaProperty(
            name = "f." + LdapConfig.AZURE_CLIENT_ID,
            title = LdapConfig.AZURE_CLIENT_ID_TITLE,
            description = LdapConfig.AZURE_CLIENT_ID_DESCRIPTION
        )
        private String azureClientId;

        // Carries the same secret hint as the LDAP password.
        @SchemaProperty(
            name = "f." + LdapConfig.AZURE_CLIENT_SECRET,
            title = LdapConfig.AZURE_CLIENT_SECRET_TITLE,
            description = LdapConfig.AZURE_CLIENT_SECRET_DESCRIPTION,
                hints = "secret"
        )
        private String azureClientSecret;

        // Primitive boolean with default "true". An unbound value in Java would be false, the
        // opposite of the schema default.
        @SchemaProperty(
            name = "f." + LdapConfig.ACTIVE_DIRECTORY,
            title = LdapConfig.ACTIVE_DIRECTORY_TITLE,
            description = LdapConfig.ACTIVE_DIRECTORY_DESCRIPTION,
            defaultValue = LdapConfig.ACTIVE_DIRECTORY_DEFAULT
        )
        private boolean activeDirectory;

        @SchemaProperty(
            name = "f." + LdapConfig.USER_ID_ATTRIBUTE,
            title = LdapConfig.USER_ID_ATTRIBUTE_TITLE,
            description = LdapConfig.USER_ID_ATTRIBUTE_DESCRIPTION
        )
        private String userIdAttribute;

        // The member and memberOf lists below are added to the attributes that the descriptions
        // say are fetched automatically on the other server type, so they need not repeat those.
        @SchemaProperty(
            name = "f." + LdapConfig.ADDITIONAL_ATTRIBUTES,
            title = LdapConfig.ADDITIONAL_ATTRIBUTES_TITLE,
            description = LdapConfig.ADDITIONAL_ATTRIBUTES_DESCRIPTION
        )
        @ArrayProperty
        private List<String> additionalAttributes;

        @SchemaProperty(
                name = "f." + LdapConfig.GROUP_MEMBERS_ATTRIBUTES,
                title = LdapConfig.GROUP_MEMBERS_ATTRIBUTES_TITLE,
                description = LdapConfig.GROUP_MEMBERS_ATTRIBUTES_DESCRIPTION
        )
        @ArrayProperty
        private List<String> groupMembersAttributes;

        @SchemaProperty(
                name = "f." + LdapConfig.MEMBEROF_ATTRIBUTES,
                title = LdapConfig.MEMBEROF_ATTRIBUTES_TITLE,
                description = LdapConfig.MEMBEROF_ATTRIBUTES_DESCRIPTION
        )
        @ArrayProperty
        private List<String> memberOfAttributes;
    }
}
