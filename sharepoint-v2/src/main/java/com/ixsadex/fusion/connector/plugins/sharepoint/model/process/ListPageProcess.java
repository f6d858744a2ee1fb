/*
 * Holds an immutable request of type LIST_PAGE scoped to one site. It adds the site's URL, object
 * identity and server-relative URL, plus the object identities of its parent sites, to the
 * web-application and site-collection location held by BaseProcess. Two flags tell the consumer
 * whether to fetch children and ACLs. The nested Builder's create() copies its public fields
 * positionally into the constructor and fixes the type to SharepointObjectType.LIST_PAGE. The
 * object itself offers only getters.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.List;

public class ListPageProcess extends BaseProcess {

    protected final String siteUrl;
    protected final String siteObjectIdentity;
    protected final String siteServerRelativeUrl;

    /**
     * Stored as the same reference that was passed in, with no copy. Later changes to the caller's
     * or builder's list are therefore visible through the getter.
     */
    protected final List<String> parentSiteObjectIdentities;

    /**
     * Boxed flags with no default. A builder that leaves them unset produces null, which a caller
     * must check before unboxing to boolean.
     */
    protected final Boolean fetchChildren;
    protected final Boolean fetchACLs;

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
        super(webApplicationUrl, sharepointType, siteCollectionUrl, siteCollectionObjectIdentity);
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
                    fetchACLs
            );
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ListPageProcess{");
        sb.append("siteUrl='").append(siteUrl).append('\'');
        sb.append(", siteObjectIdentity='").append(siteObjectIdentity).append('\'');
        sb.append(", siteServerRelativeUrl='").append(siteServerRelativeUrl).append('\'');
        // Unlike the other process types, this output includes sharepointType and prints the list
        // and flags without quotes. For example it shows fetchChildren=true and the list through
        // its own toString. A null list prints as null.
        sb.append(", parentSiteObjectIdentities=").append(parentSiteObjectIdentities);
        sb.append(", fetchChildren=").append(fetchChildren);
        sb.append(", fetchACLs=").append(fetchACLs);
        sb.append(", webApplicationUrl='").append(webApplicationUrl).append('\'');
        sb.append(", siteCollectionUrl='").append(siteCollectionUrl).append('\'');
        sb.append(", siteCollectionObjectIdentity='").append(siteCollectionObjectIdentity).append('\'');
        // sharepointType is read from the BaseProcess field, so it shows the LIST_PAGE name
        // whenever the object was built through the Builder.
        sb.append(", sharepointType='").append(sharepointType).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
