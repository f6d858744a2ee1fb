/*
 * Models a taxonomy term set collection as an immutable value made by Builder.create(). Beyond the
 * superclass state shared with terms and groups, it keeps a name, an owner and a contact, a map of
 * names and two flags for tagging and term creation. Gson writes the guid and site-collection
 * identity under the shared _lw_ keys. toString prints both these fields and the inherited ones.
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
   * Stored as the Builder's map reference without copying, so edits to that map after create() are
   * visible here.
   */
  private final Map<String, String> names;

  /**
   * Primitive, so an unset Builder flag arrives as false rather than null.
   */
  private final boolean isAvailableForTagging;

  private final boolean isOpenForTermCreation;

  @SerializedName("_lw_sharepoint_oi_s")
  private final String sharepointObjectGuid;

  @SerializedName("_lw_sharepoint_site_collection_oi_s")
  private final String siteCollectionObjectIdentity;

  /**
   * Contact comes before owner here, the reverse of the Builder's field order, so any change to
   * either parameter list must keep create() in step.
   */
  private SharepointTaxonomyTermSetCollection(
          String webApplicationUrl,
          String siteCollectionUrl,
          String guid,
          String name,
          String contact,
          String owner,
          Map<String, String> names,
          boolean isAvailableForTagging,
          boolean isOpenForTermCreation,
          String objectIdentity,
          Optional<String> inheritsRolesFrom,
          String siteCollectionObjectIdentity
  ) {
    // Uses the same fixed superclass arguments as the term and group types. The object identity is
    // passed twice, empty strings go where a site collection passes its title and description, and
    // the last values are 0L, false and false.
    super(webApplicationUrl, siteCollectionUrl, objectIdentity, guid, "", "", objectIdentity, 0L, false, false, inheritsRolesFrom);
    this.name = name;
    this.sharepointObjectGuid = guid;
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
    this.contact = contact;
    this.owner = owner;
    this.names = names;
    this.isAvailableForTagging = isAvailableForTagging;
    this.isOpenForTermCreation = isOpenForTermCreation;
  }

  public String getName() {
    return name;
  }

  public String getSiteCollectionObjectIdentity() {
    return siteCollectionObjectIdentity;
  }

  public static class Builder extends SharepointObject.Builder {
    public String siteCollectionObjectIdentity;
    public String name;
    public String owner;
    public String contact;
    public Map<String, String> names;
    public boolean isAvailableForTagging;
    public boolean isOpenForTermCreation;

    /**
     * Passes contact and then owner to match the constructor. Both are strings, so swapping them
     * would still compile and would silently exchange the two values.
     */
    @Override
    public SharepointTaxonomyTermSetCollection create() {
      return new SharepointTaxonomyTermSetCollection(
              webApplicationUrl,
              siteCollectionUrl,
              guid,
              name,
              contact,
              owner,
              names,
              isAvailableForTagging,
              isOpenForTermCreation,
              objectIdentity,
              inheritsRolesFrom,
              siteCollectionObjectIdentity);
    }
  }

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
