/*
 * Request for one page of items in a SharePoint list. It adds a paging-info string and the list's
 * default display-form URL to everything ListItemProcess holds. The protected constructor reorders
 * its list URLs into the parameter order of ListItemProcess and always passes null for
 * hasUniqueRoleAssignments. Builder fills the fields and create() uses the LIST_ITEM_PAGE type
 * name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.List;

public class ListItemPageProcess extends ListItemProcess {

    protected final String listDefaultDisplayFormUrl;
    protected final String pagingInfo;

    /**
     * Protected, so outside this package only subclasses can call it; other code builds instances
     * through Builder.
     */
    protected ListItemPageProcess(String webApplicationUrl,
                                     String sharepointType,
                                     String siteCollectionUrl,
                                     String siteCollectionObjectIdentity,
                                     String siteObjectIdentity,
                                     String siteUrl,
                                     String siteServerRelativeUrl,
                                     String listUrl,
                                     String listGuid,
                                     String listObjectIdentity,
                                     String listDefaultDisplayFormUrl,
                                     String listServerRelativeUrl,
                                  String listDefaultViewUrl,
                                     String listItemUrl,
                                     Integer itemId,
                                     List<String> parentSiteObjectIdentities,
            String pagingInfo,
            Boolean fetchChildren,
            Boolean fetchACLs) {
        // Reorders the arguments: listDefaultViewUrl goes before listServerRelativeUrl as
        // ListItemProcess expects, listDefaultDisplayFormUrl stays in this class, and the null
        // fills the hasUniqueRoleAssignments slot.
        super(
            webApplicationUrl,
            sharepointType,
            siteCollectionUrl,
            siteCollectionObjectIdentity,
            siteObjectIdentity,
            siteUrl,
            siteServerRelativeUrl,
            listUrl,
            listGuid,
            listObjectIdentity,
            listDefaultViewUrl,
            listServerRelativeUrl,
            listItemUrl,
            itemId,
            parentSiteObjectIdentities,
            null,
            fetchChildren,
            fetchACLs);
        this.pagingInfo = pagingInfo;
        this.listDefaultDisplayFormUrl = listDefaultDisplayFormUrl;
    }

    public String getPagingInfo() {
        return pagingInfo;
    }

    public String getListDefaultDisplayFormUrl() {
        return this.listDefaultDisplayFormUrl;
    }

    public static class Builder extends ListItemProcess.Builder {

        /**
         * These hide the fields of the same names inherited through ListItemProcess.Builder.
         * create() reads the ones declared here, so a value assigned through a parent-typed
         * reference does not reach the new object.
         */
        public String listUrl;
        public String listServerRelativeUrl;
        public String pagingInfo;

        @Override
        public ListItemPageProcess create() {
            // listDefaultDisplayFormUrl, listDefaultViewUrl and the remaining site and list values
            // come from inherited builder fields.
            return new ListItemPageProcess(
                    webApplicationUrl,
                    SharepointObjectType.LIST_ITEM_PAGE.getName(),
                siteCollectionUrl,
                siteCollectionObjectIdentity,
                siteObjectIdentity,
                siteUrl,
                siteServerRelativeUrl,
                listUrl,
                listGuid,
                listObjectIdentity,
                listDefaultDisplayFormUrl,
                listServerRelativeUrl,
                listDefaultViewUrl,
                listItemUrl,
                itemId,
                parentSiteObjectIdentities,
                pagingInfo,
                    fetchChildren,
                    fetchACLs);
        }
    }
}
