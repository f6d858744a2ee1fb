/*
 * Describes one site within a site collection: its server-relative URL, object identity and parent
 * site URL, a list of parent site object identities, whether it has unique role assignments, and
 * whether children and ACLs should be fetched. Callers set these on the nested Builder's public
 * fields, and create() hands them positionally to the constructor with the SITE type name fixed.
 * Each value is kept as given and exposed through a getter; toString renders them for logging.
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
     * The list reference is stored as passed, not copied. Changes made later through the original
     * list, such as the builder field, are visible here.
     */
    protected final List<String> parentSiteObjectIdentities;

    protected final Boolean fetchChildren;

    protected final Boolean fetchACLs;

    /**
     * Parameter order differs from the field declarations: serverRelativeUrl precedes
     * siteObjectIdentity, and hasUniqueRoleAssignments follows parentSiteObjectIdentities.
     * Adjacent parameters share the String or Boolean type, so a swapped argument compiles without
     * error.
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

    /**
     * Fields default to null and create() forwards them unchecked, so unset values become null in
     * the built object.
     */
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
            return new SiteProcess(webApplicationUrl,
                    SharepointObjectType.SITE.getName(),
                    siteCollectionUrl,
                    siteCollectionObjectIdentity,
                    serverRelativeUrl,
                    siteObjectIdentity,
                    parentSiteUrl,
                    parentSiteObjectIdentities,
                    hasUniqueRoleAssignments,
                    fetchChildren,
                    fetchACLs);
        }
    }

    @Override
    public String toString() {
        // siteObjectIdentity prints before siteCollectionObjectIdentity here, an order that
        // differs from the constructor. The type name is omitted.
        return "SiteProcess{" +
                "webApplicationUrl='" + webApplicationUrl + '\'' +
                ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
                ", siteObjectIdentity='" + siteObjectIdentity + '\'' +
                ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
                ", serverRelativeUrl='" + serverRelativeUrl + '\'' +
                ", parentSiteUrl='" + parentSiteUrl + '\'' +
                ", parentSiteObjectIdentities='" + parentSiteObjectIdentities + '\'' +
                ", hasUniqueRoleAssignments='" + hasUniqueRoleAssignments + '\'' +
                ", fetchChildren='" + fetchChildren + '\'' +
                ", fetchACLs='" + fetchACLs + '\'' +
                '}';
    }
}
