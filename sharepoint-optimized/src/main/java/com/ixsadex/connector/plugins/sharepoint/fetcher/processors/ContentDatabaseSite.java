/*
 * Holds a site URL and GUID as a pair fixed at construction and read back through url() and
 * guid(); neither value is checked, so nulls pass through.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors;

import com.google.common.base.MoreObjects;

public class ContentDatabaseSite {
    private final String siteUrl;
    private final String siteGuid;

    public ContentDatabaseSite(String siteUrl, String siteGuid) {
        this.siteUrl = siteUrl;
        this.siteGuid = siteGuid;
    }

    public String url() {
        return siteUrl;
    }

    public String guid() {
        return siteGuid;
    }

    @Override
    public String toString() {
        // Prints the URL under the label sitePath rather than siteUrl.
        return MoreObjects
                .toStringHelper(this)
                .add("sitePath", siteUrl)
                .add("siteGuid", siteGuid)
                .toString();
    }
}
