/*
 * Describes a group within a site collection and builds the collection URL from the web
 * application and collection path through SharePointURIs.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.input.acls;

import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;

public interface GroupInput extends AclInput {

    String webApplication();
    String siteCollectionPath();

    String serverRelativeUrl();
    Double groupId();

    default String siteCollectionURL() {
        return SharePointURIs.siteCollectionURL(webApplication(), siteCollectionPath());
    }
}
