/*
 * Models a file attached to a SharePoint list item as a SharepointObject subtype. The Builder's
 * public fields go through create() into the constructor, which always marks the object as having
 * a file. The constructor passes length to the superclass as the size and stores it here as well.
 * The GUID, site-collection identity, parent-site identities, list GUID and list-item GUID are
 * written by Gson under fixed keys and can be replaced after construction through setters.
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

  @SerializedName("_lw_sharepoint_list_guid_s")
  private String listGuid;

  @SerializedName("_lw_sharepoint_listitem_guid_ss")
  private String listItemGuid;

  /**
   * Protected, so subclasses can build attachments with their own hasFile value; the Builder
   * always passes true.
   */
  protected SharepointAttachment(String webApplicationUrl, String siteCollectionUrl,
      String id, String guid, String title,
      String description, String objectIdentity,
      Boolean hasFile, Long length, Date lastModified, String siteCollectionObjectIdentity,
      List<String> parentSiteObjectIdentities,
      String listGuid, String listItemGuid, Optional<String> inheritsRolesFrom) {
    // length doubles as the superclass size. False fills the hasUniqueRoleAssignments position
    // whatever the builder holds, so only inheritsRolesFrom describes role inheritance here.
    super(webApplicationUrl, siteCollectionUrl, id, guid, title, description, objectIdentity, length,
        hasFile, false, inheritsRolesFrom);
    this.length = length;
    this.lastModified = lastModified;
    // Seeds the serialized GUID from the same guid given to the superclass, so both match until
    // setSharepointObjectGuid changes this one.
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
   * Unlike the setters further down, this one and setListGuid return void, so they cannot be
   * chained.
   */
  public void setSharepointObjectGuid(String sharepointObjectGuid) {
    this.sharepointObjectGuid = sharepointObjectGuid;
  }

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

  public SharepointAttachment setListItemGuid(String listItemGuid) {
    this.listItemGuid = listItemGuid;
    return this;
  }

  public List<String> getParentSiteObjectIdentities() {
    return parentSiteObjectIdentities;
  }

  public SharepointAttachment setParentSiteObjectIdentities(List<String> parentSiteObjectIdentities) {
    this.parentSiteObjectIdentities = parentSiteObjectIdentities;
    return this;
  }

  /**
   * create() does not read the inherited hasUniqueRoleAssignments field, so setting it on this
   * builder has no effect.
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
      // Hard-codes hasFile as true for every attachment built through this builder.
      return new SharepointAttachment(webApplicationUrl, siteCollectionUrl, id, guid, title, description,
          objectIdentity, true, length, lastModified, siteCollectionObjectIdentity, parentSiteObjectIdentities,
          listGuid, listItemGuid, inheritsRolesFrom);
    }
  }

  @Override
  public String toString() {
    // Unlike SharepointList.toString, this one also prints the inherited SharepointObject fields,
    // reading them directly.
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
