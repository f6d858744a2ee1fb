/*
 * Model of one SharePoint list entry, which may be a file, a folder or an item with attachments,
 * built through Builder.create. It keeps its own hasFile and size fields alongside the parent's
 * transient copies, and the constructor gives both copies the same values. The serialized identity
 * fields (object guid, site collection, parent sites, list guid and list identity) are mostly
 * filled in after construction through setters. getGuid is derived from listGuid and itemId
 * instead of the guid passed in. attachmentUrls starts empty and is filled by callers through its
 * getter. Extra columns sit in additionalFields until invalidateAdditionalFields hands over a copy
 * and clears the field.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.common.collect.Maps;
import com.google.gson.annotations.SerializedName;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class SharepointListItem extends SharepointObject {
    private final String displayName;
    private final Date created;
    private final Date modified;
    private final String fileLeafRef;
    private final String editorValue;
    private final String editorEmail;
    private final String authorValue;
    private final String authorEmail;
    private final String fileRef;
    /**
     * These shadow the parent's transient hasFile and size. They are not transient, so Gson's
     * transient exclusion does not apply to them, and the getters overridden below return these
     * fields.
     */
    private final Boolean hasFile;
    private final Long size;
    private final Long itemId;
    private final String fileDirRef;
    private final String viewUrl;
    private final boolean attachments;
    private final boolean folder;
    private final String fileType;
    private final String contentTypeName;
    /**
     * Not a constructor parameter: each instance starts with its own empty list, and callers add
     * URLs through the live list that getAttachmentUrls returns.
     */
    private final List<String> attachmentUrls = new ArrayList<>();
    private final String siteUrl;
    /**
     * Left non-final so invalidateAdditionalFields can set it to null.
     */
    private Map<String, Object> additionalFields;
    /**
     * Not assigned in the constructor, so it is null until setSharepointObjectGuid runs.
     */
    @SerializedName("_lw_sharepoint_oi_s")
    private String sharepointObjectGuid;
    @SerializedName("_lw_sharepoint_site_collection_oi_s")
    private String siteCollectionObjectIdentity;
    @SerializedName("_lw_sharepoint_site_oi_ss")
    private List<String> parentSiteObjectIdentities;
    /**
     * Together with itemId this drives getGuid, so calling setListGuid changes the guid this item
     * reports.
     */
    @SerializedName("_lw_sharepoint_list_guid_s")
    private String listGuid;
    @SerializedName("_lw_sharepoint_list_oi_s")
    private String listObjectIdentity;
    private String parentUrl;

    protected SharepointListItem(String webApplicationUrl,
                                 String siteCollectionUrl,
                                 String id,
                                 String guid,
                                 String title,
                                 String description,
                                 String objectIdentity,
                                 Long itemId,
                                 Boolean hasUniqueRoleAssignments,
                                 Optional<String> inheritsRolesFrom,
                                 String displayName,
                                 Date created,
                                 Date modified,
                                 String fileLeafRef,
                                 String editorValue,
                                 String editorEmail,
                                 String authorValue,
                                 String authorEmail,
                                 String fileRef,
                                 String fileDirRef,
                                 Boolean hasFile,
                                 Long size,
                                 String parentUrl,
                                 final String siteCollectionGuid,
                                 String siteCollectionObjectIdentity,
                                 List<String> parentSiteObjectIdentities,
                                 String listGuid,
                                 String listObjectIdentity,
                                 boolean attachments,
                                 boolean folder,
                                 String viewUrl,
                                 String fileType,
                                 String contentTypeName,
                                 final String siteUrl,
                                 Map<String, Object> additionalFields) {
        // The same hasFile and size values go to the parent and to this class's shadowing fields,
        // so both copies agree after construction.
        super(webApplicationUrl, siteCollectionUrl, id, guid, title, description, objectIdentity, size, hasFile, hasUniqueRoleAssignments, inheritsRolesFrom);
        this.itemId = itemId;
        this.displayName = displayName;
        this.created = created;
        this.modified = modified;
        this.fileLeafRef = fileLeafRef;
        this.editorValue = editorValue;
        this.editorEmail = editorEmail;
        this.authorValue = authorValue;
        this.authorEmail = authorEmail;
        this.fileRef = fileRef;
        this.fileDirRef = fileDirRef;
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
        this.parentSiteObjectIdentities = parentSiteObjectIdentities;
        this.listGuid = listGuid;
        this.listObjectIdentity = listObjectIdentity;
        this.hasFile = hasFile;
        this.size = size;
        this.parentUrl = parentUrl;
        this.attachments = attachments;
        this.viewUrl = viewUrl;
        this.folder = folder;
        this.fileType = fileType;
        this.contentTypeName = contentTypeName;
        this.siteUrl = siteUrl;
        this.additionalFields = additionalFields;
    }

    public boolean isAttachments() {
        return attachments;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Date getCreated() {
        return created;
    }

    public Date getModified() {
        return modified;
    }

    public String getFileLeafRef() {
        return fileLeafRef;
    }

    public String getEditorValue() {
        return editorValue;
    }

    public String getEditorEmail() {
        return editorEmail;
    }

    public String getAuthorValue() {
        return authorValue;
    }

    public String getAuthorEmail() {
        return authorEmail;
    }

    public String getFileRef() {
        return fileRef;
    }

    public String getFileDirRef() {
        return fileDirRef;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getParentUrl() {
        return parentUrl;
    }

    public String getSharepointObjectGuid() {
        return sharepointObjectGuid;
    }

    public String getSiteCollectionObjectIdentity() {
        return siteCollectionObjectIdentity;
    }

    public List<String> getParentSiteObjectIdentities() {
        return parentSiteObjectIdentities;
    }

    public String getListGuid() {
        return listGuid;
    }

    /**
     * Ignores the guid given at construction and formats a fresh value on every call from listGuid
     * and itemId, so it follows the latest setListGuid.
     */
    @Override
    public String getGuid() {
        return SharepointUtil.formatListItemObjectGUID(listGuid, itemId);
    }

    /**
     * Returns the same flag as isAttachments.
     */
    public boolean hasAttachments() {
        return attachments;
    }

    public boolean isFolder() {
        return folder;
    }

    public String getListObjectIdentity() {
        return listObjectIdentity;
    }

    public SharepointListItem setListObjectIdentity(String listObjectIdentity) {
        this.listObjectIdentity = listObjectIdentity;
        return this;
    }

    /**
     * Reads this class's shadowing field; the constructor set it to the same value the parent
     * holds.
     */
    @Override
    public Boolean getHasFile() {
        return hasFile;
    }

    @Override
    public Long getSize() {
        return size;
    }

    @Override
    public String getWebApplicationUrl() {
        return webApplicationUrl;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public String getFileType() {
        return fileType;
    }

    public String getContentTypeName() {
        return contentTypeName;
    }

    public void setParentUrl(String parentUrl) {
        this.parentUrl = parentUrl;
    }

    public void setSharepointObjectGuid(String sharepointObjectGuid) {
        this.sharepointObjectGuid = sharepointObjectGuid;
    }

    public SharepointListItem setSiteCollectionObjectIdentity(String siteCollectionObjectIdentity) {
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
        return this;
    }

    public SharepointListItem setParentSiteObjectIdentities(List<String> parentSiteObjectIdentities) {
        this.parentSiteObjectIdentities = parentSiteObjectIdentities;
        return this;
    }

    public void setListGuid(String listGuid) {
        this.listGuid = listGuid;
    }

    /**
     * Returns the internal list itself, so additions made by the caller are kept on this item.
     */
    public List<String> getAttachmentUrls() {
        return attachmentUrls;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public Map<String, Object> getAdditionalFields() {
        return additionalFields;
    }

    /**
     * Hands the extra fields to the caller once. For example, with {a=1} it returns a new map
     * {a=1} and leaves the field null; a later call then returns an empty map, and
     * getAdditionalFields returns null.
     */
    public Map<String, Object> invalidateAdditionalFields() {
        // A null field gives a new empty HashMap. Otherwise the HashMap copy constructor makes a
        // shallow copy, so the map is new but the values are shared.
        Map<String, Object> copy = Optional.ofNullable(additionalFields)
                                           .map(HashMap<String, Object>::new)
                                           .orElse(Maps.newHashMapWithExpectedSize(0));
        // Cleared only after the copy is built, so the returned map keeps every entry that was
        // present.
        additionalFields = null;
        return copy;
    }

    public static class Builder extends SharepointObject.Builder {
        public Long itemId;
        public String displayName;
        public Date created;
        public Date modified;
        public String fileLeafRef;
        public String fileRef;
        public String fileDirRef;
        public String editorValue;
        public String editorEmail;
        public String authorValue;
        public String authorEmail;
        public Boolean hasFile;
        public Long size;
        public String siteUrl;
        public String parentUrl;
        public String siteCollectionGuid;
        public String siteCollectionObjectIdentity;
        public List<String> parentSiteObjectIdentities;
        public String listGuid;
        public String listObjectIdentity;
        public String viewUrl;
        public boolean attachments;
        /**
         * Passed by create into the folder field that isFolder reads.
         */
        public boolean isFolder;
        public String fileType;
        public String contentTypeName;
        /**
         * Defaults to an immutable empty map, so getAdditionalFields returns that map when the
         * field is never set; invalidateAdditionalFields still returns a mutable HashMap.
         */
        public Map<String, Object> additionalFields = Collections.emptyMap();

        /**
         * Arguments are positional and many neighbours share the type String, so the order must
         * match the constructor's parameter list exactly; swapping two of them compiles and
         * silently mixes values.
         */
        @Override
        public SharepointListItem create() {
            return new SharepointListItem(webApplicationUrl, siteCollectionUrl, id, guid, title, description, objectIdentity, itemId, hasUniqueRoleAssignments,
                inheritsRolesFrom, displayName, created, modified, fileLeafRef, editorValue, editorEmail, authorValue, authorEmail, fileRef, fileDirRef, hasFile,
                size, parentUrl, siteCollectionGuid, siteCollectionObjectIdentity, parentSiteObjectIdentities, listGuid, listObjectIdentity, attachments, isFolder,
                viewUrl, fileType, contentTypeName, siteUrl, additionalFields);
        }
    }

    /**
     * Lists only this class's fields, so parent values such as id, title and webApplicationUrl do
     * not appear.
     */
    @Override
    public String toString() {
        return "SharepointListItem{" +
            "displayName='" + displayName + '\'' +
            ", created=" + created +
            ", modified=" + modified +
            ", fileLeafRef='" + fileLeafRef + '\'' +
            ", editorValue='" + editorValue + '\'' +
            ", editorEmail='" + editorEmail + '\'' +
            ", authorValue='" + authorValue + '\'' +
            ", authorEmail='" + authorEmail + '\'' +
            ", fileRef='" + fileRef + '\'' +
            ", hasFile=" + hasFile +
            ", size=" + size +
            ", itemId=" + itemId +
            ", fileDirRef='" + fileDirRef + '\'' +
            ", viewUrl='" + viewUrl + '\'' +
            ", attachments=" + attachments +
            ", folder=" + folder +
            ", fileType='" + fileType + '\'' +
            ", contentTypeName='" + contentTypeName + '\'' +
            ", attachmentUrls=" + attachmentUrls +
            ", additionalFields=" + additionalFields +
            ", siteUrl='" + siteUrl + '\'' +
            ", sharepointObjectGuid='" + sharepointObjectGuid + '\'' +
            ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
            ", parentSiteObjectIdentities=" + parentSiteObjectIdentities +
            ", listGuid='" + listGuid + '\'' +
            ", parentUrl='" + parentUrl + '\'' +
            '}';
    }
}
