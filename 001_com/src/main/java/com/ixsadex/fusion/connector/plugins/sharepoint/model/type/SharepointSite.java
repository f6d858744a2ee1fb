/*
 * Holds one site, built through the nested Builder, whose public fields go positionally into the
 * private constructor and from there partly to SharepointObject. Gson annotations rename three
 * identity fields in serialized output, and the transient sub-site list exists only in memory.
 * Three identity fields stay mutable after creation, so callers can fill in the owning collection
 * and the parent chain once they are known. The GUID field starts as the builder's guid.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Optional;

public class SharepointSite extends SharepointObject {

  // layouts for json parsing
  private final Date created;
  private final Date lastItemModifiedDate;
  private final String webTemplate;
  private final String serverRelativeUrl;
  private final String welcomePage;
  private final Boolean isWOPIEnabled;
  private final Boolean noIndex;

  /**
   * Transient, so Gson skips it both when serializing and when parsing; the sub-site tree exists
   * only on the in-memory object.
   */
  private final transient List<SharepointSite> subSites;

  /**
   * Starts as the guid passed to the constructor and can be replaced through
   * setSharepointObjectGuid; it is written under this key rather than under the field name.
   */
  @SerializedName("_lw_sharepoint_oi_s")
  private String sharepointObjectGuid;
  
  @SerializedName("_lw_sharepoint_site_collection_oi_s")
  private String siteCollectionObjectIdentity;

  /**
   * Not final, so setParentSiteObjectIdentities can replace it after create(); the given list
   * reference is stored as is.
   */
  @SerializedName("_lw_sharepoint_site_oi_ss")
  private List<String> parentSiteObjectIdentities;




  private SharepointSite(
      String webApplicationUrl, String siteCollectionUrl, String id, String guid,
      String title,
      String description, String objectIdentity, String serverRelativeUrl, String welcomePage,
      Boolean isWOPIEnabled, Date created,
      Date lastItemModifiedDate, String webTemplate,
      Boolean hasUniqueRoleAssignments, Optional<String> inheritsRolesFrom,
      Boolean noIndex, String siteCollectionObjectIdentity, List<String> parentSiteObjectIdentities, List<SharepointSite> subSites) {

    // Passes 0L and false for the two positions between objectIdentity and
    // hasUniqueRoleAssignments, so every site gets these fixed values whatever the builder holds.
    super(webApplicationUrl, siteCollectionUrl, id, guid, title, description, objectIdentity, 0L, false,
        hasUniqueRoleAssignments, inheritsRolesFrom);
    this.serverRelativeUrl = serverRelativeUrl;
    this.welcomePage = welcomePage;
    this.isWOPIEnabled = isWOPIEnabled;
    this.created = created;
    this.lastItemModifiedDate = lastItemModifiedDate;
    this.webTemplate = webTemplate;
    this.subSites = subSites;
    this.sharepointObjectGuid = guid;
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
    this.parentSiteObjectIdentities = parentSiteObjectIdentities;
    this.noIndex = noIndex;
  }

  public String getServerRelativeUrl() {return serverRelativeUrl;}

  public Date getCreated() {return created;}

  public Date getLastItemModifiedDate() {return lastItemModifiedDate;}

  public String getWebTemplate() {return webTemplate;}

  public List<SharepointSite> getSubSites() {return subSites;}

  public String getSharepointObjectGuid() {return sharepointObjectGuid;}

  public void setSharepointObjectGuid(String sharepointObjectGuid) {this.sharepointObjectGuid = sharepointObjectGuid;}
  
  public List<String> getParentSiteObjectIdentities() {return parentSiteObjectIdentities;}
  
  /**
   * Returns this so the call can be chained with setSiteCollectionObjectIdentity on a freshly
   * created site.
   */
  public SharepointSite setParentSiteObjectIdentities(List<String> parentSiteObjectIdentities) {
    this.parentSiteObjectIdentities = parentSiteObjectIdentities;
    return this;
  }

  public SharepointSite setSiteCollectionObjectIdentity(String siteCollectionObjectIdentity) {
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
    return this;
  }


  public String getWelcomePage() {return welcomePage;}

  public Boolean getWOPIEnabled() {return isWOPIEnabled;}

  public Boolean getNoIndex() {return noIndex;}

  public String getSiteCollectionObjectIdentity() {return siteCollectionObjectIdentity;}

  public static class Builder extends SharepointObject.Builder {

    public String serverRelativeUrl;
    public String welcomePage;
    public Boolean isWOPIEnabled;
    public Date created;
    public Date lastItemModifiedDate;
    public String webTemplate;
    public String siteCollectionObjectIdentity;
    public Boolean noIndex;
    public List<String> parentSiteObjectIdentities;

    public List<SharepointSite> subSites;

    /**
     * Any builder field left unset arrives as null, because every extra field here is a reference
     * type, including the Boolean flags.
     */
    @Override
    public SharepointSite create() {
      return new SharepointSite(webApplicationUrl, siteCollectionUrl, id, guid, title, description, objectIdentity,
          serverRelativeUrl,
          welcomePage, isWOPIEnabled, created, lastItemModifiedDate, webTemplate, hasUniqueRoleAssignments,
          inheritsRolesFrom, noIndex, siteCollectionObjectIdentity, parentSiteObjectIdentities, subSites);
    }
  }

  @Override
  public String toString() {
    // Prints subSites through each child's own toString, so a deep tree yields a long nested
    // string; inherited fields such as the title and URLs are left out.
    return "SharepointSite{" +
        "created=" + created +
        ", lastItemModifiedDate=" + lastItemModifiedDate +
        ", webTemplate='" + webTemplate + '\'' +
        ", serverRelativeUrl='" + serverRelativeUrl + '\'' +
        ", welcomePage='" + welcomePage + '\'' +
        ", isWOPIEnabled=" + isWOPIEnabled +
        ", noIndex=" + noIndex +
        ", subSites=" + subSites +
        ", sharepointObjectGuid='" + sharepointObjectGuid + '\'' +
        ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
        ", parentSiteObjectIdentities=" + parentSiteObjectIdentities +
        '}';
  }
}
