/*
 * Request to re-index one SharePoint object, named by site collection, site identity, list GUID
 * and item id, plus a separate object type string. It reuses ListItemProcess but passes null for
 * every other URL, identity, parent list and flag, so those getters return null on this type.
 * Builder's create() uses the GENERIC_RE_INDEX type name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class GenericReIndexProcess extends ListItemProcess {

    /**
     * Kept apart from sharepointType, which is always the re-index name when the object is built
     * through Builder.
     */
    private final String objectType;

    public GenericReIndexProcess(String webApplicationUrl,
                                 String sharepointType,
                                 String siteCollectionUrl,
                                 String siteCollectionObjectIdentity,
                                 String siteObjectIdentity,
                                 String listGuid,
                                 Integer itemId,
                                 String objectType) {
        // Only siteObjectIdentity, listGuid and itemId are passed through. The remaining arguments
        // are null, including hasUniqueRoleAssignments, fetchChildren and fetchACLs.
        super(webApplicationUrl,
            sharepointType,
            siteCollectionUrl,
            siteCollectionObjectIdentity,
            siteObjectIdentity,
            null,
            null,
            null,
            listGuid,
            null,
            null,
            null,
                null,
                itemId,
                null,
                null,
            null,
            null);
        this.objectType = objectType;
    }

    public String getObjectType() {
        return objectType;
    }

    public static class Builder extends ListItemProcess.Builder {

        public String objectType;

        @Override
        public GenericReIndexProcess create() {
            return new GenericReIndexProcess(
                webApplicationUrl,
                SharepointObjectType.GENERIC_RE_INDEX.getName(),
                siteCollectionUrl,
                siteCollectionObjectIdentity,
                siteObjectIdentity,
                listGuid,
                itemId,
                objectType);
        }
    }
}
