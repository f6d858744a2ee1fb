/*
 * Turns each JSON map of a children response into a SitecoreItem, keeping their order.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The items of a children response, in the order the API returns them.
 */
public class SitecoreItemList {
    private final List<SitecoreItem> itemsList;

    private SitecoreItemList(List<SitecoreItem> itemsList) {
        this.itemsList = itemsList;
    }

    public static SitecoreItemList transform(List<Map<String, Object>> json) {
        // No headers are passed, so getSize of these items has only the Size field and returns
        // null without it.
        return new SitecoreItemList(json.stream()
                .map(item -> SitecoreItem.transform(item, Collections.emptyMap()))
                .collect(Collectors.toList()));
    }

    public List<SitecoreItem> getItemsList() {
        return itemsList;
    }
}
