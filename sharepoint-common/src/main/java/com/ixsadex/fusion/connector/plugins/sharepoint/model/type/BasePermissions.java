package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

/**
 * The permission mask of a role definition, as SharePoint sends it: the high and low 32 bits.
 */
public class BasePermissions {
  private Long high;
  private Long low;

  public BasePermissions(long low, long high) {
    this.low = low;
    this.high = high;
  }
}
