/*
 * Immutable crawl input for one site collection, built with Lombok and read through fluent
 * accessors. Each static builder(parent) overload seeds parentId and webAppId from a parent input,
 * and some also copy webApplication. The caller then sets siteCollectionPath and onSameHost and
 * calls build(). The custom build() derives inputId from the web application host, webAppId and
 * path, so the id is recomputed on every build and any inputId set earlier is overwritten.
 * toCheckpoint hands the finished value to CheckpointHelper.
 */
package com.ixsadex.connector.plugins.sharepoint.input.sites;

import com.ixsadex.connector.plugins.sharepoint.input.CheckpointHelper;
import com.ixsadex.connector.plugins.sharepoint.input.ContentDBCheckpointInput;
import com.ixsadex.connector.plugins.sharepoint.input.ContentDatabaseInput;
import com.ixsadex.connector.plugins.sharepoint.input.SiteCollectionsCheckpointInput;
import com.ixsadex.connector.plugins.sharepoint.input.SiteCollectionsPageInput;
import com.ixsadex.connector.plugins.sharepoint.input.WebAppInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;
import com.ixsadex.connectors.components.processor.model.TypedCheckpoint;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class SiteCollectionCrawlInput implements SiteCollectionInput {
    String inputId;
    String parentId;
    String webAppId;
    String webApplication;
    String siteCollectionPath;
    boolean onSameHost;

    public TypedCheckpoint toCheckpoint() {
        return CheckpointHelper.toCheckpoint(this);
    }

    public static SiteCollectionCrawlInputBuilder builder(WebAppInput parent) {
        return new SiteCollectionCrawlInputBuilder()
                .parentId(parent.inputId())
                .webAppId(parent.webAppId())
                .webApplication(parent.webApplication());
    }
    /**
     * Unlike the WebAppInput, page and content database overloads, this one and the next leave
     * webApplication unset, so the caller must supply it before build(), which reads it to get the
     * hostname.
     */
    public static SiteCollectionCrawlInputBuilder builder(ContentDBCheckpointInput parent) {
        return new SiteCollectionCrawlInputBuilder()
                .parentId(parent.inputId())
                .webAppId(parent.webAppId());
    }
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
        public SiteCollectionCrawlInput build() {
            // Example: if getHostname yields portal, with webAppId w1 and path /sites/hr, inputId
            // becomes site-collection_portal_w1_/sites/hr, so equal triples always give equal ids.
            String hostname = SharePointURIs.getHostname(webApplication);
            inputId(String.format("site-collection_%s_%s_%s", hostname,  webAppId, siteCollectionPath));
            return new SiteCollectionCrawlInput(inputId, parentId, webAppId, webApplication, siteCollectionPath, onSameHost);
        }
    }
}
