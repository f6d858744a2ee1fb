package com.ixsadex.fusion.connector.plugins.onedrive.models;

import com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveUtils;
import com.microsoft.graph.models.extensions.DirectoryObject;

/**
 * A directory object whose id and flattened raw properties are kept as fields, built the same way
 * as ODGroupMember.
 */
public class ODMember extends ODBase {

  /**
   * Creates a new object with then provided id
   * @param id the object id
   */
  public ODMember(String id) {
    super(id);
  }

  /**
   * Creates a new ODMember from the MS DirectoryObject
   * @param msObject the MS Object
   * @return new ODMember object
   */
  public static ODMember create(DirectoryObject msObject) {
    ODMember odMember = new ODMember(msObject.id);
    msObject.getRawObject()
        .entrySet()
        .forEach(entry -> OneDriveUtils.processElement(odMember, entry.getKey(), entry.getValue()));
    return odMember;
  }
}
