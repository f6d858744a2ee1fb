/*
 * Collects string constants shared across the connector: indexed field names, String.format
 * templates, login endpoints, SharePoint claim login names, header names and values, version
 * markers and document type labels. Many field names are a base plus STRING_SUFFIX or
 * ARRAY_STRING_SUFFIX. Every operand is a static final literal, so each concatenation is a
 * compile-time constant that can be used in annotations and switch labels. Several constants
 * resolve to the same text under different names.
 */
package com.ixsadex.connector.plugins.sharepoint.constants;

public class SharepointConstants {
    public static final String SHAREPOINT_TYPE = "sharepointType";
    public static final String SERVER_RELATIVE_URL = "ServerRelativeUrl";
    public static final String SOAP_ACTION = "SOAPAction";
    /**
     * Filled with String.format and an integer, so 5 gives roleDefinition-5. A non-integer
     * argument throws IllegalFormatConversionException.
     */
    public static final String ROLE_DEFINITION_ID = "roleDefinition-%d";
    /**
     * %s accepts any object. A null argument yields the text null, giving
     * empty_role_assignment_null.
     */
    public static final String EMPTY_ROLE_ASSIGNMENT_ID = "empty_role_assignment_%s";
    /**
     * Formatting with x gives sa-x.
     */
    public static final String SITE_ADMIN_ID = "sa-%s";
    public static final String MICROSOFT_ONLINE_LOGIN_SRF_URL = "https://login.microsoftonline.com/RST2.srf";
    /**
     * The format appends /_vti_bin/idcrl.svc/ directly to the argument, so a base that ends in a
     * slash produces a double slash.
     */
    public static final String ID_CRL_URL = "%s/_vti_bin/idcrl.svc/";
    public static final String GET_USER_REALM_URL = "https://login.microsoftonline.com/GetUserRealm.srf";
    /**
     * Formatting with a token gives BPOSIDCRL, a space and then the token.
     */
    public static final String IDCTL_AUTHORIZATION_HEADER_TEMPLATE = "BPOSIDCRL %s";
    public static final String ADFS_SERVICES_TRUST_2005_USERNAMEMIXED = "/adfs/services/trust/2005/usernamemixed";
    public static final String STRING_SUFFIX = "_s";
    public static final String ARRAY_STRING_SUFFIX = "_ss";
    /**
     * Resolves to _lw_sharepoint_oi_s.
     */
    public static final String LW_SHAREPOINT_OBJECT_IDENTITY = "_lw_sharepoint_oi" + STRING_SUFFIX;
    /**
     * Same text as LW_SHAREPOINT_LIST_OI_S below.
     */
    public static final String LW_SHAREPOINT_LIST_OI = "_lw_sharepoint_list_oi" + STRING_SUFFIX;
    public static final String LW_SHAREPOINT_LIST_GUID = "_lw_sharepoint_list_guid" + STRING_SUFFIX;
    /**
     * Same text as LW_SHAREPOINT_SITE_OI_SS, _lw_sharepoint_site_oi_ss, so the two names are
     * interchangeable.
     */
    public static final String LW_SHAREPOINT_SITE_OBJECT_IDENTITIES =
            "_lw_sharepoint_site_oi" + ARRAY_STRING_SUFFIX;
    /**
     * Same text as LW_SHAREPOINT_SITE_COLLECTION_OI_S.
     */
    public static final String LW_SHAREPOINT_SITE_COLLECTION_OBJECT_IDENTITY =
            "_lw_sharepoint_site_collection_oi" + STRING_SUFFIX;
    /**
     * Written as a literal ending in _s, which equals LW_INHERITS_ROLES_FROM plus STRING_SUFFIX.
     */
    public static final String LW_INHERITS_ROLES_FROM_S = "_lw_inherits_roles_from_s";
    public static final String LW_ACL_SS = "_lw_acl_ss";
    /**
     * Resolves to _lw_file_dir_ref_s. LW_FILE_DIR_REF below has no suffix, so the two names differ
     * by one underscore and refer to different text.
     */
    public static final String LW_FILEDIR_REF = "_lw_file_dir_ref" + STRING_SUFFIX;
    public static final String LW_SP_OBJECT_TYPE = "_lw_sp_object_type";
    public static final String LW_SHAREPOINT_SITE_GUID = "_lw_site_guid" + STRING_SUFFIX;
    public static final String LW_SHAREPOINT_SITE_COLLECTION_OI_S = "_lw_sharepoint_site_collection_oi" + STRING_SUFFIX;
    public static final String LW_SHAREPOINT_SITE_COLLECTION_URL_S = "_lw_sharepoint_site_collection_url" + STRING_SUFFIX;
    public static final String LW_SHAREPOINT_SITE_OI_SS = "_lw_sharepoint_site_oi" + ARRAY_STRING_SUFFIX;
    public static final String LW_SHAREPOINT_LIST_OI_S = "_lw_sharepoint_list_oi" + STRING_SUFFIX;
    public static final String LW_LIST_GUID_S = "_lw_list_guid" + STRING_SUFFIX;
    public static final String LW_FILE_DIR_REF = "_lw_file_dir_ref";
    public static final String LW_INHERITS_ROLES_FROM = "_lw_inherits_roles_from";
    public static final String LW_PARENT_SITE_TITLE_SS = "_lw_parent_site_title" + ARRAY_STRING_SUFFIX;
    public static final String LW_PARENT_SITE_DESC_SS = "_lw_parent_site_desc" + ARRAY_STRING_SUFFIX;
    public static final String FILE_DIR_REF = "fileDirRef";
    public static final String LW_FETCHER_HOSTNAME = "_lw_fetcher_hostname";
    public static final String LW_UID_S = "uid" + STRING_SUFFIX;
    public static final String EVERYONE_LOGIN_NAME = "c:0(.s|true";
    /**
     * The doubled backslash in the source is a single backslash in the value.
     */
    public static final String AUTHENTICATED_USERS_GROUP = "NT Authority\\Authenticated Users";
    public static final String WINDOWS_GROUP = "c:0!.s|windows";
    public static final String EVERYONE_EXCEPT_AUTHENTICATED_USERS_LOGIN_NAME =
            "c:0-.f|rolemanager|spo-grid-all-users";
    /**
     * The first page is held as the string 0, not as a number.
     */
    public static final String FIRST_PAGE = "0";
    public static final String ALL_USERS = "all-users";
    public static final String GUEST_USERS = "guest-users|guests-only";
    public static final String MICROSOFT_SHARE_POINT_TEAM_SERVICES = "MicrosoftSharePointTeamServices";
    public static final String SP_2013_VERSION_STRING = "15.0";
    public static final String SP_2016_AND_ABOVE_VERSION_STRING = "16.0";
    /**
     * Held as an int threshold, unlike the two version strings above.
     */
    public static final int SP_2019_MINOR_VERSION_BEGINS_AT = 10000;
    public static final String OBJECT_TYPE = "_ObjectType_";
    public static final String CHILD_ITEMS = "_Child_Items_";
    public static final String SP_TAXONOMY_TAXONOMY_FIELD_VALUE = "SP.Taxonomy.TaxonomyFieldValue";
    public static final String SP_TAXONOMY_TAXONOMY_FIELD_VALUE_COLLECTION =
            "SP.Taxonomy.TaxonomyFieldValueCollection";
    public static final String TERM_GUID = "TermGuid";
    public static final String X_FORMS_BASED_AUTH_ACCEPTED = "X-FORMS_BASED_AUTH_ACCEPTED";
    public static final String X_FORMS_BASED_AUTH_F="f";
    public static final String CONTENT_TYPE_NAME_S = "contentTypeName" + STRING_SUFFIX;
    public static final String FILE_CONTENTS_EXCLUDED_S= "_lw_contents_excluded" + STRING_SUFFIX;
    public static final String SHAREPOINT_GROUP = "sharepointGroup";
    public static final String LW_GUID_ID = "_lw_guid";
    /**
     * Resolves to _lw_guid_s; the lowercase s in the name stands for the appended suffix.
     */
    public static final String LW_GUID_ID_s = LW_GUID_ID + STRING_SUFFIX;
    public static final String LW_SHAREPOINT_LISTITEM_GUID = "_lw_sharepoint_listitem_guid";
    /**
     * Resolves to _lw_sharepoint_listitem_guid_ss.
     */
    public static final String LW_SHAREPOINT_LISTITEM_GUID_SS = LW_SHAREPOINT_LISTITEM_GUID + ARRAY_STRING_SUFFIX;
    /**
     * A complete Content-Type value that already includes the type and charset parameters.
     */
    public static final String ATOM_XML_CONTENT_TYPE="application/atom+xml;type=feed;charset=utf-8";
    public static final String LW_DOCUMENT_TYPE_S = "_lw_document_type" + STRING_SUFFIX;
    public static final String ACL_DOCUMENT_TYPE = "aclDocument";
    public static final String CONTENT_DOCUMENT_TYPE = "contentDocument";
    public static final String TYPE_S = "type" + STRING_SUFFIX;
    public static final String ROLE_ASSIGNMENT_TYPE = "roleAssignment";
    public static final String SITE_ADMIN_TYPE = "site-admin";
    public static final String USER_UPN_TYPE = "user-upn";
}
