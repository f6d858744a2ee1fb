/*
 * Holds one SharePoint list item, which can be a file, a folder or a plain item, together with its
 * author and editor data, paths, content type and extra column values. The Builder's create()
 * passes its public fields to the protected constructor. That constructor forwards size and
 * hasFile to the base and also keeps its own copies, which the overridden getters return. getGuid
 * is computed from the list guid and item id, not taken from the stored guid. Attachment URLs
 * collect in a mutable list that callers fill through its getter. Extra fields can be taken out
 * once through invalidateAdditionalFields, which returns a copy and drops the stored map.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.common.collect.Maps;
import com.google.gson.annotations.SerializedName;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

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
    private final String fileLeafRef; // file name
    private final String editorValue;
    private final String editorEmail;
    private final String authorValue;
    private final String authorEmail;
    private final String fileRef;
    /**
     * hasFile and size are declared again here and hide the inherited fields of the same names
     * inside this class. The constructor gives both copies the same values.
     */
    private final Boolean hasFile;
    private final Long size;
    private final Long itemId;
    private final String fileDirRef; // parent directory
    private final String viewUrl;
    /**
     * attachments and folder are primitives, so a builder that never sets them yields false.
     */
    private final boolean attachments;
    private final boolean folder;
    private final String fileType;
    private final String contentTypeName;
    /**
     * Starts empty and is never replaced. Entries are added only through the list reference
     * returned by getAttachmentUrls.
     */
    private final List<String> attachmentUrls = new ArrayList<>();
    private final String siteUrl;
    /**
     * Not final, so invalidateAdditionalFields can set it to null after handing out a copy.
     */
    private Map<String, Object> additionalFields;
    /**
     * Unlike the other model types, the constructor does not set this from guid. It stays null
     * until setSharepointObjectGuid is called.
     */
    @SerializedName("_lw_sharepoint_oi_s")
    private String sharepointObjectGuid;
    @SerializedName("_lw_sharepoint_site_collection_oi_s")
    private String siteCollectionObjectIdentity;
    @SerializedName("_lw_sharepoint_site_oi_ss")
    private List<String> parentSiteObjectIdentities;
    @SerializedName("_lw_sharepoint_list_guid_s")
    private String listGuid;
    private String parentUrl;

    /**
     * Protected, so subclasses may call it as well as the Builder. folder comes before viewUrl in
     * this parameter list, and the call in create() follows that order.
     */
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
                                 String siteCollectionGuid,
                                 String siteCollectionObjectIdentity,
                                 List<String> parentSiteObjectIdentities,
                                 String listGuid,
                                 boolean attachments,
                                 boolean folder,
                                 String viewUrl,
                                 String fileType,
                                 String contentTypeName,
                                 String siteUrl,
                                 Map<String, Object> additionalFields) {
        // size and hasFile go to the base unchanged, so a null from the builder stays null in both
        // copies.
        super(webApplicationUrl,
                siteCollectionUrl,
                id,
                guid,
                title,
                description,
                objectIdentity,
                size,
                hasFile,
                hasUniqueRoleAssignments,
                inheritsRolesFrom);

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
        // The constructor stores the list of parent site identities by reference, without copying
        // it.
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
        this.parentSiteObjectIdentities = parentSiteObjectIdentities;
        this.listGuid = listGuid;
        this.hasFile = hasFile;
        this.size = size;
        this.parentUrl = parentUrl;
        this.attachments = attachments;
        this.viewUrl = viewUrl;
        this.folder = folder;
        this.fileType = fileType;
        this.contentTypeName = contentTypeName;
        this.siteUrl = siteUrl;
        // Stores the builder's map as is. With the builder's default this is an immutable empty
        // map.
        this.additionalFields = additionalFields;

    }

    /**
     * Returns the same flag as hasAttachments. The two getters are interchangeable.
     */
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
     * Computes the guid each time from listGuid and itemId through SharepointUtil and ignores the
     * guid given to the constructor. A later setListGuid call therefore changes what this returns.
     */
    @Override
    public String getGuid() {
        return SharepointUtil.formatListItemObjectGUID(listGuid, itemId);
    }

    public boolean hasAttachments() {
        return attachments;
    }

    public boolean isFolder() {
        return folder;
    }

    /**
     * Returns this class's copy of hasFile, which may be null if the builder left it unset.
     */
    @Override
    public Boolean getHasFile() {
        return hasFile;
    }

    /**
     * Returns this class's copy of size, which hides the base field of the same name.
     */
    @Override
    public Long getSize() {
        return size;
    }

    /**
     * Returns the inherited webApplicationUrl field unchanged.
     */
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
     * Returns the live list, not a copy, so whatever a caller adds here is stored in this item and
     * printed by toString.
     */
    public List<String> getAttachmentUrls() {
        return attachmentUrls;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    /**
     * Returns the stored map as is. It may be immutable if it came from the builder default, and
     * it is null after invalidateAdditionalFields has run.
     */
    public Map<String, Object> getAdditionalFields() {
        return additionalFields;
    }

    /**
     * Takes the extra fields out once. A stored map is copied shallowly into a new HashMap, and a
     * null field yields an empty HashMap. The field is then set to null. For example, with {"a":1}
     * the first call returns a mutable {"a":1}, and any later call returns {} while
     * getAdditionalFields returns null.
     */
    public Map<String, Object> invalidateAdditionalFields() {
        final Map<String, Object> copy = Optional.ofNullable(additionalFields)
                .map(HashMap::new)
                .orElse(Maps.newHashMapWithExpectedSize(0));
        additionalFields = null;
        return copy;
    }

    /**
     * Extends SharepointObject.Builder with the list item fields. Unset boxed fields stay null and
     * the boolean flags stay false.
     */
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
        /**
         * This value is passed to the constructor but is not stored on the built item.
         */
        public String siteCollectionGuid;
        public String siteCollectionObjectIdentity;
        public List<String> parentSiteObjectIdentities;
        public String listGuid;
        public String viewUrl;
        public boolean attachments;
        public boolean isFolder;
        public String fileType;
        public String contentTypeName;
        /**
         * Defaults to an immutable empty map, so an item built without extra fields never holds a
         * null map at first.
         */
        public Map<String, Object> additionalFields = Collections.emptyMap();

        @Override
        public SharepointListItem create() {
            // isFolder fills the constructor's folder parameter and viewUrl comes next. The
            // argument order must stay aligned with the constructor's signature.
            return new SharepointListItem(
                    webApplicationUrl,
                    siteCollectionUrl,
                    id,
                    guid,
                    title,
                    description,
                    objectIdentity,
                    itemId,
                    hasUniqueRoleAssignments,
                    inheritsRolesFrom,
                    displayName,
                    created,
                    modified,
                    fileLeafRef,
                    editorValue,
                    editorEmail,
                    authorValue,
                    authorEmail,
                    fileRef,
                    fileDirRef,
                    hasFile,
                    size,
                    parentUrl,
                    siteCollectionGuid,
                    siteCollectionObjectIdentity,
                    parentSiteObjectIdentities,
                    listGuid,
                    attachments,
                    isFolder, viewUrl,
                    fileType,
                    contentTypeName,
                    siteUrl,
                    additionalFields);
        }
    }

    @Override
    public String toString() {
        // Prints additionalFields as null once invalidateAdditionalFields has run. It also prints
        // the attachment URLs that callers have added so far.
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
