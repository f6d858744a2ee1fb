/*
 * Serializable work item describing one list to fetch. It holds the list itself together with the
 * web application, site collection and site it sits under, plus the identities of its parent
 * sites. Two constructors are provided. The short one keeps the defaults: children and ACLs
 * fetched, no change time. The long one sets those three values explicitly. Neither constructor
 * sets fetchAttachments, so it stays false unless a caller assigns the public field afterwards.
 * Each Optional argument is unwrapped so that an empty Optional becomes a null field.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;

import java.util.Optional;
import java.util.Set;

public class ToFetchList extends ToFetchBase {

  public String webApplicationUrl;
  public String siteCollectionUrl;
  public String siteCollectionObjectIdentity;
  public Set<String> parentSiteObjectIdentities;
  public String siteUrl;
  public String siteObjectIdentity;
  public String siteServerRelativeUrl;
  public String inheritsRolesFrom;
  public SharepointList listWithoutMetadata;
  /**
   * Default true, kept by the short constructor and overridden only by the long one.
   */
  public boolean fetchChildren = true;
  /**
   * Left at false by both constructors; toString does not include it.
   */
  public boolean fetchAttachments;
  public boolean fetchAcls = true;
  /**
   * Null when the short constructor is used.
   */
  public Long whenChanged;

  public ToFetchList(String webApplicationUrl, String siteCollectionUrl, String siteCollectionObjectIdentity,
                     Set<String> parentSiteObjectIdentities,
                     String siteUrl, String siteObjectIdentity, String siteServerRelativeUrl, Optional<String> inheritsRolesFrom,
                     SharepointList listWithoutMetadata) {
    this.webApplicationUrl = webApplicationUrl;
    this.siteCollectionUrl = siteCollectionUrl;
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
    this.parentSiteObjectIdentities = parentSiteObjectIdentities;
    this.siteUrl = siteUrl;
    this.siteObjectIdentity = siteObjectIdentity;
    this.siteServerRelativeUrl = siteServerRelativeUrl;
    // The Optional itself must not be null; only an empty Optional maps to a null field.
    this.inheritsRolesFrom = inheritsRolesFrom.isPresent() ? inheritsRolesFrom.get() : null;
    this.listWithoutMetadata = listWithoutMetadata;
  }

  public ToFetchList(String webApplicationUrl, String siteCollectionUrl, String siteCollectionObjectIdentity,
                     Set<String> parentSiteObjectIdentities,
                     String siteUrl, String siteObjectIdentity, String siteServerRelativeUrl, Optional<String> inheritsRolesFrom,
                     SharepointList listWithoutMetadata, boolean fetchChildren, boolean fetchAcls, Long whenChanged) {
    this.webApplicationUrl = webApplicationUrl;
    this.siteCollectionUrl = siteCollectionUrl;
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
    this.parentSiteObjectIdentities = parentSiteObjectIdentities;
    this.siteUrl = siteUrl;
    this.siteObjectIdentity = siteObjectIdentity;
    this.siteServerRelativeUrl = siteServerRelativeUrl;
    this.inheritsRolesFrom = inheritsRolesFrom.isPresent() ? inheritsRolesFrom.get() : null;
    this.listWithoutMetadata = listWithoutMetadata;
    this.fetchChildren = fetchChildren;
    this.fetchAcls = fetchAcls;
    this.whenChanged = whenChanged;
  }

  @Override
  public String toString() {
    return "ToFetchList{" +
      "webApplicationUrl='" + webApplicationUrl + '\'' +
      ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
      ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
      ", parentSiteObjectIdentities=" + parentSiteObjectIdentities +
      ", siteUrl='" + siteUrl + '\'' +
      ", siteObjectIdentity='" + siteObjectIdentity + '\'' +
      ", siteServerRelativeUrl='" + siteServerRelativeUrl + '\'' +
      ", inheritsRolesFrom=" + inheritsRolesFrom +
      ", listWithoutMetadata=" + listWithoutMetadata +
      ", fetchChildren=" + fetchChildren +
      ", fetchAcls=" + fetchAcls +
      ", whenChanged=" + whenChanged +
      '}';
  }
}
