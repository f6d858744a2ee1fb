/*
 * Reindex request for role assignments. It extends the generic reindex values (site identity, list
 * GUID, item id, object type) with a change token. Outside code can create instances only through
 * the nested Builder, whose create() supplies the ROLE_ASSIGNMENT_RE_INDEX type name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class RoleAssignmentReIndexProcess extends GenericReIndexProcess {

    private final String changeToken;

    /**
     * Private, so outside code can only construct one through the nested Builder.
     */
    private RoleAssignmentReIndexProcess(String webApplicationUrl,
                                         String sharepointType,
                                         String siteCollectionUrl,
                                         String siteCollectionObjectIdentity,
                                         String siteObjectIdentity,
                                         String listGuid,
                                         Integer itemId,
                                         String changeToken,
                                         String objectType) {
        super(webApplicationUrl, sharepointType, siteCollectionUrl, siteCollectionObjectIdentity, siteObjectIdentity, listGuid, itemId, objectType);
        this.changeToken = changeToken;
    }

    public String getChangeToken() {
        return changeToken;
    }

    public static class Builder extends GenericReIndexProcess.Builder {

        public String changeToken;

        @Override
        public RoleAssignmentReIndexProcess create() {
            // itemId is an Integer and stays null if unset. changeToken is passed before
            // objectType, matching the constructor, and the generic values go on to the
            // superclass.
            return new RoleAssignmentReIndexProcess(webApplicationUrl,
                    SharepointObjectType.ROLE_ASSIGNMENT_RE_INDEX.getName(),
                    siteCollectionUrl,
                    siteCollectionObjectIdentity,
                    siteObjectIdentity,
                    listGuid,
                    itemId,
                    changeToken,
                    objectType);
        }
    }
}
