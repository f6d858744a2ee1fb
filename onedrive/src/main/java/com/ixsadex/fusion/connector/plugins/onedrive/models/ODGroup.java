package com.ixsadex.fusion.connector.plugins.onedrive.models;

import com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveUtils;
import com.microsoft.graph.models.extensions.Group;

/**
 * Group represents a group of users withing Active Directory. This class holds the group id and the optional fields,
 * such as displayName, groupTypes, etc.
 *
 */
public class ODGroup extends ODBase {

  /**
   * Creates a new group with the provided id
   * @param id the id of the group
   */
  public ODGroup(String id) {
    super(id);
  }

  /**
   * Create a new ODGroup from the MS Group
   * @param group the MS Group object
   * @return a new ODGroup object
   */
  public static ODGroup create(Group group) {
    // The id goes to the constructor; processElement skips the top-level "id" key, so it never
    // shows up among the fields.
    ODGroup odGroup = new ODGroup(group.id);
    group.getRawObject()
        .entrySet()
        .forEach(entry -> OneDriveUtils.processElement(odGroup, entry.getKey(), entry.getValue()));
    return odGroup;
  }
}
