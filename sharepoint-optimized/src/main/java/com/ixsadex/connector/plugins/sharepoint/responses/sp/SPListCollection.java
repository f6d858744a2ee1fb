/*
 * Holds the child items of a SharePoint list-collection response and hands them out as a list that
 * is never null.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SPListCollection extends ObjectType {

    private static final Logger logger = LoggerFactory.getLogger(SPListCollection.class);

    /**
     * Bound only from the "_Child_Items_" key; no alias is declared.
     */
    @JsonProperty(value = "_Child_Items_")
    private List<SPList> listItems;

    /**
     * Returns the deserialized list itself when present, and an empty immutable list when the key
     * was absent.
     */
    public List<SPList> lists() {
        if (listItems == null) {
            return Collections.emptyList();
        }
        return listItems;
    }
}
