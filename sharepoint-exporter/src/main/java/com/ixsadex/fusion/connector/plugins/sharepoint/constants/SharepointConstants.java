/*
 * Shared constants for the SharePoint connector: HTTP header and SOAP names, login endpoints,
 * format templates, indexed field names, special account login names, version strings and
 * document-type markers. Field names follow the suffix convention shown here, "_s" for a single
 * string and "_ss" for a string array. Several constants hold identical strings under different
 * names, so either name refers to the same field.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.constants;

@SuppressWarnings("ConstantName")
public class SharepointConstants {

  public static final String SHAREPOINT_TYPE = "sharepointType";

  public static final String SERVER_RELATIVE_URL = "ServerRelativeUrl";

  public static final String SOAP_ACTION = "SOAPAction";

  /**
   * ROLE_DEFINITION_ID takes an integer through %d, so 5 gives "roleDefinition-5". The other two
   * templates take a string through %s.
   */
  public static final String ROLE_DEFINITION_ID = "roleDefinition-%d";
  public static final String EMPTY_ROLE_ASSIGNMENT_ID = "empty_role_assignment_%s";
  public static final String SITE_ADMIN_ID = "sa-%s";

  public static final String MICROSOFT_ONLINE_LOGIN_SRF_URL = "https://login.microsoftonline.com/RST2.srf";
  /**
   * The %s takes a site URL, which is followed by "/_vti_bin/idcrl.svc/".
   */
  public static final String ID_CRL_URL = "%s/_vti_bin/idcrl.svc/";
  public static final String GET_USER_REALM_URL = "https://login.microsoftonline.com/GetUserRealm.srf";
  /**
   * Header value template: the %s is replaced by the token after "BPOSIDCRL ".
   */
  public static final String IDCTL_AUTHORIZATION_HEADER_TEMPLATE = "BPOSIDCRL %s";
  public static final String ADFS_SERVICES_TRUST_2005_USERNAMEMIXED = "/adfs/services/trust/2005/usernamemixed";

  /**
   * Indexing conventions
   */
  public static final String STRING_SUFFIX = "_s";
  /**
   * Suffix for multi-valued string fields.
   */
  public static final String ARRAY_STRING_SUFFIX = "_ss";
  public static final String LW_SHAREPOINT_OBJECT_IDENTITY = "_lw_sharepoint_oi_s";
  public static final String LW_SHAREPOINT_LIST_OI = "_lw_sharepoint_list_oi_s";
  /**
   * This GUID field name differs from LW_LIST_GUID_S; ListExporter deletes lists by
   * LW_LIST_GUID_S.
   */
  public static final String LW_SHAREPOINT_LIST_GUID = "_lw_sharepoint_list_guid_s";
  public static final String LW_SHAREPOINT_SITE_OBJECT_IDENTITIES = "_lw_sharepoint_site_oi_ss";
  /**
   * Same string as LW_SHAREPOINT_SITE_COLLECTION_OI_S.
   */
  public static final String LW_SHAREPOINT_SITE_COLLECTION_OBJECT_IDENTITY = "_lw_sharepoint_site_collection_oi_s";
  public static final String LW_INHERITS_ROLES_FROM_S = "_lw_inherits_roles_from_s";
  public static final String LW_ACL_SS = "_lw_acl_ss";
  public static final String LW_FILEDIR_REF = "_lw_file_dir_ref_s";
  public static final String LW_SP_OBJECT_TYPE = "_lw_sp_object_type";
  public static final String LW_SHAREPOINT_SITE_COLLECTION_OI_S = "_lw_sharepoint_site_collection_oi_s";
  public static final String LW_SHAREPOINT_SITE_COLLECTION_URL_S = "_lw_sharepoint_site_collection_url_s";
  /**
   * Same string as LW_SHAREPOINT_SITE_OBJECT_IDENTITIES.
   */
  public static final String LW_SHAREPOINT_SITE_OI_SS = "_lw_sharepoint_site_oi_ss";
  /**
   * Same string as LW_SHAREPOINT_LIST_OI.
   */
  public static final String LW_SHAREPOINT_LIST_OI_S = "_lw_sharepoint_list_oi_s";
  /**
   * Field queried when a deleted list's documents are removed.
   */
  public static final String LW_LIST_GUID_S = "_lw_list_guid_s";
  public static final String LW_FILE_DIR_REF = "_lw_file_dir_ref";
  public static final String LW_INHERITS_ROLES_FROM = "_lw_inherits_roles_from";
  public static final String LW_PARENT_SITE_TITLE_SS = "_lw_parent_site_title_ss";
  public static final String LW_PARENT_SITE_DESC_SS = "_lw_parent_site_desc_ss";
  public static final String FILE_DIR_REF = "fileDirRef";

  public static final String LW_FETCHER_HOSTNAME = "_lw_fetcher_hostname";
  public static final String LW_UID_S = "uid_s";
  /**
   * SharePoint special accounts
   */
  public static final String EVERYONE_LOGIN_NAME = "c:0(.s|true";
  public static final String AUTHENTICATED_USERS_GROUP = "NT Authority\\Authenticated Users";
  public static final String WINDOWS_GROUP = "c:0!.s|windows";
  public static final String EVERYONE_EXCEPT_AUTHENTICATED_USERS_LOGIN_NAME =
      "c:0-.f|rolemanager|spo-grid-all-users";

  /*
   * Versions strings
   */
  public static final String SP_2010_VERSION_STRING = "14.0";
  public static final String SP_2013_VERSION_STRING = "15.0";
  public static final String SP_2016_AND_ABOVE_VERSION_STRING = "16.0";

  /**
   * First page number, held as a string.
   */
  public static final String FIRST_PAGE = "0";
  public static final String ALL_USERS = "all-users";
  public static final String MICROSOFT_SHARE_POINT_TEAM_SERVICES = "MicrosoftSharePointTeamServices";
  public static final int SP_2019_MINOR_VERSION_BEGINS_AT = 10000;
  public static final String OBJECT_TYPE = "_ObjectType_";
  public static final String CHILD_ITEMS = "_Child_Items_";
  public static final String SP_TAXONOMY_TAXONOMY_FIELD_VALUE = "SP.Taxonomy.TaxonomyFieldValue";
  public static final String SP_TAXONOMY_TAXONOMY_FIELD_VALUE_COLLECTION =
      "SP.Taxonomy.TaxonomyFieldValueCollection";
  public static final String TERM_GUID = "TermGuid";
  public static final String X_FORMS_BASED_AUTH_ACCEPTED = "X-FORMS_BASED_AUTH_ACCEPTED";
  public static final String X_FORMS_BASED_AUTH_F = "f";

  public static final String CONTENT_TYPE_NAME_S = "contentTypeName_s";
  public static final String FILE_CONTENTS_EXCLUDED_S = "_lw_contents_excluded_s";
  public static final String SHAREPOINT_GROUP = "sharepointGroup";
  public static final String LW_GUID_ID = "_lw_guid";
  public static final String LW_GUID_ID_s = "_lw_guid_s";
  public static final String LW_SHAREPOINT_LISTITEM_GUID = "_lw_sharepoint_listitem_guid";
  public static final String LW_SHAREPOINT_LISTITEM_GUID_SS = "_lw_sharepoint_listitem_guid_ss";
  public static final String ATOM_XML_CONTENT_TYPE = "application/atom+xml;type=feed;charset=utf-8";
  public static final String LW_DOCUMENT_TYPE_S = "_lw_document_type_s";
  /**
   * Values for LW_DOCUMENT_TYPE_S that tell ACL documents apart from content documents.
   */
  public static final String ACL_DOCUMENT_TYPE = "aclDocument";
  public static final String CONTENT_DOCUMENT_TYPE = "contentDocument";
}
