/*
 * Serializable work item for one page of a list. It holds the ToFetchList it came from, the list
 * object, the page number, a maxId bound and its own attachment flag.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;

public class ToFetchListPage extends ToFetchBase {

  public ToFetchList toFetchList;
  public SharepointList list;
  public int page;
  public long maxId;
  /**
   * This flag is independent of toFetchList.fetchAttachments, and toString does not print it.
   */
  public boolean fetchAttachments;

  public ToFetchListPage(ToFetchList toFetchList, SharepointList list, int page, long maxId, boolean fetchAttachments) {
    this.toFetchList = toFetchList;
    this.list = list;
    this.page = page;
    this.maxId = maxId;
    this.fetchAttachments = fetchAttachments;
  }

  @Override
  public String toString() {
    return "ToFetchListPage{" +
      "toFetchList=" + toFetchList +
      ", list=" + list +
      ", page=" + page +
      ", maxId=" + maxId +
      '}';
  }
}
