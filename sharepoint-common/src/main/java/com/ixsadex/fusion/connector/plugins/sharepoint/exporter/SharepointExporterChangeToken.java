/*
 * Holds a SharePoint change token together with the web application URL, site collection URL and
 * site collection object identity it belongs to, as a plain mutable value. Each setter returns the
 * same instance so calls can be chained, and toString lists all four fields by name for logging.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.base.MoreObjects;

public class SharepointExporterChangeToken {
    private String changeToken;
    private String webApplicationUrl;
    private String siteCollectionUrl;
    private String siteCollectionObjectIdentity;

    public SharepointExporterChangeToken(String changeToken, String webApplicationUrl, String siteCollectionUrl, String siteCollectionObjectIdentity) {
        this.changeToken = changeToken;
        this.webApplicationUrl = webApplicationUrl;
        this.siteCollectionUrl = siteCollectionUrl;
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
    }

    public String getChangeToken() {
        return changeToken;
    }

    /**
     * Returns this rather than a copy, so a chained call changes the instance it was called on.
     */
    public SharepointExporterChangeToken setChangeToken(String changeToken) {
        this.changeToken = changeToken;
        return this;
    }

    public String getWebApplicationUrl() {
        return webApplicationUrl;
    }

    public SharepointExporterChangeToken setWebApplicationUrl(String webApplicationUrl) {
        this.webApplicationUrl = webApplicationUrl;
        return this;
    }

    public String getSiteCollectionUrl() {
        return siteCollectionUrl;
    }

    public SharepointExporterChangeToken setSiteCollectionUrl(String siteCollectionUrl) {
        this.siteCollectionUrl = siteCollectionUrl;
        return this;
    }

    public String getSiteCollectionObjectIdentity() {
        return siteCollectionObjectIdentity;
    }

    public SharepointExporterChangeToken setSiteCollectionObjectIdentity(String siteCollectionObjectIdentity) {
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
        return this;
    }

    @Override
    public String toString() {
        // Built with Guava's toStringHelper, which prints null fields as null rather than leaving
        // them out.
        return MoreObjects.toStringHelper(this)
                .add("changeToken", changeToken)
                .add("webApplicationUrl", webApplicationUrl)
                .add("siteCollectionUrl", siteCollectionUrl)
                .add("siteCollectionObjectIdentity", siteCollectionObjectIdentity)
                .toString();
    }
}
