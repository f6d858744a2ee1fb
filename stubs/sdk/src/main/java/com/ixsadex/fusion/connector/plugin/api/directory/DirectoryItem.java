// Stands in for the connector SDK: one folder of a directory listing.
package com.ixsadex.fusion.connector.plugin.api.directory;

public class DirectoryItem {
  private final String id;
  private final String name;

  private DirectoryItem(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public static DirectoryItem directory(String id, String name) {
    return new DirectoryItem(id, name);
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
