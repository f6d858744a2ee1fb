/*
 * Models a taxonomy term group, built through Builder.create() and read-only afterwards. It takes
 * the same superclass arguments as a term and holds just a name, plus the guid and site-collection
 * identity that Gson emits under the shared _lw_ keys.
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
    String webApplicationUrl,
    String siteCollectionUrl,
    String guid,
    String name,
    String objectIdentity,
    Optional<String> inheritsRolesFrom,
    String siteCollectionObjectIdentity
  ) {
    // The object identity is passed twice and the title and description positions get empty
    // strings, so those inherited values are fixed here rather than taken from the Builder.
    super(webApplicationUrl, siteCollectionUrl, objectIdentity, guid, "", "", objectIdentity, 0L, false, false, inheritsRolesFrom);
    this.name = name;
    // Duplicates guid so that it is output under _lw_sharepoint_oi_s.
    this.sharepointObjectGuid = guid;
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
  }

  public String getName() {
    return name;
  }

  public String getSiteCollectionObjectIdentity() {
    return siteCollectionObjectIdentity;
  }

  public static class Builder extends SharepointObject.Builder {
    public String name;
    public String siteCollectionObjectIdentity;

    /**
     * Reads the inherited Builder fields along with name and siteCollectionObjectIdentity; the
     * argument order must match the constructor.
     */
    @Override
    public SharepointTaxonomyTermGroup create() {
      return new SharepointTaxonomyTermGroup(
        webApplicationUrl,
        siteCollectionUrl,
        guid,
        name,
        objectIdentity,
        inheritsRolesFrom,
        siteCollectionObjectIdentity);
    }
  }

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
