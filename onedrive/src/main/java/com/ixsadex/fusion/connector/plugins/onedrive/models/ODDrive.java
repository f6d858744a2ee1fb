package com.ixsadex.fusion.connector.plugins.onedrive.models;

import com.microsoft.graph.models.extensions.Drive;

/**
 * Drive represents a representation of a Fusion Connector document. Objects of this class will the contain
 * the drive id field and optional fields.
 */
public class ODDrive extends ODBase {

  /**
   * Creates a new Drive with then provided id
   * @param id the id of the drive object
   */
  public ODDrive(String id) {
    super(id);
  }

  /**
   * Create a new ODDrive object from the Microsoft Drive
   * @param msDrive the Microsoft object
   * @return a new ODDrive object
   */
  public static ODDrive create(Drive msDrive) {
    // Only the id is copied. Unlike the other create methods, no raw properties of the drive are
    // turned into fields.
    return new ODDrive(msDrive.id);
  }
}
