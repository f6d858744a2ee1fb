/*
 * Represents one taxonomy term as an immutable value, created only through Builder.create(), which
 * forwards the Builder's public fields to the private constructor. Besides its name, it records
 * the parent's id and name. Gson writes the guid and the owning site collection's identity under
 * fixed JSON keys.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.gson.annotations.SerializedName;

import java.util.Optional;

public class SharepointTaxonomyTerm extends SharepointObject{
  private final String name;

  private final String parentId;

  private final String parentName;

  @SerializedName("_lw_sharepoint_oi_s")
  private final String sharepointObjectGuid;

  @SerializedName("_lw_sharepoint_site_collection_oi_s")
  private final String siteCollectionObjectIdentity;

  private SharepointTaxonomyTerm(
    String webApplicationUrl,
    String siteCollectionUrl,
    String guid,
    String name,
    String parentId,
    String parentName,
    String objectIdentity,
    Optional<String> inheritsRolesFrom,
    String siteCollectionObjectIdentity
  ) {
    // The object identity fills both the third and the seventh superclass positions, and empty
    // strings fill the two positions where a site collection passes its title and description. The
    // constants 0L, false and false mean any Builder values for those fields are not used.
    super(webApplicationUrl, siteCollectionUrl, objectIdentity, guid, "", "", objectIdentity, 0L, false, false, inheritsRolesFrom);
    this.name = name;
    this.parentId = parentId;
    this.parentName = parentName;
    // Copied from guid so that it serializes under the _lw_sharepoint_oi_s key.
    this.sharepointObjectGuid = guid;
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
  }

  public String getName() {
    return name;
  }

  public String getParentId() {
    return parentId;
  }

  public String getParentName() {
    return parentName;
  }

  public String getSharepointObjectGuid() {
    return this.sharepointObjectGuid;
  }

  public String getSiteCollectionObjectIdentity() {
    return siteCollectionObjectIdentity;
  }

  public static class Builder extends SharepointObject.Builder {
    public String name;
    public String parentId;
    public String parentName;
    public String siteCollectionObjectIdentity;

    @Override
    public SharepointTaxonomyTerm create() {
      return new SharepointTaxonomyTerm(
        webApplicationUrl,
        siteCollectionUrl,
        guid,
        name,
        parentId,
        parentName,
        objectIdentity,
        inheritsRolesFrom,
        siteCollectionObjectIdentity);
    }
  }

  /**
   * Prints only the fields declared in this class, not the inherited ones.
   */
  @Override
  public String toString() {
    return "SharepointTaxonomyTerm{" +
      "name='" + name + '\'' +
      ", parentId='" + parentId + '\'' +
      ", parentName='" + parentName + '\'' +
      ", sharepointObjectGuid='" + sharepointObjectGuid + '\'' +
      ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
      '}';
  }
}
