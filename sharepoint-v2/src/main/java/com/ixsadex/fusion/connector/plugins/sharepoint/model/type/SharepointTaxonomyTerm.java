/*
 * Models one taxonomy term with its name and parent reference, built through the nested Builder
 * and serialized by Gson under the shared object-identity and site-collection keys. The
 * constructor reuses objectIdentity as the inherited id and blanks the title and description, so
 * the term's label lives only in name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.gson.annotations.SerializedName;

import java.util.Optional;

public class SharepointTaxonomyTerm extends SharepointObject {

  private final String name;
  private final String parentId;
  private final String parentName;

  @SerializedName("_lw_sharepoint_oi_s")
  private final String sharepointObjectGuid;

  @SerializedName("_lw_sharepoint_site_collection_oi_s")
  private final String siteCollectionObjectIdentity;

  private SharepointTaxonomyTerm(
      String webApplicationUrl, String siteCollectionUrl, String guid, String name,
      String parentId, String parentName, String objectIdentity, Optional<String> inheritsRolesFrom, String siteCollectionObjectIdentity) {

    // The builder's id, title, description and hasUniqueRoleAssignments are ignored:
    // objectIdentity fills the id position, empty strings fill title and description, and unique
    // roles are fixed at false.
    super(webApplicationUrl, siteCollectionUrl, objectIdentity, guid, "", "", objectIdentity, 0L, false, false,
        inheritsRolesFrom);

    this.name = name;
    this.parentId = parentId;
    this.parentName = parentName;
    this.sharepointObjectGuid = guid;
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
  }


  public String getName() {return name;}

  public String getParentId() {return parentId;}

  public String getParentName() {return parentName;}

  public String getSharepointObjectGuid() {return sharepointObjectGuid;}

  public String getSiteCollectionObjectIdentity() {return siteCollectionObjectIdentity;}

  public static class Builder extends SharepointObject.Builder {
    public String name;
    public String parentId;
    public String parentName;
    public String siteCollectionObjectIdentity;

    /**
     * The guid ends up both in the parent and in sharepointObjectGuid, so the two always start
     * with the same value.
     */
    @Override
    public SharepointTaxonomyTerm create() {
      return new SharepointTaxonomyTerm(webApplicationUrl, siteCollectionUrl, guid, name, parentId, parentName,
          objectIdentity, inheritsRolesFrom, siteCollectionObjectIdentity);
    }
  }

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
