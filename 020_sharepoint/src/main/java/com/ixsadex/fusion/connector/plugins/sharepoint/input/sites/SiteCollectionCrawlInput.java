/*
 * Holds the immutable description of one site collection to crawl, with a builder entry for each
 * kind of parent input that can produce one. Each entry copies the parent's inputId as parentId
 * and the parent's webAppId, and some entries also copy the web application URL. The caller adds
 * the site collection path, and build() then derives inputId from these values.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.input.sites;

import com.ixsadex.fusion.connector.plugins.sharepoint.input.ContentDBCheckpointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.ContentDatabaseInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.SiteCollectionsCheckpointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.SiteCollectionsPageInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.WebAppInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder(builderMethodName = "")
public class SiteCollectionCrawlInput implements SiteCollectionInput {
    String inputId;
    String parentId;
    String webAppId;
    String webApplication;
    String siteCollectionPath;
    /**
     * No builder entry below sets this flag, so it stays false unless the caller sets it.
     */
    boolean onSameHost;

    public static SiteCollectionCrawlInputBuilder builder(WebAppInput parent) {
        return new SiteCollectionCrawlInputBuilder()
                .parentId(parent.inputId())
                .webAppId(parent.webAppId())
                .webApplication(parent.webApplication());
    }

    /**
     * Unlike the web application, page and content database entries, this one leaves
     * webApplication unset. build() passes that field to getHostname as it is, so the caller has
     * to supply it.
     */
    public static SiteCollectionCrawlInputBuilder builder(ContentDBCheckpointInput parent) {
        return new SiteCollectionCrawlInputBuilder()
                .parentId(parent.inputId())
                .webAppId(parent.webAppId());
    }

    /**
     * This entry also leaves webApplication for the caller to set before build().
     */
    public static SiteCollectionCrawlInputBuilder builder(SiteCollectionsCheckpointInput parent) {
        return new SiteCollectionCrawlInputBuilder()
                .parentId(parent.inputId())
                .webAppId(parent.webAppId());
    }

    public static SiteCollectionCrawlInputBuilder builder(SiteCollectionsPageInput parent) {
        return new SiteCollectionCrawlInputBuilder()
                .parentId(parent.inputId())
                .webAppId(parent.webAppId())
                .webApplication(parent.webApplication());
    }

    public static SiteCollectionCrawlInputBuilder builder(ContentDatabaseInput parent) {
        return new SiteCollectionCrawlInputBuilder()
                .parentId(parent.inputId())
                .webApplication(parent.webApplication())
                .webAppId(parent.webAppId());
    }

    public static class SiteCollectionCrawlInputBuilder {

        // The inputId is always derived from the web application and the site collection path.
        public SiteCollectionCrawlInput build() {
            String hostname = SharePointURIs.getHostname(webApplication);
            // Replaces any earlier inputId. With hostname h, webAppId wa1 and path /sites/hr, the
            // id is site-collection_h_wa1_/sites/hr, so the same three values always yield the
            // same id.
            inputId(String.format("site-collection_%s_%s_%s", hostname, webAppId, siteCollectionPath));
            return new SiteCollectionCrawlInput(inputId, parentId, webAppId, webApplication, siteCollectionPath, onSameHost);
        }
    }
}
