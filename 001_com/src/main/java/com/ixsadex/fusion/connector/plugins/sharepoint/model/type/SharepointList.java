/*
 * Holds the metadata of one SharePoint list: creation and last item change dates, form and view
 * URLs, visibility and crawl flags, and an item count. A caller fills the public fields of the
 * nested Builder and calls create(), which passes them to the private constructor in a fixed
 * order. The base object always gets a size of zero and no file. All fields are final except three
 * identity fields, which carry Gson serialized names and can still be changed through fluent
 * setters after construction. toString prints this class's fields followed by the inherited ones.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Optional;

public class SharepointList extends SharepointObject {
    private final Date created;
    private final Date lastItemModifiedDate;
    private final Date lastItemDeletedDate;
    private final String defaultViewUrl;
    private final String defaultEditFormUrl;
    private final String defaultNewFormUrl;
    private final String defaultDisplayFormUrl;
    private final String documentTemplateUrl;
    private final String serverRelativeUrl;
    private final String siteUrl;
    private final Boolean hidden;
    private final Boolean isCatalog;
    private final Boolean noCrawl;
    private final Long itemCount;

    /**
     * Gson writes this under the serialized name instead of the field name. It is not final, so
     * the guid copied in at construction can be replaced later through setSharepointObjectGuid.
     */
    @SerializedName("_lw_sharepoint_oi_s")
    private String sharepointObjectGuid;
    @SerializedName("_lw_sharepoint_site_collection_oi_s")
    private String siteCollectionObjectIdentity;
    @SerializedName("_lw_sharepoint_site_oi_ss")
    private List<String> parentSiteObjectIdentities;

    /**
     * Only Builder.create() calls this constructor. Many parameters share the type String or
     * Boolean, so swapping two arguments at the call site still compiles and puts values into the
     * wrong fields.
     */
    private SharepointList(String webApplicationUrl,
                           String siteCollectionUrl,
                           String id,
                           String guid,
                           String title,
                           String description,
                           String objectId,
                           Date created,
                           Date lastItemModifiedDate,
                           Date lastItemDeletedDate,
                           String defaultViewUrl,
                           String defaultEditFormUrl,
                           String defaultNewFormUrl,
                           String defaultDisplayFormUrl,
                           String documentTemplateUrl,
                           Boolean hasUniqueRoleAssignments,
                           Optional<String> inheritsRolesFrom,
                           String serverRelativeUrl,
                           String siteCollectionObjectIdentity,
                           List<String> parentSiteObjectIdentities,
                           String siteUrl,
                           Boolean hidden,
                           Boolean isCatalog,
                           Long itemCount,
                           Boolean noCrawl) {
        // A list never carries file content, so the base receives a fixed size of 0 and hasFile
        // set to false, whatever the builder holds.
        super(webApplicationUrl,
                siteCollectionUrl,
                id,
                guid,
                title,
                description,
                objectId,
                0L,  //size
                false, // hasFile
                hasUniqueRoleAssignments,
                inheritsRolesFrom);

        this.created = created;
        this.lastItemModifiedDate = lastItemModifiedDate;
        this.lastItemDeletedDate = lastItemDeletedDate;
        this.defaultViewUrl = defaultViewUrl;
        this.defaultEditFormUrl = defaultEditFormUrl;
        this.defaultNewFormUrl = defaultNewFormUrl;
        this.defaultDisplayFormUrl = defaultDisplayFormUrl;
        this.documentTemplateUrl = documentTemplateUrl;
        this.serverRelativeUrl = serverRelativeUrl;
        // The serialized object guid starts out equal to the base guid. The two stay equal unless
        // setSharepointObjectGuid is called later.
        this.sharepointObjectGuid = guid;
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
        // The constructor stores the caller's list reference without copying it, so changes the
        // builder's owner makes to that list afterwards show up here too.
        this.parentSiteObjectIdentities = parentSiteObjectIdentities;
        this.siteUrl = siteUrl;
        this.hidden = hidden;
        this.isCatalog = isCatalog;
        this.itemCount = itemCount;
        this.noCrawl = noCrawl;
    }

    /**
     * Returns this so the identity setters can be chained, as in
     * list.setSharepointObjectGuid(g).setSiteCollectionObjectIdentity(s). Only the three
     * serialized identity fields have setters.
     */
    public SharepointList setSharepointObjectGuid(String sharepointObjectGuid) {
        this.sharepointObjectGuid = sharepointObjectGuid;

        return this;
    }

    public SharepointList setSiteCollectionObjectIdentity(String siteCollectionObjectIdentity) {
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;

        return this;
    }

    public SharepointList setParentSiteObjectIdentities(List<String> parentSiteObjectIdentities) {
        this.parentSiteObjectIdentities = parentSiteObjectIdentities;

        return this;
    }

    public String getSiteCollectionObjectIdentity() {
        return siteCollectionObjectIdentity;
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastItemModifiedDate() {
        return lastItemModifiedDate;
    }

    public Date getLastItemDeletedDate() {
        return lastItemDeletedDate;
    }

    public String getDefaultViewUrl() {
        return defaultViewUrl;
    }

    public String getDefaultEditFormUrl() {
        return defaultEditFormUrl;
    }

    public String getDefaultNewFormUrl() {
        return defaultNewFormUrl;
    }

    public String getDefaultDisplayFormUrl() {
        return defaultDisplayFormUrl;
    }

    public String getDocumentTemplateUrl() {
        return documentTemplateUrl;
    }

    public String getServerRelativeUrl() {
        return serverRelativeUrl;
    }

    public String getSharepointObjectGuid() {
        return sharepointObjectGuid;
    }

    public List<String> getParentSiteObjectIdentities() {
        return parentSiteObjectIdentities;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    /**
     * Boxed flag. It is null when the builder never set it, so unboxing it into a boolean would
     * throw a NullPointerException.
     */
    public Boolean getHidden() {
        return hidden;
    }

    /**
     * Returns the isCatalog field. The getter is named getCatalog, not getIsCatalog.
     */
    public Boolean getCatalog() {
        return isCatalog;
    }

    /**
     * Boxed count, null when the builder left itemCount unset. It is not derived from any items
     * held in this object.
     */
    public Long getItemCount() {
        return itemCount;
    }

    public Boolean getNoCrawl() {
        return noCrawl;
    }

    /**
     * Adds list-specific public fields to the common fields of SharepointObject.Builder, such as
     * webApplicationUrl, guid and objectIdentity, which create() reads directly. Any field left
     * unset reaches the list as null. The builder has no field for the serialized object guid,
     * because the constructor takes it from guid.
     */
    public static class Builder extends SharepointObject.Builder {
        public Date created;
        public Date lastItemModifiedDate;
        public Date lastItemDeletedDate;
        public String defaultViewUrl;
        public String defaultEditFormUrl;
        public String defaultNewFormUrl;
        public String defaultDisplayFormUrl;
        public String documentTemplateUrl;
        public String serverRelativeUrl;
        public String siteCollectionObjectIdentity;
        public List<String> parentSiteObjectIdentities;
        public String siteUrl;
        public Boolean hidden;
        public Boolean isCatalog;
        public Long itemCount;
        public Boolean noCrawl;

        @Override
        public SharepointList create() {
            // Passes the inherited objectIdentity into the constructor's objectId parameter. The
            // argument order must match the constructor's parameter list exactly.
            return new SharepointList(
                    webApplicationUrl,
                    siteCollectionUrl,
                    id,
                    guid,
                    title,
                    description,
                    objectIdentity,
                    created,
                    lastItemModifiedDate,
                    lastItemDeletedDate,
                    defaultViewUrl,
                    defaultEditFormUrl,
                    defaultNewFormUrl,
                    defaultDisplayFormUrl,
                    documentTemplateUrl,
                    hasUniqueRoleAssignments,
                    inheritsRolesFrom,
                    serverRelativeUrl,
                    siteCollectionObjectIdentity,
                    parentSiteObjectIdentities,
                    siteUrl,
                    hidden,
                    isCatalog,
                    itemCount,
                    noCrawl);
        }
    }

    @Override
    public String toString() {
        // Also prints inherited fields that this class never sets, such as fetcherHostname. size
        // and hasFile always print as 0 and false for a list.
        return "SharepointList{" +
                "created=" + created +
                ", lastItemModifiedDate=" + lastItemModifiedDate +
                ", lastItemDeletedDate=" + lastItemDeletedDate +
                ", defaultViewUrl='" + defaultViewUrl + '\'' +
                ", defaultEditFormUrl='" + defaultEditFormUrl + '\'' +
                ", defaultNewFormUrl='" + defaultNewFormUrl + '\'' +
                ", defaultDisplayFormUrl='" + defaultDisplayFormUrl + '\'' +
                ", documentTemplateUrl='" + documentTemplateUrl + '\'' +
                ", serverRelativeUrl='" + serverRelativeUrl + '\'' +
                ", siteUrl='" + siteUrl + '\'' +
                ", hidden=" + hidden +
                ", isCatalog=" + isCatalog +
                ", noCrawl=" + noCrawl +
                ", itemCount=" + itemCount +
                ", sharepointObjectGuid='" + sharepointObjectGuid + '\'' +
                ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
                ", parentSiteObjectIdentities=" + parentSiteObjectIdentities +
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
