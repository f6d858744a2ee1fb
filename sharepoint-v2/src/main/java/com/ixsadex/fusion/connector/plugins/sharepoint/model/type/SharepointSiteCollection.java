/*
 * Represents a site collection at the top of a site tree, holding its sub-sites, role definitions
 * and a change token alongside the fields shared through SharepointObject. The nested Builder
 * feeds the private constructor, which fixes several inherited values so that a collection always
 * reports unique role assignments and no inherited roles. The change token, sub-sites and role
 * definitions are transient and so stay out of Gson output. The GUID is written under the same key
 * that the site and taxonomy types use.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Optional;

public class SharepointSiteCollection extends SharepointObject {

  private final Date lastItemModifiedDate;

  @SerializedName("_lw_sharepoint_oi_s")
  private final String sharepointObjectGuid;
  private final String serverRelativeUrl;
  private final Boolean noIndex;

  private final transient String changeToken;
  private final transient List<SharepointSite> subSites;
  private final transient List<SharepointRoleDefinition> roleDefinitions;

  private SharepointSiteCollection(String webApplicationUrl,
      String id, String serverRelativeUrl, String guid, String title,
      String description, Boolean noIndex, Date lastItemModifiedDate, String objectIdentity, String changeToken,
      List<SharepointSite> subSites, List<SharepointRoleDefinition> roleDefinitions) {

    // The id fills both the second and third positions, where SharepointSite passes its collection
    // URL and its id, so a collection's id also serves as its collection URL. The values true and
    // Optional.empty() fill the unique-roles and inherits-from positions.
    super(webApplicationUrl, id, id, guid, title, description, objectIdentity, 0L, false, true, Optional.empty());
    this.lastItemModifiedDate = lastItemModifiedDate;
    this.changeToken = changeToken;
    this.subSites = subSites;
    this.sharepointObjectGuid = guid;
    this.roleDefinitions = roleDefinitions;
    this.serverRelativeUrl = serverRelativeUrl;
    this.noIndex = noIndex;
  }

  public List<SharepointSite> getSubSites() {return subSites;}

  public String getChangeToken() {return changeToken;}

  public Date getLastItemModifiedDate() {return lastItemModifiedDate;}

  public String getSharepointObjectGuid() {return sharepointObjectGuid;}

  public List<SharepointRoleDefinition> getRoleDefinitions() {return roleDefinitions;}

  public String getServerRelativeUrl() {return serverRelativeUrl;}

  public Boolean getNoIndex() {return noIndex;}

  public static class Builder extends SharepointObject.Builder {
    public Date lastItemModifiedDate;
    public String serverRelativeUrl;
    /**
     * Hides the objectIdentity inherited from SharepointObject.Builder; create() reads this field,
     * so a value assigned through a reference typed as the parent builder is not the one used.
     */
    public String objectIdentity;
    public Boolean noIndex;
    public String changeToken;
    public List<SharepointSite> subSites;
    public List<SharepointRoleDefinition> roleDefinitions;

    @Override
    public SharepointSiteCollection create() {
      return new SharepointSiteCollection(webApplicationUrl, id, serverRelativeUrl, guid, title, description,
          noIndex,
          lastItemModifiedDate, objectIdentity, changeToken, subSites, roleDefinitions);
    }
  }

  /**
   * Unlike the printer in SharepointSite, this one also lists the inherited fields, such as size,
   * hasFile and the URLs.
   */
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
