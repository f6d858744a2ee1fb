package com.ixsadex.fusion.connector.plugins.onedrive.util;

/**
 * Collection of constants which is used in the entire connection process
 */
public class OneDriveConstants {

  // metadata key holding the entity type
  public static final String METADATA_TYPE_KEY = "type";

  // type of entities
  public static final String USER_TYPE = "user";
  /**
   * The access control fetcher writes these type values and later compares them exactly. A value
   * changed between those steps leaves stored candidates unmatched.
   */
  public static final String GROUP_TYPE = "group";
  public static final String DRIVE_TYPE = "drive";
  public static final String DRIVE_ID = "driveId";
  public static final String ITEM_TYPE = "item";
  public static final String IS_FOLDER = "isFolder";
  public static final String USER_PAGE_TYPE = "user_page";
  public static final String DRIVE_PAGE_TYPE = "drive_page";
  public static final String DRIVE_ITEM_FILE_TYPE = "file";
  public static final String DRIVE_ITEM_FOLDER_TYPE = "folder";
  public static final String DRIVE_TYPE_FIELD = "item_type";
  public static final String WEB_URL_FIELD = "webUrl";
  public static final String SIZE_FIELD = "size";
  /**
   * Read from candidate metadata as the display name of emitted users and groups.
   */
  public static final String DISPLAY_NAME = "displayName";
  /**
   * Dotted path to the ID of the user a permission is granted to.
   */
  public static final String GRANTED_TO = "grantedTo.user.id";

  // objects key attributes to read out values from json
  public static final String NEXT_LINK = "@odata.nextLink";
  public static final String DELTA_LINK = "@odata.deltaLink";
  public static final String VALUE = "value";
  public static final String ID = "id";

  // API version
  public static final String API_VERSION = "v1.0";

  // checkpoint attributes
  public static final String PAGE_LINK = "page_link";
  public static final String INITIAL_REQUEST = "initial_request";
  public static final String USERS_CHECKPOINT = "users_checkpoint";
  public static final String DRIVEITEMS_CHECKPOINT = "drive_items_checkpoint";

  // attribute marking a deleted drive item
  public static final String DELETED = "deleted.state";

  // Exception messages which identifies problems
  public static final String UNAUTHORIZED_MESSAGE = "401 : Unauthorized";
  /**
   * Exception-message text that identifies these HTTP failures.
   */
  public static final String NOT_FOUND_MESSAGE = "404 : Not Found";
}
