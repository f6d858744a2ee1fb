/*
 * Holds the metadata of one SharePoint list as an immutable SharepointObject subtype, except for
 * three Gson-keyed identity fields that can change later. Callers fill the public fields of the
 * nested Builder and call create(), which hands them to the private constructor in one fixed
 * order. The constructor forwards the shared identity fields to SharepointObject and keeps the
 * rest itself. It also seeds the serialized object GUID from the same guid, so that field matches
 * the superclass GUID until a setter replaces it.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.common.base.MoreObjects;
import com.google.gson.annotations.SerializedName;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointListBaseType;

import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Final fields are fixed at construction; only sharepointObjectGuid, siteCollectionObjectIdentity
 * and parentSiteObjectIdentities can be replaced afterwards.
 */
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
  private final SharepointListBaseType sharepointListBaseType;

  /**
   * Gson writes this under the given key instead of the field name; the other two annotated fields
   * below work the same way.
   */
  @SerializedName("_lw_sharepoint_oi_s")
  private String sharepointObjectGuid;

  @SerializedName("_lw_sharepoint_site_collection_oi_s")
  private String siteCollectionObjectIdentity;

  /**
   * The constructor stores the caller's list reference as is, so changes made to that list later
   * show up here and in the serialized output.
   */
  @SerializedName("_lw_sharepoint_site_oi_ss")
  private List<String> parentSiteObjectIdentities;

  /**
   * Private, so outside this class instances come only from Builder.create().
   */
  private SharepointList(String webApplicationUrl,
                         String siteCollectionUrl,
                         String id,
                         String guid,
                         String title,
                         String description,
                         String objectIdentity,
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
                         Boolean noCrawl,
                         SharepointListBaseType sharepointListBaseType) {
    // Passes 0L and false in the two slots where SharepointAttachment passes its length and
    // hasFile, so a list is given no size and no file.
    super(webApplicationUrl, siteCollectionUrl, id, guid, title, description,
        objectIdentity, 0L, false, hasUniqueRoleAssignments, inheritsRolesFrom);
    this.created = created;
    this.lastItemModifiedDate = lastItemModifiedDate;
    this.lastItemDeletedDate = lastItemDeletedDate;
    this.defaultViewUrl = defaultViewUrl;
    this.defaultEditFormUrl = defaultEditFormUrl;
    this.defaultNewFormUrl = defaultNewFormUrl;
    this.defaultDisplayFormUrl = defaultDisplayFormUrl;
    this.documentTemplateUrl = documentTemplateUrl;
    this.serverRelativeUrl = serverRelativeUrl;
    // Copies the guid the superclass also receives; the two agree until setSharepointObjectGuid
    // replaces this one.
    this.sharepointObjectGuid = guid;
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
    this.parentSiteObjectIdentities = parentSiteObjectIdentities;
    this.siteUrl = siteUrl;
    this.hidden = hidden;
    this.isCatalog = isCatalog;
    this.itemCount = itemCount;
    this.noCrawl = noCrawl;
    this.sharepointListBaseType = sharepointListBaseType;
  }

  /**
   * Returns this so the identity setters can be chained, for example straight after
   * Builder.create().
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

  public String getServerRelativeUrl() { return serverRelativeUrl; }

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
   * The Boolean and Long getters return the wrapper as stored, so null means the builder never set
   * that value.
   */
  public Boolean getHidden() {
    return hidden;
  }

  public Boolean getCatalog() {
    return isCatalog;
  }

  public Long getItemCount() {
    return itemCount;
  }

  public Boolean getNoCrawl() {
    return noCrawl;
  }

  public SharepointListBaseType getSharepointListBaseType() {
    return sharepointListBaseType;
  }

  /**
   * Callers assign the public fields directly and then call create(). Later changes to the
   * builder's scalar fields do not affect lists already created, but the
   * parentSiteObjectIdentities list is shared with them.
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
    public SharepointListBaseType sharepointListBaseType;

    @Override
    public SharepointList create() {
      // Arguments follow the constructor's parameter order, not the field order:
      // hasUniqueRoleAssignments and inheritsRolesFrom come after documentTemplateUrl, and
      // itemCount comes before noCrawl. Many neighbouring parameters share a type, so a swapped
      // pair would still compile.
      return new SharepointList(webApplicationUrl, siteCollectionUrl, id, guid, title, description,
          objectIdentity, created, lastItemModifiedDate, lastItemDeletedDate, defaultViewUrl,
          defaultEditFormUrl, defaultNewFormUrl, defaultDisplayFormUrl, documentTemplateUrl,
          hasUniqueRoleAssignments, inheritsRolesFrom, serverRelativeUrl, siteCollectionObjectIdentity,
          parentSiteObjectIdentities, siteUrl, hidden, isCatalog, itemCount, noCrawl, sharepointListBaseType);
    }
  }

  @Override
  public String toString() {
    // Prints only this class's own fields; inherited ones such as id, guid and title are left out.
    return MoreObjects.toStringHelper(this)
        .add("created", created)
        .add("lastItemModifiedDate", lastItemModifiedDate)
        .add("lastItemDeletedDate", lastItemDeletedDate)
        .add("defaultViewUrl", defaultViewUrl)
        .add("defaultEditFormUrl", defaultEditFormUrl)
        .add("defaultNewFormUrl", defaultNewFormUrl)
        .add("defaultDisplayFormUrl", defaultDisplayFormUrl)
        .add("documentTemplateUrl", documentTemplateUrl)
        .add("serverRelativeUrl", serverRelativeUrl)
        .add("siteUrl", siteUrl)
        .add("hidden", hidden)
        .add("isCatalog", isCatalog)
        .add("noCrawl", noCrawl)
        .add("itemCount", itemCount)
        .add("sharepointListBaseType", sharepointListBaseType)
        .add("sharepointObjectGuid", sharepointObjectGuid)
        .add("siteCollectionObjectIdentity", siteCollectionObjectIdentity)
        .add("parentSiteObjectIdentities", parentSiteObjectIdentities)
        .toString();
  }
}
