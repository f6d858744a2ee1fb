/*
 * Immutable input for one SharePoint web application, from which the page and virtual-server
 * inputs copy their parent id, web app id and URL. builder(webAppId) seeds both ids, and build()
 * derives the remaining fields from the web application URL.
 */
package com.ixsadex.connector.plugins.sharepoint.input;

import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder
@Value
@Accessors(fluent = true)
public class WebAppInput implements SharePointInput {

    String inputId;
    String parentId;
    String webAppId;

    String webContentSoapUrl;
    String webApplication;

    /**
     * The given id serves as both parentId and webAppId, since no parent input is passed in.
     */
    public static WebAppInputBuilder builder(String webAppId) {
        return new WebAppInputBuilder()
                .parentId(webAppId)
                .webAppId(webAppId);
    }

    public static class WebAppInputBuilder {

        public WebAppInput build() {
            // Normalizes the web application URL, then derives the SOAP url and the id from it.
            this.webApplication(SharePointURIs.removeTrailingSlash(this.webApplication));
            // webApplication must be set before build(), because the hostname, SOAP url and id all
            // come from this normalized value; for example, webAppId "7" yields
            // "web-app_<hostname>_7".
            String hostname = SharePointURIs.getHostname(this.webApplication);
            this.webContentSoapUrl(SharePointURIs.siteDataUrl(this.webApplication));
            this.inputId(String.format("web-app_%s_%s", hostname, this.webAppId));
            return new WebAppInput(this.inputId, this.parentId, this.webAppId, this.webContentSoapUrl, this.webApplication);
        }
    }
}
