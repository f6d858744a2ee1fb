/*
 * Pairs a pending list fetch with the list to read and a page number, marking one page of that
 * list's attachments to retrieve; toString prints all three fields.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;

public class ToFetchListAttachmentPage extends ToFetchBase {
    public ToFetchList toFetchList;
    public SharepointList list;
    public int page;

    public ToFetchListAttachmentPage(ToFetchList toFetchList, SharepointList list, int page) {
        this.toFetchList = toFetchList;
        this.list = list;
        this.page = page;
    }

    @Override
    public String toString() {
        return "ToFetchListPage{" +
                "toFetchList=" + toFetchList +
                ", list=" + list +
                ", page=" + page +
                '}';
    }
}
