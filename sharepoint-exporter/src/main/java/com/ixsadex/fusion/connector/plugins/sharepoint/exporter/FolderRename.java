/*
 * Mutable pair of a string id and an int list item id. Each setter returns this, so calls can be
 * chained.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

public class FolderRename {
  private String id;
  private int listItemid;

  public FolderRename(String id, int listItemid) {
    this.id = id;
    this.listItemid = listItemid;
  }

  public String getId() {
    return id;
  }

  public FolderRename setId(String id) {
    this.id = id;
    return this;
  }

  public int getListItemid() {
    return listItemid;
  }

  public FolderRename setListItemid(int listItemid) {
    this.listItemid = listItemid;
    return this;
  }
}
