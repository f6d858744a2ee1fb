/*
 * Holds the shared string and type constants used across the SharePoint connector. It contains
 * format templates for crawl-unit ids, SharePoint REST URLs with their OData query options, login
 * endpoints, index field names and special principal names. The templates are meant for
 * String.format, so callers must pass arguments whose count and kinds match each template's %s and
 * %d specifiers. The type objects at the end capture generic types that erasure would otherwise
 * drop, so JSON can be read into maps or change payloads.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.constants;

import com.google.common.reflect.TypeToken;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.payload.ChangePayload;

import java.lang.reflect.Type;
import java.util.Map;

import javax.ws.rs.core.GenericType;

public class SharepointConstants {
  public static final String SHAREPOINT_TYPE = "sharepointType";

  public static final String SERVER_RELATIVE_URL = "ServerRelativeUrl";
  public static final String APPLICATION_JSON_VERBOSE = "application/json;odata=verbose";

  public static final String FILENAME = "FileName";
  public static final String PARENT_WEB_URL = "ParentWebUrl";
  public static final String VALUE = "value";
  public static final String SOAP_ACTION = "SOAPAction";

  /**
   * Every id template uses a prefix plus %s, which keeps ids of different kinds from clashing. For
   * example, String.format(SITE_PAGE_ID, FIRST_PAGE) gives "sitePage-0", while GROUP_PAGE_ID with
   * the same argument gives "groupPage-0".
   */
  public static final String SITE_PAGE_ID = "sitePage-%s";
  public static final String SUB_SITE_PAGE_ID = "subSitePage-%s";
  public static final String LIST_PAGE_ID = "listPage-%s";
  public static final String LIST_ITEM_PAGE_ID = "listItemPage-%s";
  public static final String USER_PAGE_ID = "userPage-%s";
  public static final String GROUP_PAGE_ID = "groupPage-%s";
  public static final String USER_ID = "user-%s";
  public static final String GROUP_ID = "group-%s";
  public static final String LDAP_GROUP_ID = "ldapGroup-%s";
  public static final String LDAP_GROUP_CHILDREN_ID = "ldapGroupChildren-%s";
  public static final String LDAP_GENERIC_ID = "ldapGeneric-%s";
  public static final String LDAP_USER_ID = "ldapUser-%s";
  public static final String LDAP_USER_PAGE_ID = "ldapUserPage-%s";
  public static final String LDAP_GROUP_PAGE_ID = "ldapGroupPage-%s";
  public static final String CHECKPOINT_ID = "checkpoint-%s";
  public static final String CHECKPOINT_PAGE_ID = "checkpointPage-%s";
  /**
   * Uses %d, so the argument must be an integral number; passing a String makes String.format
   * throw IllegalFormatConversionException.
   */
  public static final String ROLE_DEFINITION_ID = "roleDefinition-%d";
  public static final String ROLE_DEFINITION_PROCESS_ID = "roleDefinitionProcess-%s";
  public static final String ROLE_DEFINITION_RE_INDEX_ID = "roleDefinitionReIndex-%s";
  /**
   * Takes two arguments in order: a string and then an integer. For example, "web1" and 5 give
   * "roleAssignment-web1-5".
   */
  public static final String ROLE_ASSIGNMENT_ID = "roleAssignment-%s-%d";
  public static final String ROLE_ASSIGNMENT_RE_INDEX_ID = "roleAssignmentReIndex-%s";
  public static final String GENERIC_RE_INDEX_ID = "genericReIndex-%s";
  public static final String ROLE_ASSIGNMENTS_FOR = "Role assignment for %s";
  /**
   * Uses underscores rather than the hyphens of the other id templates, so its ids read
   * differently from the rest.
   */
  public static final String EMPTY_ROLE_ASSIGNMENT_ID = "empty_role_assignment_%s";
  public static final String SITE_ADMIN_ID = "sa-%s";

  public static final String SITE_COLLECTION_SUB_SITES_API = "%s_api/web/webs?$select=ServerRelativeUrl,Url&$top=%d&$skip=%d";
  /**
   * The first argument is a list path without a trailing slash, because the template adds its own.
   * For example, ".../Lists/Tasks" and 7 give ".../Lists/Tasks/DispForm.aspx?ID=7".
   */
  public static final String LIST_ITEM_URL = "%s/DispForm.aspx?ID=%d";
  public static final String SITE_COLLECTION_METADATA_API = "%s_api/web?$select=Title,Description,Id,Created,LastItemModifiedDate,WebTemplate,ServerRelativeUrl";
  public static final String SITE_COLLECTION_SECURITY_API = "%s_api/site?$select=Id,CurrentChangeToken";
  public static final String SITE_METADATA_API = "%s_api/web?$select=HasUniqueRoleAssignments,Title,Description,Id,Created,LastItemModifiedDate,WebTemplate,ServerRelativeUrl,CurrentChangeToken,Url";
  public static final String SITE_BY_ID_API = "%s_api/web/webs?$filter=ID+eq+guid'%s'&$select=HasUniqueRoleAssignments,Title,Description,Id,Created,LastItemModifiedDate,WebTemplate,ServerRelativeUrl,CurrentChangeToken,Url";
  public static final String SITE_SUB_SITES_API = "%s_api/web/webs?$select=ServerRelativeUrl,Url&$top=%d&$skip=%d";
  /**
   * Filters out catalog and hidden lists on the server and selects only Id, so each list's details
   * need a separate LIST_METADATA_API request.
   */
  public static final String SITE_LISTS_API = "%s_api/web/lists?$filter=IsCatalog+eq+false+and+Hidden+eq+false&$select=Id&$top=%d&$skip=%d";
  public static final String LIST_METADATA_API = "%s_api/web/lists(guid'%s')?$expand=RootFolder&$select=Id,Title,Description,Created,LastItemModifiedDate,LastItemDeletedDate,DefaultViewUrl,DefaultDisplayFormUrl,DefaultEditFormUrl,DefaultNewFormUrl,DocumentTemplateUrl,HasUniqueRoleAssignments,ParentWebUrl,RootFolder/ServerRelativeUrl";
  public static final String IS_VALID_LIST_API = "%s_api/web/lists(guid'%s')?$select=IsCatalog,Hidden";
  /**
   * Pages through items with a $skiptoken string instead of a numeric $skip. The expand and select
   * clauses pull author, editor, file and folder data in the same request.
   */
  public static final String LIST_ITEMS_API = "%s_api/web/lists(guid'%s')/Items?$expand=File,Author,Editor,ParentList,Folder&$select=Id,Author/EMail,Author/Title,Editor/EMail,Editor/Title,Title,GUID,HasUniqueRoleAssignments,Created,Modified,FileLeafRef,FileRef,FileDirRef,ParentList/ParentWebUrl,File/ServerRelativeUrl,File/Length&$top=%d&$skiptoken=%s";
  public static final String LIST_ITEM_METADATA_API = "%s_api/web/lists(guid'%s')/items(%d)?$expand=ParentList,ParentList/RootFolder,File,Author,Editor,Folder&$select=Id,Author/EMail,Author/Title,Editor/EMail,Editor/Title,Title,GUID,HasUniqueRoleAssignments,Created,Modified,FileLeafRef,FileRef,FileDirRef,ParentList/ParentWebUrl,ParentList/RootFolder/ServerRelativeUrl,File/ServerRelativeUrl,File/Length,Folder/Id";
  public static final String LIST_ITEM_ATTACHMENTS_API = "%s_api/web/lists(guid'%s')/Items(%d)/attachmentfiles";
  public static final String USERS_API = "%s_api/Web/siteusers?$top=%d&$skip=%d";
  public static final String GROUPS_API = "%s_api/Web/sitegroups?$expand=users&$top=%d&$skip=%d";
  public static final String GROUP_API = "%s_api/Web/sitegroups(%d)?$expand=users";
  public static final String ROLE_DEFINITIONS_API = "%s_api/web/roledefinitions";
  /**
   * The site, list and item role-assignment templates share the same expand and select clauses and
   * differ only in the path. This gives all three levels the same response shape.
   */
  public static final String ROLE_ASSIGNMENTS_API = "%s_api/web/RoleAssignments?$expand=Member,RoleDefinitionBindings&$select=Member/odata.type,Member/id,PrincipalId,RoleDefinitionBindings/Id,RoleDefinitionBindings/Name,RoleDefinitionBindings/Description,Member/LoginName,Member/Title,Member/PrincipalType";
  public static final String LIST_ROLE_ASSIGNMENTS_API = "%s_api/web/lists(guid'%s')/roleassignments?$expand=Member,RoleDefinitionBindings&$select=Member/odata.type,Member/id,PrincipalId,RoleDefinitionBindings/Id,RoleDefinitionBindings/Name,RoleDefinitionBindings/Description,Member/LoginName,Member/Title,Member/PrincipalType";
  public static final String LIST_ITEM_ROLE_ASSIGNMENTS_API = "%s_api/web/lists(guid'%s')/items(%d)/roleassignments?$expand=Member,RoleDefinitionBindings&$select=Member/odata.type,Member/id,PrincipalId,RoleDefinitionBindings/Id,RoleDefinitionBindings/Name,RoleDefinitionBindings/Description,Member/LoginName,Member/Title,Member/PrincipalType";
  public static final String USER_API = "%s_api/web/siteusers(@v)?@v='%s'";
  public static final String USER_BY_ID_API = "%s_api/web/GetUserById(%d)";
  public static final String CONTEXT_INFO_API = "%s_api/contextinfo";
  /**
   * Takes the base URL and a maximum number of changes to return.
   */
  public static final String SITE_COLLECTION_CHANGES_API = "%s_api/site/getchanges?$top=%d";

  /**
   * Needs three arguments: the list path, the integer item id and the file name.
   */
  public static final String ATTACHMENT_URL = "%s/Attachments/%d/%s";

  /**
   * The anonymous TypeToken subclass keeps the full Map<String, Object> type at runtime, which a
   * plain Map.class cannot do.
   */
  public static final Type METADATA_TYPE = new TypeToken<Map<String, Object>>() {}.getType();
  /**
   * The JAX-RS counterpart of METADATA_TYPE, used where a response entity is read as a map of
   * field names to values.
   */
  public static final GenericType<Map<String, Object>> MAP_TYPE = new GenericType<Map<String, Object>>() {};
  /**
   * Captures the ChangePayload type in the same way, for parsing change responses.
   */
  public static final Type CHANGE_PAYLOAD_TYPE = new TypeToken<ChangePayload>() {}.getType();

  public static final String MICROSOFT_ONLINE_LOGIN_SRF_URL = "https://login.microsoftonline.com/RST2.srf";
  /**
   * Unlike the _api templates, this one adds its own slash after %s, so the base URL should not
   * end with one.
   */
  public static final String ID_CRL_URL = "%s/_vti_bin/idcrl.svc/";
  public static final String GET_USER_REALM_URL = "https://login.microsoftonline.com/GetUserRealm.srf";
  /**
   * Fill %s with the token value to build the full Authorization header value.
   */
  public static final String IDCTL_AUTHORIZATION_HEADER_TEMPLATE = "BPOSIDCRL %s";
  public static final String ADFS_SERVICES_TRUST_2005_USERNAMEMIXED = "/adfs/services/trust/2005/usernamemixed";

  //Custom field names constants
  public static final String STRING_SUFFIX = "_s";
  public static final String ARRAY_STRING_SUFFIX = "_ss";
  /**
   * The suffix is added when the constant is defined, so this field name is "_lw_sharepoint_oi_s".
   * Single-valued fields end in "_s" and multi-valued ones in "_ss", as LW_ACL_SS becomes
   * "_lw_acl_ss".
   */
  public static final String LW_SHAREPOINT_OBJECT_IDENTITY = "_lw_sharepoint_oi" + STRING_SUFFIX;
  public static final String LW_SHAREPOINT_LIST_GUID = "_lw_sharepoint_list_guid" + STRING_SUFFIX;
  public static final String LW_SHAREPOINT_LISTITEM_GUID = "_lw_sharepoint_listitem_guid" + ARRAY_STRING_SUFFIX;
  public static final String LW_SHAREPOINT_SITE_OBJECT_IDENTITIES = "_lw_sharepoint_site_oi" + ARRAY_STRING_SUFFIX;
  public static final String LW_SHAREPOINT_SITE_COLLECTION_OBJECT_IDENTITY = "_lw_sharepoint_site_collection_oi" + STRING_SUFFIX;
  public static final String LW_INHERITS_ROLES_FROM = "_lw_inherits_roles_from" + STRING_SUFFIX;
  public static final String LW_ACL_SS = "_lw_acl" + ARRAY_STRING_SUFFIX;
  public static final String LW_FILEDIR_REF = "_lw_file_dir_ref" + STRING_SUFFIX;

  public static final String LW_SITECOL_URL_TO_OBJECT_IDENTITY = "siteCollectionUrlToOi";
  public static final String LW_FETCHER_HOSTNAME = "_lw_fetcher_hostname";

  public static final String LW_UID_S = "uid" + STRING_SUFFIX;

  public static final String ACCESS_CONTROL_PHASE = "access-control";
  public static final String EVERYONE_LOGIN_NAME = "c:0(.s|true";
  /**
   * The doubled backslash is a Java escape, so the runtime value holds one backslash between the
   * two words.
   */
  public static final String AUTHENTICATED_USERS_GROUP = "NT Authority\\Authenticated Users";
  public static final String EVERYONE_EXCEPT_AUTHENTICATED_USERS_LOGIN_NAME = "c:0-.f|rolemanager|spo-grid-all-users";
  /**
   * Kept as a String so it can fill the %s in the page-id templates directly.
   */
  public static final String FIRST_PAGE = "0";
  public static final String ALL_USERS = "all-users";
  public static final String MICROSOFT_SHARE_POINT_TEAM_SERVICES = "MicrosoftSharePointTeamServices";
  public static final String SP_2010_VERSION_STRING = "14.0";
  public static final String SP_2013_VERSION_STRING = "15.0";
  public static final String SP_2016_VERSION_STRING = "16.0";

  //SP sent hidden fields
  public static final String OBJECT_TYPE = "_ObjectType_";
  public static final String CHILD_ITEMS = "_Child_Items_";

  public static final String SP_TAXONOMY_TAXONOMY_FIELD_VALUE = "SP.Taxonomy.TaxonomyFieldValue";
  public static final String SP_TAXONOMY_TAXONOMY_FIELD_VALUE_COLLECTION = "SP.Taxonomy.TaxonomyFieldValueCollection";
  public static final String TERM_GUID = "TermGuid";

  public static final String X_FORMS_BASED_AUTH_ACCEPTED = "X-FORMS_BASED_AUTH_ACCEPTED";
  public static final String X_FORMS_BASED_AUTH_F = "f";
}
