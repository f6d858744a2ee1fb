package com.ixsadex.fusion.connector.plugins.onedrive.models;

import com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveUtils;
import com.microsoft.graph.models.extensions.Permission;

/**
 * ODPermission represents a permission of a Microsoft DriveItem. Objects of this class contain
 * the permission id and optional fields.
 *
 */
public class ODPermission extends ODBase {

  public ODPermission(String id) {
    super(id);
  }

  /**
   * Create a new ODPermission from a Microsoft Permission
   * @param permission the Microsoft Permission object
   * @return a new ODPermission
   */
  public static ODPermission create(Permission permission) {
    // Nested properties become dotted keys. For example, grantedTo.user.id is the name
    // OneDriveConstants.GRANTED_TO looks up.
    ODPermission odPermission = new ODPermission(permission.id);
    permission.getRawObject()
        .entrySet()
        .forEach(entry -> OneDriveUtils.processElement(odPermission, entry.getKey(), entry.getValue()));
    return odPermission;
  }
}
