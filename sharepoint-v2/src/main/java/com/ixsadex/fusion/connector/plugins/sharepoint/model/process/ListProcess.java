/*
 * Holds an immutable request for one list inside a site. To the web-application and
 * site-collection location held by BaseProcess it adds the site's coordinates; the list's URL,
 * GUID and object identity; whether the list has unique role assignments; and the parent sites'
 * object identities. fetchChildren and fetchACLs tell the consumer whether to go on to children
 * and ACLs. Instances come from the nested Builder, whose create() fixes the type to
 * SharepointObjectType.LIST and maps its public fields onto the constructor's positional
 * parameters.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.List;

public class ListProcess extends BaseProcess {

    protected final String siteUrl;
    protected final String siteObjectIdentity;
    protected final String siteServerRelativeUrl;

    protected final String listUrl;
    protected final String listGuid;
    protected final String listObjectIdentity;

    protected final Boolean hasUniqueRoleAssignments;
    /**
     * Kept as the reference given, not copied, so the getter exposes the same list object the
     * builder held.
     */
    protected final List<String> parentSiteObjectIdentities;

    /**
     * Boxed with no default. When left unset on the builder they arrive as null.
     */
    protected final Boolean fetchChildren;
    protected final Boolean fetchACLs;

    /**
     * The parameter order differs both from the field order and from ListPageProcess:
     * siteObjectIdentity comes before siteUrl, and parentSiteObjectIdentities before
     * hasUniqueRoleAssignments. The first pair are both Strings, so a swapped call still compiles
     * and silently exchanges the two values. Positional callers must follow this exact order.
     */
    public ListProcess(String webApplicationUrl,
                       String sharepointType,
                       String siteCollectionUrl,
                       String siteCollectionObjectIdentity,
                       String siteObjectIdentity,
                       String siteUrl,
                       String siteServerRelativeUrl,
                       String listUrl,
                       String listGuid,
                       String listObjectIdentity,
                       List<String> parentSiteObjectIdentities,
                       Boolean hasUniqueRoleAssignments,
                       Boolean fetchChildren,
                       Boolean fetchACLs) {
        super(webApplicationUrl, sharepointType, siteCollectionUrl, siteCollectionObjectIdentity);
        this.siteUrl = siteUrl;
        this.siteObjectIdentity = siteObjectIdentity;
        this.siteServerRelativeUrl = siteServerRelativeUrl;
        this.listUrl = listUrl;
        this.listGuid = listGuid;
        this.listObjectIdentity = listObjectIdentity;
        this.hasUniqueRoleAssignments = hasUniqueRoleAssignments;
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

    public String getListUrl() {
        return listUrl;
    }

    public String getListGuid() {
        return listGuid;
    }

    public String getListObjectIdentity() {
        return listObjectIdentity;
    }

    public Boolean getHasUniqueRoleAssignments() {
        return hasUniqueRoleAssignments;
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
        public String listUrl;
        public String listGuid;
        public String listObjectIdentity;
        public String listServerRelativeUrl;
        public String listDefaultDisplayFormUrl;
        public Boolean hasUniqueRoleAssignments;
        public List<String> parentSiteObjectIdentities;
        public Boolean fetchChildren;
        public Boolean fetchACLs;

        @Override
        public ListProcess create() {
            // Arguments are listed in the constructor's order, with siteObjectIdentity before
            // siteUrl. Reordering them to match the field order would swap the two strings without
            // a compile error.
            return new ListProcess(
                    webApplicationUrl,
                    SharepointObjectType.LIST.getName(),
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
                    fetchACLs
            );
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ListProcess{");
        sb.append("webApplicationUrl='").append(webApplicationUrl).append('\'');
        sb.append(", siteCollectionUrl='").append(siteCollectionUrl).append('\'');
        sb.append(", siteCollectionObjectIdentity='").append(siteCollectionObjectIdentity).append('\'');
        sb.append(", siteUrl='").append(siteUrl).append('\'');
        sb.append(", siteObjectIdentity='").append(siteObjectIdentity).append('\'');
        sb.append(", siteServerRelativeUrl='").append(siteServerRelativeUrl).append('\'');
        sb.append(", listUrl='").append(listUrl).append('\'');
        sb.append(", listGuid='").append(listGuid).append('\'');
        sb.append(", listObjectIdentity='").append(listObjectIdentity).append('\'');
        // Every value is wrapped in single quotes, including the list and the flags. For example,
        // hasUniqueRoleAssignments true prints as hasUniqueRoleAssignments='true', and null values
        // print as 'null'.
        sb.append(", parentSiteObjectIdentities='").append(parentSiteObjectIdentities).append('\'');
        sb.append(", hasUniqueRoleAssignments='").append(hasUniqueRoleAssignments).append('\'');
        sb.append(", fetchChildren='").append(fetchChildren).append('\'');
        sb.append(", fetchACLs='").append(fetchACLs).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
