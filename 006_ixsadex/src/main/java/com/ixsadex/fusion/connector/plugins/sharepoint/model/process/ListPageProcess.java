/*
 * Immutable request for one page of lists within a SharePoint site. It carries the site's URL,
 * identity and server-relative URL, the identities of its parent sites, and two flags asking
 * whether children and access control lists should also be fetched. BaseProcess holds the site
 * collection and web application coordinates. Builder exposes every value as a public field,
 * create() always uses the LIST_PAGE type name, and toString prints both these and the inherited
 * fields.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.List;

public class ListPageProcess extends BaseProcess {

    /**
     * Protected and final, so subclasses can read these fields directly while the values stay
     * fixed after construction.
     */
    protected final String siteUrl;
    protected final String siteObjectIdentity;
    protected final String siteServerRelativeUrl;
    /**
     * Stored as the reference passed in, and getParentSiteObjectIdentities returns that same list,
     * so later changes made by the caller show through.
     */
    protected final List<String> parentSiteObjectIdentities;
    /**
     * Boxed and given no builder default, so both flags stay null unless set; unboxing a null flag
     * in a condition throws NullPointerException.
     */
    protected final Boolean fetchChildren;
    protected final Boolean fetchACLs;

    /**
     * Nothing is validated; each argument is kept exactly as given.
     */
    public ListPageProcess(String webApplicationUrl,
                           String sharepointType,
                           String siteCollectionUrl,
                           String siteCollectionObjectIdentity,
                           String siteUrl,
                           String siteObjectIdentity,
                           String siteServerRelativeUrl,
                           List<String> parentSiteObjectIdentities,
                           Boolean fetchChildren,
                           Boolean fetchACLs) {
        super(webApplicationUrl,
            sharepointType,
            siteCollectionUrl,
            siteCollectionObjectIdentity);
        this.siteUrl = siteUrl;
        this.siteObjectIdentity = siteObjectIdentity;
        this.siteServerRelativeUrl = siteServerRelativeUrl;
        this.parentSiteObjectIdentities = parentSiteObjectIdentities;
        this.fetchChildren = fetchChildren;
        this.fetchACLs = fetchACLs;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getSiteObjectIdentity() {
        return siteObjectIdentity;
    }

    public String getSiteServerRelativeUrl() {
        return siteServerRelativeUrl;
    }

    public List<String> getParentSiteObjectIdentities() {
        return parentSiteObjectIdentities;
    }

    public Boolean getFetchChildren() {
        return fetchChildren;
    }

    public Boolean getFetchACLs() {
        return fetchACLs;
    }

    public static class Builder extends BaseProcess.Builder {

        public String siteUrl;
        public String siteObjectIdentity;
        public String siteServerRelativeUrl;
        public List<String> parentSiteObjectIdentities;
        /**
         * Unlike delete in GroupProcess.Builder, these flags have no default value.
         */
        public Boolean fetchChildren;
        public Boolean fetchACLs;

        @Override
        public ListPageProcess create() {
            return new ListPageProcess(
                    webApplicationUrl,
                    SharepointObjectType.LIST_PAGE.getName(),
                siteCollectionUrl,
                siteCollectionObjectIdentity,
                siteUrl,
                siteObjectIdentity,
                siteServerRelativeUrl,
                parentSiteObjectIdentities,
                fetchChildren,
                fetchACLs);
        }
    }

    @Override
    public String toString() {
        // Includes sharepointType, unlike GroupProcess.toString. The list prints through its own
        // toString, and a null list prints as null.
        return "ListPageProcess{" +
            "siteUrl='" + siteUrl + '\'' +
            ", siteObjectIdentity='" + siteObjectIdentity + '\'' +
            ", siteServerRelativeUrl='" + siteServerRelativeUrl + '\'' +
            ", parentSiteObjectIdentities=" + parentSiteObjectIdentities +
            ", fetchChildren=" + fetchChildren +
            ", fetchACLs=" + fetchACLs +
            ", webApplicationUrl='" + webApplicationUrl + '\'' +
            ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
            ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
            ", sharepointType='" + sharepointType + '\'' +
            '}';
    }
}
