/*
 * Describes an ACL input by web application, site collection path, server-relative URL and numeric
 * group id; the site collection URL is derived from the first two.
 */
package com.ixsadex.connector.plugins.sharepoint.input.acls;

import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

public interface GroupInput extends AclInput {

    String webApplication();

    String siteCollectionPath();

    String serverRelativeUrl();

    Double groupId();

    default String siteCollectionURL() {
        return SharePointURIs.siteCollectionURL(webApplication(), siteCollectionPath());
    }
}
