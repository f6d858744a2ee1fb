/*
 * Immutable request for one page of a search query that lists site collections, built through a
 * Lombok builder with fluent accessors; webApplicationUrl must not be null.
 */
package com.ixsadex.connector.plugins.sharepoint.request;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
@Builder(toBuilder = true)
public final class SiteCollectionsPageRequest {

    @NonNull
    private final String webApplicationUrl;
    private final int rowLimit;
    private final int startRow;

    /**
     * Example: rowLimit 50 and startRow 100 give
     * ".../_api/search/query?querytext='contentclass:sts_site'&StartRow=100&RowLimit=50", with the
     * query text not URL-encoded.
     */
    public String url(){
        return webApplicationUrl + "/_api/search/query?querytext='contentclass:sts_site'&StartRow=" + startRow + "&RowLimit=" + rowLimit;
    }
}
