/*
 * Models a taxonomy term set collection: its name, owner, contact, a map of names and two tagging
 * flags, plus the GUID and site-collection identity that Gson writes under shared keys. Values
 * flow from the public Builder fields into the private constructor. The title, description and id
 * come not from the builder but from fixed empty strings and objectIdentity. Apart from name and
 * the collection identity, the fields have no getters and are read only through serialization or
 * toString.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.Optional;

public class SharepointTaxonomyTermSetCollection extends SharepointObject {

  private final String name;
  private final String owner;
  private final String contact;
  /**
   * Stores the builder's map reference, so later changes to that map show through this object.
   */
  private final Map<String, String> names;
  private final boolean isAvailableForTagging;
  private final boolean isOpenForTermCreation;

  @SerializedName("_lw_sharepoint_oi_s")
  private final String sharepointObjectGuid;

  @SerializedName("_lw_sharepoint_site_collection_oi_s")
  private final String siteCollectionObjectIdentity;

  /**
   * Takes contact before owner, the reverse of the field order, and create() passes them in this
   * same order; keep the two in step when changing either one.
   */
  private SharepointTaxonomyTermSetCollection(
      String webApplicationUrl, String siteCollectionUrl, String guid, String name, String contact, String owner,
      Map<String, String> names, boolean isAvailableForTagging, boolean isOpenForTermCreation,
      String objectIdentity, Optional<String> inheritsRolesFrom, String siteCollectionObjectIdentity) {
    super(webApplicationUrl, siteCollectionUrl, objectIdentity, guid, "", "", objectIdentity, 0L, false, false,
        inheritsRolesFrom);
    this.name = name;
    this.sharepointObjectGuid = guid;
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
    this.contact = contact;
    this.owner = owner;
    this.names = names;
    this.isAvailableForTagging = isAvailableForTagging;
    this.isOpenForTermCreation = isOpenForTermCreation;
  }

  public String getName() {return name;}

  public String getSiteCollectionObjectIdentity() {return siteCollectionObjectIdentity;}


  public static class Builder extends SharepointObject.Builder {
    public String siteCollectionObjectIdentity;
    public String name;
    public String owner;
    public String contact;
    public Map<String, String> names;
    /**
     * These primitive flags are false when the builder leaves them unset.
     */
    public boolean isAvailableForTagging;
    public boolean isOpenForTermCreation;


    @Override
    public SharepointTaxonomyTermSetCollection create() {
      return new SharepointTaxonomyTermSetCollection(webApplicationUrl, siteCollectionUrl, guid, name, contact,
          owner,
          names, isAvailableForTagging, isOpenForTermCreation, objectIdentity, inheritsRolesFrom,
          siteCollectionObjectIdentity);
    }
  }

  /**
   * Includes inherited fields, so it shows both guid and sharepointObjectGuid, which the
   * constructor sets from the same value.
   */
  @Override
  public String toString() {
    return "SharepointTaxonomyTermSetCollection{" +
        "name='" + name + '\'' +
        ", owner='" + owner + '\'' +
        ", contact='" + contact + '\'' +
        ", names=" + names +
        ", isAvailableForTagging=" + isAvailableForTagging +
        ", isOpenForTermCreation=" + isOpenForTermCreation +
        ", sharepointObjectGuid='" + sharepointObjectGuid + '\'' +
        ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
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
