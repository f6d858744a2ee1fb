/*
 * Defines the string and number constants used by the SharePoint connector: Solr field names,
 * claim login names, URL and header templates, version strings and type names. Values containing
 * %d or %s are templates for String.format. Solr field names end in "_s" for one string or "_ss"
 * for several, matching STRING_SUFFIX and ARRAY_STRING_SUFFIX. Some constants hold the same text
 * under two names, so either name refers to the same field.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.constants;

/**
 * Sharepoint Constants
 */
public class SharepointConstants {
  public static final String SHAREPOINT_TYPE = "sharepointType";

  public static final String SERVER_RELATIVE_URL = "ServerRelativeUrl";


  public static final String SOAP_ACTION = "SOAPAction";

  /**
   * Format with an int: String.format(ROLE_DEFINITION_ID, 5) gives "roleDefinition-5". The two
   * templates below take a string instead.
   */
  public static final String ROLE_DEFINITION_ID = "roleDefinition-%d";
  public static final String EMPTY_ROLE_ASSIGNMENT_ID = "empty_role_assignment_%s";

  public static final String SITE_ADMIN_ID = "sa-%s";

  public static final String MICROSOFT_ONLINE_LOGIN_SRF_URL = "https://login.microsoftonline.com/RST2.srf";

  public static final String ID_CRL_URL = "%s/_vti_bin/idcrl.svc/";
  public static final String GET_USER_REALM_URL = "https://login.microsoftonline.com/GetUserRealm.srf";

  /**
   * The %s receives a token, giving a header value such as "BPOSIDCRL abc".
   */
  public static final String IDCTL_AUTHORIZATION_HEADER_TEMPLATE = "BPOSIDCRL %s";

  /**
   * Holds only a path that begins with a slash, so it must be appended to a host URL.
   */
  public static final String ADFS_SERVICES_TRUST_2005_USERNAMEMIXED = "/adfs/services/trust/2005/usernamemixed";

  public static final String STRING_SUFFIX = "_s";
  public static final String ARRAY_STRING_SUFFIX = "_ss";

  // mapping to Solr request metadata fields
  public static final String LW_SHAREPOINT_OBJECT_IDENTITY = "_lw_sharepoint_oi_s";
  public static final String LW_SHAREPOINT_LIST_OI = "_lw_sharepoint_list_oi_s";
  public static final String LW_SHAREPOINT_LIST_GUID = "_lw_sharepoint_list_guid_s";
  /**
   * Same value as LW_SHAREPOINT_SITE_OI_SS. The "_ss" ending marks a field with several values.
   */
  public static final String LW_SHAREPOINT_SITE_OBJECT_IDENTITIES = "_lw_sharepoint_site_oi_ss";
  /**
   * Same value as LW_SHAREPOINT_SITE_COLLECTION_OI_S.
   */
  public static final String LW_SHAREPOINT_SITE_COLLECTION_OBJECT_IDENTITY = "_lw_sharepoint_site_collection_oi_s";
  public static final String LW_INHERITS_ROLES_FROM_S = "_lw_inherits_roles_from_s";
  public static final String LW_ACL_SS = "_lw_acl_ss";


  //mapping to Solr fields index
  public static final String LW_FILEDIR_REF = "_lw_file_dir_ref_s";
  public static final String LW_SP_OBJECT_TYPE = "_lw_sp_object_type";
  public static final String LW_SHAREPOINT_SITE_COLLECTION_OI_S = "_lw_sharepoint_site_collection_oi_s";
  public static final String LW_SHAREPOINT_SITE_COLLECTION_URL_S = "_lw_sharepoint_site_collection_url_s";
  public static final String LW_SHAREPOINT_SITE_OI_SS = "_lw_sharepoint_site_oi_ss";
  /**
   * Same value as LW_SHAREPOINT_LIST_OI. LW_LIST_GUID_S below does not match
   * LW_SHAREPOINT_LIST_GUID.
   */
  public static final String LW_SHAREPOINT_LIST_OI_S = "_lw_sharepoint_list_oi_s";
  public static final String LW_LIST_GUID_S = "_lw_list_guid_s";
  public static final String LW_FILE_DIR_REF = "_lw_file_dir_ref";

  public static final String LW_INHERITS_ROLES_FROM = "_lw_inherits_roles_from";

  public static final String LW_PARENT_SITE_TITLE_SS = "_lw_parent_site_title_ss";
  public static final String LW_PARENT_SITE_DESC_SS = "_lw_parent_site_desc_ss";

  public static final String FILE_DIR_REF = "fileDirRef";
  public static final String LW_FETCHER_HOSTNAME = "_lw_fetcher_hostname";
  public static final String LW_UID_S = "uid_s";

  /**
   * Permissions related constants.
   */
  public static final String EVERYONE_LOGIN_NAME = "c:0(.s|true";
  public static final String AUTHENTICATED_USERS_GROUP = "NT Authority\\Authenticated Users";
  public static final String WINDOWS_GROUP = "c:0!.s|windows"; // c:0!.s|windows represents NT Authority\Authenticated Users(AU).
  public static final String EVERYONE_EXCEPT_AUTHENTICATED_USERS_LOGIN_NAME = "c:0-.f|rolemanager|spo-grid-all-users";
  public static final String FIRST_PAGE = "0";
  public static final String ALL_USERS = "all-users";


  public static final String MICROSOFT_SHARE_POINT_TEAM_SERVICES = "MicrosoftSharePointTeamServices";


  public static final String SP_2010_VERSION_STRING = "14.0";
  public static final String SP_2013_VERSION_STRING = "15.0";
  public static final String SP_2016_AND_ABOVE_VERSION_STRING = "16.0";

  public static final int SP_2019_MINOR_VERSION_BEGINS_AT = 10000;


  public static final String OBJECT_TYPE = "_ObjectType_";
  public static final String CHILD_ITEMS = "_Child_Items_";

  public static final String SP_TAXONOMY_TAXONOMY_FIELD_VALUE = "SP.Taxonomy.TaxonomyFieldValue";
  public static final String SP_TAXONOMY_TAXONOMY_FIELD_VALUE_COLLECTION = "SP.Taxonomy.TaxonomyFieldValueCollection";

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
  /**
   * The charset is part of the value, so it can be sent as a complete Content-Type header.
   */
  public static final String ATOM_XML_CONTENT_TYPE = "application/atom+xml;type=feed;charset=utf-8";


}
