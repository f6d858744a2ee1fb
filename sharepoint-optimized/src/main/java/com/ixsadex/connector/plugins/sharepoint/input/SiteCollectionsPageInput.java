/*
 * Immutable input for one page of site collections under a web application. The
 * builder(WebAppInput) factory copies the parent's id, web app id and URL. build() then derives
 * this input's id from them, overwriting any id set on the builder.
 */
package com.ixsadex.connector.plugins.sharepoint.input;

import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;
import com.ixsadex.fusion.schema.ModelGenerator;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder
@Value
@Accessors(fluent = true)
public class SiteCollectionsPageInput implements SharePointInput {

    String inputId;
    String parentId;
    String webAppId;
    public String webApplication;

    /**
     * The parent's inputId becomes this input's parentId, which links the page back to the web app
     * input it came from.
     */
    public static SiteCollectionsPageInputBuilder builder(WebAppInput parent) {
        return new SiteCollectionsPageInputBuilder()
                .parentId(parent.inputId())
                .webAppId(parent.webAppId())
                .webApplication(parent.webApplication());
    }

    public static class SiteCollectionsPageInputBuilder {

        public SiteCollectionsPageInput build() {
            // The id is always derived here; a random suffix keeps each page input distinct.
            String hostname = SharePointURIs.getHostname(this.webApplication);
            // For example, hostname h and webAppId "1" give "site-collections-page_h_1_" followed
            // by the random id.
            this.inputId(String.format("site-collections-page_%s_%s_%s", hostname, this.webAppId, ModelGenerator.randomId()));
            return new SiteCollectionsPageInput(this.inputId, this.parentId, this.webAppId, this.webApplication);
        }
    }
}
