package com.ixsadex.fusion.connector.plugins.onedrive.models;

import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.DRIVE_ITEM_FILE_TYPE;
import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.DRIVE_ITEM_FOLDER_TYPE;
import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.DRIVE_TYPE_FIELD;
import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.SIZE_FIELD;
import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.WEB_URL_FIELD;

import com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveUtils;
import com.microsoft.graph.models.extensions.DriveItem;

/**
 * DriveItem represents a representation of a Fusion Connector document. Objects of this class will the contain
 * the drive item id field and optional fields.
 */
public class ODDriveItem extends ODBase {

  public ODDriveItem(String id) {
    super(id);
  }

  /**
   * Create a new ODDriveItem object from the MS DriveItem
   * @param msObject the MS DriveItem object
   * @return a new ODDriveItem object
   */
  public static ODDriveItem create(DriveItem msObject) {
    // The raw properties are flattened first and the type is added afterwards, so item_type always
    // ends up holding the computed value.
    ODDriveItem odDriveItem = new ODDriveItem(msObject.id);
    msObject.getRawObject()
        .entrySet()
        .forEach(entry -> OneDriveUtils.processElement(odDriveItem, entry.getKey(), entry.getValue()));
    // Any raw object with a top-level "folder" key counts as a folder. Everything else, including
    // items with neither "folder" nor "file", is tagged as a file.
    String type = msObject.getRawObject().keySet().contains(DRIVE_ITEM_FOLDER_TYPE) ? DRIVE_ITEM_FOLDER_TYPE : DRIVE_ITEM_FILE_TYPE;
    odDriveItem.addField(DRIVE_TYPE_FIELD, type);
    return odDriveItem;
  }

  public boolean isFolder() {
    // An item without item_type, such as one built through the public constructor, is treated as a
    // folder.
    String type = getOrDefaultField(DRIVE_TYPE_FIELD, String.class, DRIVE_ITEM_FOLDER_TYPE);
    return DRIVE_ITEM_FOLDER_TYPE.equals(type);
  }

  /**
   * Retrieves the web url
   * @return the web url
   */
  public String getWebUrl() {
    return getField(WEB_URL_FIELD, String.class);
  }

  /**
   * Retrieves the file size
   * @return the file size
   */
  public Long getSize() {
    // processElement stores every JSON number as a Long, so this cast matches. Returns null when
    // the item has no size.
    return getField(SIZE_FIELD, Long.class);
  }

}
