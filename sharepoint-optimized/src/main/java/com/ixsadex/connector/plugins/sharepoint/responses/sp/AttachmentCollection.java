/*
 * Holds the attachment entries found under the "_Child_Items_" key of a response.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;

public class AttachmentCollection extends ObjectType {
  @JsonProperty("_Child_Items_")
  private List<Attachment> listItems;

  private AttachmentCollection() {
  }

  /**
   * Returns an empty list when the key was absent, so callers can iterate without a null check;
   * otherwise returns the deserialized list itself.
   */
  public List<Attachment> listItems() {
    if (listItems == null) {
      return Collections.emptyList();
    }
    return listItems;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("listItems", listItems)
        .toString();
  }
}
