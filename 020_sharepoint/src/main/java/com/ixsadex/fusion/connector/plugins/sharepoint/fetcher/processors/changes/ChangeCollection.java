/*
 * Jackson-mapped page of change entries read from the "_Child_Items_" property; the private
 * constructor leaves creation to deserialization.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.changes;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ObjectType;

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
        // A page without that property gives an empty list, never null, so callers can call size()
        // directly.
        if (this.changeItems == null) {
            return Collections.emptyList();
        }
        return changeItems;
    }

}
