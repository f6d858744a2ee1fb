/*
 * Value object describing one list to process: its web application, site collection and site, the
 * list's URL, GUID and object identity, and flags for fetching its children and ACLs. Callers fill
 * the public fields of the nested Builder and call create(), which always supplies the LIST type
 * name, so the type cannot be chosen through the builder. Getters return each value exactly as
 * stored, and toString renders the values for logging.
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

    /**
     * These are boxed Booleans, so any of them is null when the builder field was never set.
     * Unboxing a null into a boolean throws NullPointerException.
     */
    protected final Boolean hasUniqueRoleAssignments;

    /**
     * The constructor stores the list reference passed in, not a copy. Later changes to that list,
     * including through the builder field it came from, show through
     * getParentSiteObjectIdentities().
     */
    protected final List<String> parentSiteObjectIdentities;

    protected final Boolean fetchChildren;

    protected final Boolean fetchACLs;

    /**
     * Many positional String parameters come in an order that differs from the field order. For
     * example, siteObjectIdentity comes before siteUrl, so swapping two arguments compiles
     * silently and stores values in the wrong fields.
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

        // The base class receives the web application URL, type name and site collection values;
        // the list-specific values are kept in this class.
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

    /**
     * The public fields start as null, and create() performs no checks, so any field left unset
     * reaches the built object as null.
     */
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
            // The argument order must mirror the constructor exactly: siteObjectIdentity before
            // siteUrl, and parentSiteObjectIdentities before hasUniqueRoleAssignments.
            return new ListProcess(webApplicationUrl,
                    SharepointObjectType.LIST.getName(),
                    siteCollectionUrl,
                    siteCollectionObjectIdentity,
                    siteObjectIdentity,
                    siteUrl,
                    siteServerRelativeUrl,
                    listUrl,
                    listGuid, listObjectIdentity,
                    parentSiteObjectIdentities,
                    hasUniqueRoleAssignments,
                    fetchChildren,
                    fetchACLs);
        }
    }

    @Override
    public String toString() {
        // Every value is quoted, so a null field prints as 'null'. The sharepoint type is not
        // included in the output.
        return "ListProcess{" +
                "webApplicationUrl='" + webApplicationUrl + '\'' +
                ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
                ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
                ", siteUrl='" + siteUrl + '\'' +
                ", siteObjectIdentity='" + siteObjectIdentity + '\'' +
                ", siteServerRelativeUrl='" + siteServerRelativeUrl + '\'' +
                ", listUrl='" + listUrl + '\'' +
                ", listGuid='" + listGuid + '\'' +
                ", listObjectIdentity='" + listObjectIdentity + '\'' +
                ", parentSiteObjectIdentities='" + parentSiteObjectIdentities + '\'' +
                ", hasUniqueRoleAssignments='" + hasUniqueRoleAssignments + '\'' +
                ", fetchChildren='" + fetchChildren + '\'' +
                ", fetchACLs='" + fetchACLs + '\'' +
                '}';
    }
}
