/*
 * Models one page of list items together with the position of the next page. Items come from
 * "_Child_Items_", and the position's paging info supplies both the raw next-page text and a
 * numeric ID.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPPagingInfo;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class ListItemCollection extends ObjectType {
  @JsonProperty("ListItemCollectionPosition")
  public ListItemCollectionPosition listItemCollectionPosition;

  @JsonProperty("_Child_Items_")
  private List<ListItem> listItems;

  private ListItemCollection() {
  }

  public List<ListItem> listItems() {
    if (listItems == null) {
      return Collections.emptyList();
    }
    return listItems;
  }

  /**
   * Prefers the p_ID parsed from the paging info and otherwise uses the first item's spId. For
   * example, "paged=TRUE&p_ID=3210" gives 3210, and with no position but a first item whose spId
   * is 42.0 it gives 42. The result is empty when there is neither paging info nor any item; the
   * parsed ID may be 0 or -1 when the paging text lacked an ID or failed to parse.
   */
  public Optional<Long> pageInfo() {
    if (listItemCollectionPosition != null
        && listItemCollectionPosition.pagingInfo != null
        || !listItems().isEmpty()) {
      if (listItemCollectionPosition != null
          && listItemCollectionPosition.pagingInfo != null) {
        return Optional.of(listItemCollectionPosition.pagingInfo.pID());
      } else if (!listItems().isEmpty()) {
        final ListItem item = listItems().get(0);
        final long sp = item.spId().longValue();
        return Optional.of(sp);
      } else {
        return Optional.of(Long.valueOf(0));
      }
    }
    return Optional.empty();
  }

  /**
   * The paging info of the next page, empty on the last page.
   */
  public Optional<String> nextPosition() {
    // Returns the paging text exactly as received, such as "paged=TRUE&p_ID=3210".
    return Optional.ofNullable(listItemCollectionPosition)
        .map(position -> position.pagingInfo)
        .map(SPPagingInfo::raw);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("listItemCollectionPosition", listItemCollectionPosition)
        .add("listItems", listItems)
        .toString();
  }
}
