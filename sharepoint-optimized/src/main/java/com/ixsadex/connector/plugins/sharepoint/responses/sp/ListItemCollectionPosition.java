/*
 * Carries the paging info of a list item response; SPPagingInfo turns its raw text into a flag and
 * an ID.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPPagingInfo;

public class ListItemCollectionPosition extends ObjectType {

  public SPPagingInfo pagingInfo;

  private ListItemCollectionPosition() {
  }

  @Override
  public String toString() {
    return MoreObjects
        .toStringHelper(this)
        .add("pagingInfo", pagingInfo)
        .toString();
  }
}
