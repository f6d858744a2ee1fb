/*
 * Models a taxonomy term group by name, with its GUID and site-collection identity exposed to Gson
 * under the same keys the other taxonomy types use.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.gson.annotations.SerializedName;

import java.util.Optional;

public class SharepointTaxonomyTermGroup extends SharepointObject {

  private final String name;

  @SerializedName("_lw_sharepoint_oi_s")
  private final String sharepointObjectGuid;

  @SerializedName("_lw_sharepoint_site_collection_oi_s")
  private final String siteCollectionObjectIdentity;

  private SharepointTaxonomyTermGroup(
      String webApplicationUrl, String siteCollectionUrl, String guid, String name, String objectIdentity,
      Optional<String> inheritsRolesFrom, String siteCollectionObjectIdentity) {
    // Uses the same fixed mapping as SharepointTaxonomyTerm: objectIdentity fills the inherited id
    // position, title and description are empty strings, and unique role assignments are always
    // false.
    super(webApplicationUrl, siteCollectionUrl, objectIdentity, guid, "", "", objectIdentity, 0L, false, false,
        inheritsRolesFrom);
    this.name = name;
    this.sharepointObjectGuid = guid;
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
  }

  /**
   * Only name and the site-collection identity have getters; the GUID reaches callers only through
   * serialization and toString.
   */
  public String getName() {return name;}

  public String getSiteCollectionObjectIdentity() {return siteCollectionObjectIdentity;}

  public static class Builder extends SharepointObject.Builder {
    public String name;
    public String siteCollectionObjectIdentity;

    @Override
    public SharepointTaxonomyTermGroup create() {
      return new SharepointTaxonomyTermGroup(webApplicationUrl, siteCollectionUrl, guid, name, objectIdentity, inheritsRolesFrom,
          siteCollectionObjectIdentity);
    }
  }

  /**
   * Lists three URL and identity fields from the parent besides its own, but not id or guid.
   */
  @Override
  public String toString() {
    return "SharepointTaxonomyTermGroup{" +
        "name='" + name + '\'' +
        ", sharepointObjectGuid='" + sharepointObjectGuid + '\'' +
        ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
        ", webApplicationUrl='" + webApplicationUrl + '\'' +
        ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
        ", objectIdentity='" + objectIdentity + '\'' +
        '}';
  }
}
