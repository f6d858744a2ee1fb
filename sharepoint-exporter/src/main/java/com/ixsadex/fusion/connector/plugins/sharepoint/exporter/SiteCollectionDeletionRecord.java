/*
 * Records when a site collection, identified by URL, was found unavailable; it is Serializable
 * because SharepointMapdb stores it in its siteCollectionDeletionRecords table through Java
 * serialization.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import java.io.Serializable;
import java.time.LocalDateTime;

public class SiteCollectionDeletionRecord implements Serializable {
    private String siteCollectionUrl;
    private LocalDateTime unavailableSince;

    public String getSiteCollectionUrl() {
        return siteCollectionUrl;
    }

    /**
     * Setters return this so a record can be built in one chained expression.
     */
    public SiteCollectionDeletionRecord setSiteCollectionUrl(String siteCollectionUrl) {
        this.siteCollectionUrl = siteCollectionUrl;
        return this;
    }

    public LocalDateTime getUnavailableSince() {
        return unavailableSince;
    }

    public SiteCollectionDeletionRecord setUnavailableSince(LocalDateTime unavailableSince) {
        this.unavailableSince = unavailableSince;
        return this;
    }
}
