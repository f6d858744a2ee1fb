package com.ixsadex.fusion.connector.plugins.onedrive.models;

import com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveUtils;
import com.microsoft.graph.models.extensions.User;

/**
 * User represents a representation of a Fusion Connector document. Objects of this class will the contain
 * the users id field and optional fields, such as the displayName, mail, etc.
 *
 */
public class ODUser extends ODBase {

  /**
   * Creates a new user with the provide id
   * @param id the id of the user
   */
  public ODUser(String id) {
    super(id);
  }

  /**
   * Create a new ODUser from the MS User object
   * @param msUser the Microsoft object
   * @return a new ODUser object
   */
  public static ODUser create(User msUser) {
    // The id comes from msUser.id. Every other raw property is flattened into fields, with nested
    // objects producing dotted keys such as "a.b".
    ODUser odUser = new ODUser(msUser.id);
    msUser.getRawObject()
        .entrySet()
        .forEach(entry -> OneDriveUtils.processElement(odUser, entry.getKey(), entry.getValue()));
    return odUser;
  }
}
