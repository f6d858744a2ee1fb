/*
 * Names one site collection to fetch by its own URL and its web application URL, both kept as
 * public mutable strings that toString prints.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

public class ToFetchSiteCollection extends ToFetchBase {
    public String webApplicationUrl;
    public String siteCollectionUrl;

    public ToFetchSiteCollection(
            String webApplicationUrl,
            String siteCollectionUrl
    ) {
        this.webApplicationUrl = webApplicationUrl;
        this.siteCollectionUrl = siteCollectionUrl;
    }

    @Override
    public String toString() {
        return "ToFetchSiteCollection{" +
                "webApplicationUrl=" + webApplicationUrl +
                ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
                '}';
    }
}
