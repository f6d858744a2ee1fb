/*
 * Holds one SharePoint attachment: its byte length, last modified date, and the identities of its
 * site collection, parent sites, list and list item. The Builder's create() always marks the
 * object as having a file and passes the length on as the base size. The base also always receives
 * false for unique role assignments. The serialized identity fields carry Gson names and stay
 * mutable through setters after construction. Some setters return this for chaining and others
 * return void.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Optional;

public class SharepointAttachment extends SharepointObject {
    private final Long length;
    private final Date lastModified;

    @SerializedName("_lw_sharepoint_oi_s")
    private String sharepointObjectGuid;
    @SerializedName("_lw_sharepoint_site_collection_oi_s")
    private String siteCollectionObjectIdentity;
    @SerializedName("_lw_sharepoint_site_oi_ss")
    private List<String> parentSiteObjectIdentities;
    /**
     * Gson writes the GUID of the owning list under this name. setListGuid can replace it after
     * construction.
     */
    @SerializedName("_lw_sharepoint_list_guid_s")
    private String listGuid;
    @SerializedName("_lw_sharepoint_listitem_guid_ss")
    private String listItemGuid;

    /**
     * Protected, so a subclass can also call it, not only the Builder. The hasFile value comes
     * from the caller, but Builder.create() always passes true.
     */
    protected SharepointAttachment(String webApplicationUrl,
                                   String siteCollectionUrl,
                                   String id,
                                   String guid,
                                   String title,
                                   String description,
                                   String objectIdentity,
                                   Boolean hasFile,
                                   Long length,
                                   Date lastModified,
                                   String siteCollectionObjectIdentity,
                                   List<String> parentSiteObjectIdentities,
                                   String listGuid,
                                   String listItemGuid,
                                   Optional<String> inheritsRolesFrom) {
        // length is passed as the base size, so getSize on the base and getLength here report the
        // same number. The literal false fills the base's hasUniqueRoleAssignments for every
        // attachment.
        super(webApplicationUrl,
                siteCollectionUrl,
                id,
                guid,
                title,
                description,
                objectIdentity,
                length,
                hasFile,
                false,
                inheritsRolesFrom);

        this.length = length;
        this.lastModified = lastModified;
        // The serialized object guid starts out equal to the base guid until
        // setSharepointObjectGuid replaces it.
        this.sharepointObjectGuid = guid;
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
        this.parentSiteObjectIdentities = parentSiteObjectIdentities;
        this.listGuid = listGuid;
        this.listItemGuid = listItemGuid;
    }

    public Long getLength() {
        return length;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getSharepointObjectGuid() {
        return sharepointObjectGuid;
    }

    public String getListGuid() {
        return listGuid;
    }

    /**
     * Returns void, unlike setSiteCollectionObjectIdentity, setListItemGuid and
     * setParentSiteObjectIdentities, so it cannot sit inside a setter chain.
     */
    public void setSharepointObjectGuid(String sharepointObjectGuid) {
        this.sharepointObjectGuid = sharepointObjectGuid;
    }

    /**
     * Returns void as well, so a chain must end before this call.
     */
    public void setListGuid(String listGuid) {
        this.listGuid = listGuid;
    }

    public String getListItemGuid() {
        return listItemGuid;
    }

    public String getSiteCollectionObjectIdentity() {
        return siteCollectionObjectIdentity;
    }

    public SharepointAttachment setSiteCollectionObjectIdentity(String siteCollectionObjectIdentity) {
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;

        return this;
    }

    /**
     * Fluent setter that returns this.
     */
    public SharepointAttachment setListItemGuid(String listItemGuid) {
        this.listItemGuid = listItemGuid;

        return this;
    }

    public List<String> getParentSiteObjectIdentities() {
        return parentSiteObjectIdentities;
    }

    /**
     * Stores the given list reference without copying it and returns this for chaining.
     */
    public SharepointAttachment setParentSiteObjectIdentities(List<String> parentSiteObjectIdentities) {
        this.parentSiteObjectIdentities = parentSiteObjectIdentities;

        return this;
    }

    /**
     * Adds the attachment fields to the common fields of SharepointObject.Builder. There is no
     * hasFile field here, because create() always supplies true.
     */
    public static class Builder extends SharepointObject.Builder {
        public Long length;
        public Date lastModified;

        public String siteCollectionObjectIdentity;
        public List<String> parentSiteObjectIdentities;
        public String listGuid;

        public String listItemGuid;

        @Override
        public SharepointAttachment create() {
            // The literal true sits in the hasFile position. The argument order must match the
            // protected constructor's parameters.
            return new SharepointAttachment(
                    webApplicationUrl,
                    siteCollectionUrl,
                    id,
                    guid,
                    title,
                    description,
                    objectIdentity,
                    true,
                    length,
                    lastModified,
                    siteCollectionObjectIdentity,
                    parentSiteObjectIdentities,
                    listGuid,
                    listItemGuid,
                    inheritsRolesFrom);
        }
    }

    @Override
    public String toString() {
        // Prints the attachment fields and then the inherited ones. fetcherHostname is printed but
        // never set by this class.
        return "SharepointAttachment{" +
                "length=" + length +
                ", lastModified=" + lastModified +
                ", sharepointObjectGuid='" + sharepointObjectGuid + '\'' +
                ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
                ", parentSiteObjectIdentities=" + parentSiteObjectIdentities +
                ", listGuid='" + listGuid + '\'' +
                ", listItemGuid='" + listItemGuid + '\'' +
                ", size=" + size +
                ", hasFile=" + hasFile +
                ", webApplicationUrl='" + webApplicationUrl + '\'' +
                ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
                ", fetcherHostname='" + fetcherHostname + '\'' +
                ", inheritsRolesFrom=" + inheritsRolesFrom +
                ", id='" + id + '\'' +
                ", objectIdentity='" + objectIdentity + '\'' +
                ", guid='" + guid + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", hasUniqueRoleAssignments=" + hasUniqueRoleAssignments +
                '}';
    }
}
