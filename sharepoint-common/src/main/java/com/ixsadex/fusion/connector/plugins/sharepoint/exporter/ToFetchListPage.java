/*
 * Describes one page of a SharepointList to fetch, linked back to the ToFetchList it came from,
 * with a page number and a maxId bound held in public mutable fields.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;

public class ToFetchListPage extends ToFetchBase {
    public ToFetchList toFetchList;
    public SharepointList list;
    public int page;
    public long maxId;

    /**
     * This shorthand delegates to the full constructor with maxId 0, so new ToFetchListPage(t, l,
     * 2) yields page 2 and maxId 0.
     */
    public ToFetchListPage(ToFetchList toFetchList, SharepointList list, int page) {
        this(toFetchList, list, page, 0);
    }

    public ToFetchListPage(
            ToFetchList toFetchList,
            SharepointList list,
            int page,
            long maxId
    ) {
        this.toFetchList = toFetchList;
        this.list = list;
        this.page = page;
        this.maxId = maxId;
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
