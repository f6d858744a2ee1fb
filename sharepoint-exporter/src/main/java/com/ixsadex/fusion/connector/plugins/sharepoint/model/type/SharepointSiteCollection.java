/*
 * Holds one site collection as an immutable value built through its nested Builder: callers set
 * the Builder's public fields, then call create(), which hands them to the private constructor in
 * the order it expects. Part of the state goes to the superclass constructor and the rest lives in
 * final fields here. Gson serializes the non-transient fields, with the guid copied out under its
 * own JSON key. The change token, sub-sites and role definitions stay in memory for the code that
 * walks the collection.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Lightweight read-only class for a site collection data model.
 */
public class SharepointSiteCollection extends SharepointObject {

  private final Date lastItemModifiedDate;

  /**
   * Same value as the guid handed to the superclass, repeated here so that it is written under the
   * _lw_sharepoint_oi_s JSON key.
   */
  @SerializedName("_lw_sharepoint_oi_s")
  private final String sharepointObjectGuid;

  private final String serverRelativeUrl;

  private final Boolean noIndex;

  // Transient values, excluded from serialization
  private final transient String changeToken;
  /**
   * Both lists are stored as given, not copied, so later changes made by the caller to those lists
   * show through the getters.
   */
  private final transient List<SharepointSite> subSites;
  private final transient List<SharepointRoleDefinition> roleDefinitions;

  private SharepointSiteCollection(
    String webApplicationUrl,
    String id,
    String serverRelativeUrl,
    String guid,
    String title,
    String description,
    Boolean noIndex,
    Date lastItemModifiedDate,
    String objectIdentity,
    String changeToken,
    List<SharepointSite> subSites,
    List<SharepointRoleDefinition> roleDefinitions
  ) {
    // The id fills both the second and the third superclass positions. The last four arguments are
    // the fixed 0L, false, true and an empty Optional, so setting the matching superclass fields
    // on the Builder has no effect on a site collection.
    super(webApplicationUrl, id, id, guid, title, description, objectIdentity, 0L, false, true, Optional.empty());
    this.lastItemModifiedDate = lastItemModifiedDate;
    this.changeToken = changeToken;
    this.subSites = subSites;
    this.sharepointObjectGuid = guid;
    this.roleDefinitions = roleDefinitions;
    this.serverRelativeUrl = serverRelativeUrl;
    this.noIndex = noIndex;
  }


  public List<SharepointSite> getSubSites() {
    return subSites;
  }

  public String getChangeToken() {
    return changeToken;
  }

  public Date getLastItemModifiedDate() {
    return lastItemModifiedDate;
  }

  public String getSharepointObjectGuid() {
    return sharepointObjectGuid;
  }

  public List<SharepointRoleDefinition> getRoleDefinitions() {
    return roleDefinitions;
  }

  public String getServerRelativeUrl() { return serverRelativeUrl; }

  public Boolean getNoIndex() { return noIndex; }

  public static class Builder extends SharepointObject.Builder {
    public Date lastItemModifiedDate;
    public String serverRelativeUrl;
    /**
     * Declared on this Builder and read by create() as the object identity passed to the
     * constructor.
     */
    public String objectIdentity;
    public Boolean noIndex;

    public String changeToken;
    public List<SharepointSite> subSites;
    public List<SharepointRoleDefinition> roleDefinitions;

    /**
     * Unset fields reach the object as null, because nothing here checks them or fills in
     * defaults; the argument order must match the private constructor exactly.
     */
    @Override
    public SharepointSiteCollection create() {
      return new SharepointSiteCollection(
        webApplicationUrl,
        id, serverRelativeUrl,
        guid,
        title,
        description,
        noIndex,
        lastItemModifiedDate,
        objectIdentity,
        changeToken,
        subSites,
        roleDefinitions);
    }
  }

  @Override
  public String toString() {
    return "SharepointSiteCollection{" +
      "lastItemModifiedDate=" + lastItemModifiedDate +
      ", sharepointObjectGuid='" + sharepointObjectGuid + '\'' +
      ", serverRelativeUrl='" + serverRelativeUrl + '\'' +
      ", noIndex=" + noIndex +
      ", changeToken='" + changeToken + '\'' +
      ", subSites=" + subSites +
      ", roleDefinitions=" + roleDefinitions +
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
