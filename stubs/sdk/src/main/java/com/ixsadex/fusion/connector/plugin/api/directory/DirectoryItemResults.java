// Stands in for the connector SDK: one page of a directory listing and the token of the next page.
package com.ixsadex.fusion.connector.plugin.api.directory;

import java.util.List;

public class DirectoryItemResults {
  private final String nextPageToken;
  private final List<DirectoryItem> items;

  private DirectoryItemResults(String nextPageToken, List<DirectoryItem> items) {
    this.nextPageToken = nextPageToken;
    this.items = items;
  }

  public static DirectoryItemResults directoryItemsResponse(String nextPageToken, Integer limit, List<DirectoryItem> items) {
    return new DirectoryItemResults(nextPageToken, items);
  }

  public String getNextPageToken() {
    return nextPageToken;
  }

  public List<DirectoryItem> getItems() {
    return items;
  }
}
