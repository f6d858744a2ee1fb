/*
 * Holds an immutable request for one site within a site collection. Beyond the BaseProcess
 * location it keeps the site's object identity and server-relative URL, whether the site has
 * unique role assignments, the parent site's URL and the parent sites' object identities, plus
 * flags for fetching children and ACLs. It is built through the nested Builder, whose create()
 * fixes the type to SharepointObjectType.SITE and maps the public fields onto the constructor in
 * the constructor's own parameter order. Fields are final and the class offers only getters.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.List;

public class SiteProcess extends BaseProcess {

    protected final String siteObjectIdentity;
    protected final String serverRelativeUrl;
    protected final Boolean hasUniqueRoleAssignments;
    protected final String parentSiteUrl;
    /**
     * Stored by reference without copying, so the returned list is the same object the builder
     * held, and changes to it stay visible here.
     */
    protected final List<String> parentSiteObjectIdentities;

    /**
     * No defaults. When unset on the builder, these arrive as null rather than false.
     */
    protected final Boolean fetchChildren;
    protected final Boolean fetchACLs;

    /**
     * The parameter order is not the field order: serverRelativeUrl precedes siteObjectIdentity,
     * and parentSiteUrl plus parentSiteObjectIdentities precede hasUniqueRoleAssignments. The
     * first two are both Strings, as are parentSiteUrl and siteObjectIdentity, so a misordered
     * call can compile and silently mix up values.
     */
    public SiteProcess(String webApplicationUrl,
                       String sharepointType,
                       String siteCollectionUrl,
                       String siteCollectionObjectIdentity,
                       String serverRelativeUrl,
                       String siteObjectIdentity,
                       String parentSiteUrl,
                       List<String> parentSiteObjectIdentities,
                       Boolean hasUniqueRoleAssignments,
                       Boolean fetchChildren,
                       Boolean fetchACLs) {
        super(webApplicationUrl, sharepointType, siteCollectionUrl, siteCollectionObjectIdentity);
        this.siteObjectIdentity = siteObjectIdentity;
        this.serverRelativeUrl = serverRelativeUrl;
        this.hasUniqueRoleAssignments = hasUniqueRoleAssignments;
        this.parentSiteUrl = parentSiteUrl;
        this.parentSiteObjectIdentities = parentSiteObjectIdentities;
        this.fetchChildren = fetchChildren;
        this.fetchACLs = fetchACLs;
    }

    public String getServerRelativeUrl() {
        return serverRelativeUrl;
    }

    public String getSiteObjectIdentity() {
        return siteObjectIdentity;
    }

    public Boolean getHasUniqueRoleAssignments() {
        return hasUniqueRoleAssignments;
    }

    public String getParentSiteUrl() {
        return parentSiteUrl;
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

        public String serverRelativeUrl;
        public String siteObjectIdentity;
        public Boolean hasUniqueRoleAssignments;
        public String parentSiteUrl;
        public List<String> parentSiteObjectIdentities;
        public Boolean fetchChildren;
        public Boolean fetchACLs;

        @Override
        public SiteProcess create() {
            // hasUniqueRoleAssignments is passed after parentSiteObjectIdentities, matching the
            // constructor rather than the builder's field order. Keep this alignment when adding
            // parameters.
            return new SiteProcess(
                    webApplicationUrl,
                    SharepointObjectType.SITE.getName(),
                    siteCollectionUrl,
                    siteCollectionObjectIdentity,
                    serverRelativeUrl,
                    siteObjectIdentity,
                    parentSiteUrl,
                    parentSiteObjectIdentities,
                    hasUniqueRoleAssignments,
                    fetchChildren,
                    fetchACLs
            );
        }

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SiteProcess{");
        sb.append("webApplicationUrl='").append(webApplicationUrl).append('\'');
        sb.append(", siteCollectionUrl='").append(siteCollectionUrl).append('\'');
        // siteObjectIdentity is printed before siteCollectionObjectIdentity, and every value is
        // quoted. For example, hasUniqueRoleAssignments false prints as
        // hasUniqueRoleAssignments='false', and the list appears quoted through its own toString.
        sb.append(", siteObjectIdentity='").append(siteObjectIdentity).append('\'');
        sb.append(", siteCollectionObjectIdentity='").append(siteCollectionObjectIdentity).append('\'');
        sb.append(", serverRelativeUrl='").append(serverRelativeUrl).append('\'');
        sb.append(", parentSiteUrl='").append(parentSiteUrl).append('\'');
        sb.append(", parentSiteObjectIdentities='").append(parentSiteObjectIdentities).append('\'');
        sb.append(", hasUniqueRoleAssignments='").append(hasUniqueRoleAssignments).append('\'');
        sb.append(", fetchChildren='").append(fetchChildren).append('\'');
        sb.append(", fetchACLs='").append(fetchACLs).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
