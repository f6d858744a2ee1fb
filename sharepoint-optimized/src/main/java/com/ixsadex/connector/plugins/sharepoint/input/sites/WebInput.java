package com.ixsadex.connector.plugins.sharepoint.input.sites;

import com.ixsadex.connector.plugins.sharepoint.input.SharePointInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

import java.util.Set;

/**
 * A web (site) of a site collection to crawl, and where it takes its permissions from.
 */
public interface WebInput extends SharePointInput {

    String webApplication();
    String serverRelativeUrl();
    String siteGuid();
    String webGuid();
    String siteCollectionObjectIdentity();
    String siteCollectionPath();
    Set<String> parentSiteObjectIdentities();
    String inheritsRolesFrom();
    String inheritsRolesFromUrl();

    default String siteUrl() {
        return SharePointURIs.siteCollectionURL(webApplication(), serverRelativeUrl());
    }

    default String siteCollectionURL() {
        return SharePointURIs.siteCollectionURL(webApplication(), siteCollectionPath());
    }

    /**
     * The same key fields as the crawl input id of the web, so the full and the incremental crawl give the web one
     * document.
     */
    default String buildDocumentId() {
        String hostname = SharePointURIs.getHostname(webApplication());
        return String.format("web_%s_%s_%s_%s", hostname, webAppId(), siteGuid(), webGuid());
    }
}
