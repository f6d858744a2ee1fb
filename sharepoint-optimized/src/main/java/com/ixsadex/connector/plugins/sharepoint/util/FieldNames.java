/*
 * Holds shared field-name constants for date fields and for the document and site collection
 * identity fields. Every one is a static String, and the private constructor keeps the class from
 * being instantiated.
 */
package com.ixsadex.connector.plugins.sharepoint.util;

public class FieldNames {

  public static final String MODIFIED = "modified";
  public static final String CREATED = "created";

  public static final String LAST_ITEM_MODIFIED_DATE = "lastItemModifiedDate";
  public static final String LAST_ITEM_DELETED_DATE = "lastItemDeletedDate";
  public static final String LAST_X0020_MODIFIED_DATE = "lastX0020Modified";
  public static final String CREATED_X0020_DATE = "createdX0020Date";

  public static final String SM_LAST_MODIFIED_DATE = "sMLastModifiedDate";

  /**
   * Both identity keys below end with this suffix.
   */
  public static final String STRING_SUFFIX = "_s";

  // Sharepoint ID(considered the document id) and site collection id
  public static final String LW_SHAREPOINT_OBJECT_IDENTITY = "_lw_sharepoint_oi_s";
  public static final String LW_SHAREPOINT_SITE_COLLECTION_OBJECT_IDENTITY = "_lw_sharepoint_site_collection_oi_s";

  private FieldNames() {
  }

}
