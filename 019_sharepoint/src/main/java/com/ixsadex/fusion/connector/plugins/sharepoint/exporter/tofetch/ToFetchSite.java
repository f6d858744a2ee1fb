/*
 * Serializable work item describing one site to fetch, with the web application and site
 * collection it belongs to and the identities of its parent sites. The short constructor keeps the
 * defaults: children and ACLs fetched, whenChanged null. The long constructor sets those three
 * values explicitly. In both, inheritsRolesFrom is unwrapped from its Optional, so an empty
 * Optional is stored as null and a null Optional throws NullPointerException. All fields are
 * public and mutable after construction.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSite;

import java.util.Optional;
import java.util.Set;

public class ToFetchSite extends ToFetchBase {

  public String webApplicationUrl;
  public String siteCollectionUrl;
  public String siteCollectionObjectIdentity;
  public Set<String> parentSiteObjectIdentities;
  public SharepointSite site;
  /**
   * Both flags default to true and are changed only by the longer constructor.
   */
  public boolean fetchChildren = true;
  public boolean fetchAcls = true;
  /**
   * Null when the short constructor is used.
   */
  public Long whenChanged;
  public String inheritsRolesFrom;

  public ToFetchSite(String webApplicationUrl, String siteCollectionUrl, String siteCollectionObjectIdentity,
                     Set<String> parentSiteObjectIdentities, SharepointSite site, Optional<String> inheritsRolesFrom) {
    this.webApplicationUrl = webApplicationUrl;
    this.siteCollectionUrl = siteCollectionUrl;
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
    this.parentSiteObjectIdentities = parentSiteObjectIdentities;
    this.site = site;
    this.inheritsRolesFrom = inheritsRolesFrom.isPresent() ? inheritsRolesFrom.get() : null;
  }

  public ToFetchSite(String webApplicationUrl, String siteCollectionUrl, String siteCollectionObjectIdentity,
                     Set<String> parentSiteObjectIdentities, SharepointSite site, Optional<String> inheritsRolesFrom,
                     boolean fetchChildren, boolean fetchAcls, Long whenChanged) {
    this.webApplicationUrl = webApplicationUrl;
    this.siteCollectionUrl = siteCollectionUrl;
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
    this.parentSiteObjectIdentities = parentSiteObjectIdentities;
    this.site = site;
    this.inheritsRolesFrom = inheritsRolesFrom.isPresent() ? inheritsRolesFrom.get() : null;
    this.fetchChildren = fetchChildren;
    this.fetchAcls = fetchAcls;
    this.whenChanged = whenChanged;
  }

  @Override
  public String toString() {
    return "ToFetchSite{" +
      "webApplicationUrl='" + webApplicationUrl + '\'' +
      ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
      ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
      ", parentSiteObjectIdentities=" + parentSiteObjectIdentities +
      ", site=" + site +
      ", fetchChildren=" + fetchChildren +
      ", fetchAcls=" + fetchAcls +
      ", whenChanged=" + whenChanged +
      ", inheritsRolesFrom=" + inheritsRolesFrom +
      '}';
  }
}
