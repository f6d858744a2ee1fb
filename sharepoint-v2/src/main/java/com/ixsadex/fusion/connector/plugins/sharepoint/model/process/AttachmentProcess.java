/*
 * Immutable request for the attachments of one list item. It names the item by URL, GUID and
 * numeric id, on top of the site and list coordinates held by ListProcess. The constructor always
 * passes FALSE for the three Boolean settings that ListProcess takes last, so those settings are
 * FALSE on every attachment request. Builder extends ListProcess.Builder, and create() uses the
 * ATTACHMENT type name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.List;

public class AttachmentProcess extends ListProcess {

    private final String listItemUrl;
    private final String listItemGuid;
    /**
     * Held as Long while ListItemProcess keeps its item id as Integer, so the two values do not
     * convert into each other automatically.
     */
    private final Long itemId;

    public AttachmentProcess(String webApplicationUrl,
                             String sharepointType,
                             String siteCollectionUrl,
                             String siteCollectionObjectIdentity,
                             String siteObjectIdentity,
                             String siteUrl,
                             String siteServerRelativeUrl,
                             String listUrl,
                             String listGuid,
                             String listObjectIdentity,
                             String listItemUrl,
                             String listItemGuid,
                             Long itemId,
                             List<String> parentSiteObjectIdentities) {
        // The three trailing FALSE values fill the positions where ListItemProcess forwards
        // hasUniqueRoleAssignments, fetchChildren and fetchACLs.
        super(webApplicationUrl,
            sharepointType,
            siteCollectionUrl,
            siteCollectionObjectIdentity,
            siteObjectIdentity,
            siteUrl,
            siteServerRelativeUrl,
            listUrl,
            listGuid,
            listObjectIdentity,
            parentSiteObjectIdentities,
            Boolean.FALSE,
            Boolean.FALSE,
            Boolean.FALSE);
        this.listItemUrl = listItemUrl;
        this.listItemGuid = listItemGuid;
        this.itemId = itemId;
    }

    public String getListItemUrl() {
        return listItemUrl;
    }

    public String getListItemGuid() {
        return listItemGuid;
    }

    public Long getItemId() {
        return itemId;
    }

    public static class Builder extends ListProcess.Builder {

        /**
         * This declaration hides the listUrl field inherited through ListProcess.Builder, and
         * create() reads this one. Callers must therefore set it through an
         * AttachmentProcess.Builder reference for the value to reach the object.
         */
        public String listUrl;
        public String listItemUrl;
        public String listItemGuid;
        public Long itemId;

        @Override
        public AttachmentProcess create() {
            return new AttachmentProcess(
                    webApplicationUrl,
                    SharepointObjectType.ATTACHMENT.getName(),
                siteCollectionUrl,
                siteCollectionObjectIdentity,
                siteObjectIdentity,
                siteUrl,
                siteServerRelativeUrl,
                listUrl,
                listGuid,
                listObjectIdentity,
                listItemUrl,
                listItemGuid,
                itemId,
                parentSiteObjectIdentities);
        }
    }
}
