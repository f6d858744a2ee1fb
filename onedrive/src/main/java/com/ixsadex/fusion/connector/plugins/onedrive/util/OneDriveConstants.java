/*
 * Holds the shared string keys used across the connector: document field names, Graph response
 * keys, OAuth parameter names and checkpoint names. The two host-based URLs read JVM system
 * properties once, when the class is initialized, so any override must be set before this class is
 * first used.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.util;

/**
 * Helper class that contains all the known constants
 *
 */
public class OneDriveConstants {

  public static final String METADATA_TYPE_KEY = "type";

  public static final String USER_TYPE = "user";
  public static final String GROUP_TYPE = "group";

  public static final String DRIVE_TYPE = "drive";
  public static final String DRIVE_ID = "driveId";
  public static final String ITEM_TYPE = "item";

  public static final String IS_FOLDER = "isFolder";

  public static final String USER_PAGE_TYPE = "user_page";
  public static final String DRIVE_PAGE_TYPE = "drive_page";

  public static final String DRIVE_ITEM_FILE_TYPE = "file";
  public static final String DRIVE_ITEM_FOLDER_TYPE = "folder";
  /**
   * Field under which ODDriveItem.create stores either DRIVE_ITEM_FOLDER_TYPE or
   * DRIVE_ITEM_FILE_TYPE; isFolder treats a missing value as a folder.
   */
  public static final String DRIVE_TYPE_FIELD = "item_type";
  public static final String WEB_URL_FIELD = "webUrl";
  public static final String SIZE_FIELD = "size";

  public static final String AUTHORIZATION = "Authorization";
  public static final String CLIENT_ID = "client_id";
  public static final String CLIENT_SECRET = "client_secret";
  public static final String SCOPE = "scope";
  public static final String MS_GRAPH_DEFAULT_URL = "https://graph.microsoft.com/.default";
  public static final String GRANT_TYPE = "grant_type";
  public static final String CLIENT_CREDENTIALS = "client_credentials";
  /**
   * The %s is a placeholder that must be filled, for example with String.format, before the URL is
   * used.
   */
  public static final String OAUTH_TOKEN_URL = System.getProperty("login.microsoftonline.com", "https://login.microsoftonline.com")
      + "/%s/oauth2/v2.0/token";

  /**
   * The root of every MS Graph request. The system properties named after the two hosts
   * (e.g. -Dgraph.microsoft.com=http://127.0.0.1:8089) point them at another server.
   */
  public static final String GRAPH_ROOT_URL = System.getProperty("graph.microsoft.com", "https://graph.microsoft.com") + "/v1.0";

  public static final String DISPLAY_NAME = "displayName";
  /**
   * Dotted path matching the key OneDriveUtils.processElement builds when it flattens a nested
   * grantedTo object.
   */
  public static final String GRANTED_TO = "grantedTo.user.id";

  public static final String NEXT_LINK = "@odata.nextLink";
  public static final String DELTA_LINK = "@odata.deltaLink";
  public static final String VALUE = "value";

  public static final String ID = "id";

  /**
   * trimLink cuts Graph URLs just after the first occurrence of this text.
   */
  public static final String API_VERSION = "v1.0";

  public static final String PAGE_LINK = "page_link";
  public static final String INITIAL_REQUEST = "initial_request";
  public static final String USERS_CHECKPOINT = "users_checkpoint";
  public static final String DRIVEITEMS_CHECKPOINT = "drive_items_checkpoint";

  public static final String DELETED = "deleted.state";

  public static final String UNAUTHORIZED_MESSAGE = "401 : Unauthorized";
  public static final String ONE_DRIVE_USER_AGENT = "Ixsadex-SDK";
}
