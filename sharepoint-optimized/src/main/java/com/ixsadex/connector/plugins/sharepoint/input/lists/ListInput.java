/*
 * Contract for inputs that process one SharePoint list, exposing the list GUID, role-inheritance
 * data and the owning web, with default methods that derive an id and URLs from that web.
 */
package com.ixsadex.connector.plugins.sharepoint.input.lists;

import com.ixsadex.connector.plugins.sharepoint.input.SharePointInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

/**
 * ListInput represents the input to process a SharePoint List
 */
public interface ListInput
        extends SharePointInput {
    String listGuid();

    String inheritsRolesFrom();

    String inheritsRolesFromUrl();

    String objectIdentity();

    WebInput webInput();

    default String buildDocumentId() {
        String hostname = SharePointURIs.getHostname(webInput().webApplication());
        // Joins the hostname, this input's webAppId() and the web's site and web GUIDs with the
        // list GUID, all after "list_".
        return String.format("list_%s_%s_%s_%s_%s", hostname, webAppId(), webInput().siteGuid(), webInput().webGuid(), listGuid());
    }

    default String url(String serverRelative) {
        // No separator is added, so serverRelative needs its own leading slash.
        return String.format("%s%s", webInput().webApplication(), serverRelative);
    }

    default String siteCollectionObjectIdentity() {
        return webInput().siteCollectionObjectIdentity();
    }
}
