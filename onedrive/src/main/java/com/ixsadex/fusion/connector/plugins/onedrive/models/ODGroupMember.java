package com.ixsadex.fusion.connector.plugins.onedrive.models;

import com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveUtils;
import com.microsoft.graph.models.extensions.DirectoryObject;

/**
 * A directory object read as a group member. The id plus all other raw properties are flattened
 * into fields.
 */
public class ODGroupMember extends ODBase {

  public ODGroupMember(String id) {
    super(id);
  }

  /**
   * Creates a new ODGroupMember from the MS DirectoryObject
   * @param msObject the MS Object
   * @return new ODGroupMember object
   */
  public static ODGroupMember create(DirectoryObject msObject) {
    ODGroupMember odDirectoryObject = new ODGroupMember(msObject.id);
    msObject.getRawObject()
        .entrySet()
        .forEach(entry -> OneDriveUtils.processElement(odDirectoryObject, entry.getKey(), entry.getValue()));
    return odDirectoryObject;
  }
}
