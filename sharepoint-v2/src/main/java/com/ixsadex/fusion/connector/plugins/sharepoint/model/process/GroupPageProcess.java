/*
 * Request for a page of site collection groups, built on UserPageProcess with null as that class's
 * last constructor argument. Only the web application and site collection values come from the
 * caller, and create() supplies the GROUP_PAGE type name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class GroupPageProcess extends UserPageProcess {

    public GroupPageProcess(String webApplicationUrl,
                            String sharepointType,
                            String siteCollectionUrl,
                            String siteCollectionObjectIdentity) {
        // The null fills the fifth UserPageProcess parameter, so a group page never receives that
        // value from its caller.
        super(webApplicationUrl,
            sharepointType,
            siteCollectionUrl,
            siteCollectionObjectIdentity,
            null);
    }

    public static class Builder extends UserPageProcess.Builder {

        @Override
        public GroupPageProcess create() {
            return new GroupPageProcess(webApplicationUrl,
                SharepointObjectType.GROUP_PAGE.getName(),
                siteCollectionUrl,
                siteCollectionObjectIdentity);
        }
    }
}
