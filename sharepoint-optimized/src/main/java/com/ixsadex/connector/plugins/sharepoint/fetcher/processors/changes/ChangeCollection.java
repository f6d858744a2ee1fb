/*
 * Holds the "_Child_Items_" array of a change response, each element bound polymorphically as a
 * ChangeItemsTypes; changeItems() returns an empty list rather than null when the array is
 * missing.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ObjectType;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChangeCollection extends ObjectType {

  @JsonProperty("_Child_Items_")
  private List<ChangeItemsTypes> changeItems;

  private ChangeCollection() {
  }

  public List<ChangeItemsTypes> changeItems() {
    if (changeItems == null) {
      return Collections.emptyList();
    }
    return changeItems;
  }
}
