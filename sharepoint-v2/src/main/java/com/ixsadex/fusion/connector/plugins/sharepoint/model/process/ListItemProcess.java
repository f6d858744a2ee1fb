/*
 * Request for one item in a SharePoint list. It extends the site and list coordinates of
 * ListProcess with the list's default view URL, its server-relative URL, the item URL and an
 * Integer item id. Parent site identities and the Booleans hasUniqueRoleAssignments, fetchChildren
 * and fetchACLs pass straight up to ListProcess. ListItemPageProcess and GenericReIndexProcess
 * reuse the protected constructor, passing nulls for values they do not carry. Builder's create()
 * uses the LIST_ITEM type name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.List;

public class ListItemProcess extends ListProcess {

    protected final String listDefaultViewUrl;
    protected final String listServerRelativeUrl;
    protected final String listItemUrl;
    /**
     * Boxed Integer, so it may be null; GenericReIndexProcess passes null when no id is set on its
     * builder.
     */
    protected final Integer itemId;

    /**
     * Protected, so outside this package only subclasses call it, and other code goes through
     * Builder. No argument is checked.
     */
    protected ListItemProcess(String webApplicationUrl,
                            String sharepointType,
                            String siteCollectionUrl,
                            String siteCollectionObjectIdentity,
                            String siteObjectIdentity,
                            String siteUrl,
                            String siteServerRelativeUrl,
                            String listUrl,
                            String listGuid,
                            String listObjectIdentity,
                            String listDefaultViewUrl,
                            String listServerRelativeUrl,
                            String listItemUrl,
                            Integer itemId,
                            List<String> parentSiteObjectIdentities,
                            Boolean hasUniqueRoleAssignments,
                              Boolean fetchChildren,
                              Boolean fetchACLs) {
        // The four values kept in this class are left out of the call to ListProcess, and
        // parentSiteObjectIdentities is followed by the three Booleans in the order received.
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
            hasUniqueRoleAssignments,
                fetchChildren,
                fetchACLs);
        this.listDefaultViewUrl = listDefaultViewUrl;
        this.listServerRelativeUrl = listServerRelativeUrl;
        this.listItemUrl = listItemUrl;
        this.itemId = itemId;
    }

    public String getListDefaultViewUrl() {
        return listDefaultViewUrl;
    }

    public String getListServerRelativeUrl() {
        return listServerRelativeUrl;
    }

    public String getListItemUrl() {
        return listItemUrl;
    }

    public Integer getItemId() {
        return itemId;
    }

    public static class Builder extends ListProcess.Builder {

        /**
         * Public, mutable and unvalidated. create() reads their values at call time, so a builder
         * can be changed and called again to make another request.
         */
        public String listDefaultViewUrl;
        public String listServerRelativeUrl;
        public String listItemUrl;
        public Integer itemId;

        @Override
        public ListItemProcess create() {
            // hasUniqueRoleAssignments, listUrl, listGuid and the site fields come from
            // ListProcess.Builder and its ancestors.
            return new ListItemProcess(
                    webApplicationUrl,
                    SharepointObjectType.LIST_ITEM.getName(),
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
                hasUniqueRoleAssignments,
                fetchChildren,
                fetchACLs);
        }
    }
}
