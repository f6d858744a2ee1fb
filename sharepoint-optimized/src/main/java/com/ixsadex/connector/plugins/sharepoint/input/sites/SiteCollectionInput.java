/*
 * Declares what a site collection input exposes, and builds the collection's full URL by passing
 * the web application and the site collection path to SharePointURIs.
 */
package com.ixsadex.connector.plugins.sharepoint.input.sites;

import com.ixsadex.connector.plugins.sharepoint.input.SharePointInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

public interface SiteCollectionInput extends SharePointInput {

    String webApplication();
    String siteCollectionPath();
    boolean onSameHost();
    default String siteCollectionURL() {
        return SharePointURIs.siteCollectionURL(webApplication(), siteCollectionPath());
    }
}
