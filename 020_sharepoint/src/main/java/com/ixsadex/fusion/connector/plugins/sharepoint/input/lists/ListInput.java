/*
 * Declares the values a list input exposes. From them it derives a document id, absolute URLs and
 * the site collection identity, each by reading through the owning web input.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.input.lists;

import com.ixsadex.fusion.connector.plugins.sharepoint.input.SharePointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;

public interface ListInput extends SharePointInput {

    String listGuid();
    String inheritsRolesFrom();
    String inheritsRolesFromUrl();
    String objectIdentity();
    WebInput webInput();

    /**
     * Uses the same parts as the incremental list inputId but with the prefix list_, and it takes
     * this input's own webAppId rather than the web input's.
     */
    default String buildDocumentId() {
        String hostname = SharePointURIs.getHostname(webInput().webApplication());
        return String.format("list_%s_%s_%s_%s_%s",
                hostname,
                webAppId(),
                webInput().siteGuid(),
                webInput().webGuid(),
                listGuid());
    }
    default String url(String serverRelative) {
        return String.format("%s%s", webInput().webApplication(), serverRelative);
    }
    default String siteCollectionObjectIdentity() {
        return webInput().siteCollectionObjectIdentity();
    }
}
