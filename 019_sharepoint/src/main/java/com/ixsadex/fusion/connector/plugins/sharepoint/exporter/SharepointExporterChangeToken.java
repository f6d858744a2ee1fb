/*
 * Holds a change token together with the web application URL, site collection URL and site
 * collection object identity it belongs to, as a Serializable value. Each setter returns this so
 * updates can be chained, and toString lists all four fields.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

/**
 * Mutable, so a token shared between callers changes for all of them when any setter runs.
 */
public class SharepointExporterChangeToken implements Serializable {

  private String changeToken;
  private String webApplicationUrl;
  private String siteCollectionUrl;
  private String siteCollectionObjectIdentity;

  /**
   * Stores the four values as given, with no null or format checks.
   */
  public SharepointExporterChangeToken(String changeToken,
                                       String webApplicationUrl,
                                       String siteCollectionUrl,
                                       String siteCollectionObjectIdentity) {
    this.changeToken = changeToken;
    this.webApplicationUrl = webApplicationUrl;
    this.siteCollectionUrl = siteCollectionUrl;
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
  }

  public String getChangeToken() {
    return changeToken;
  }

  /**
   * Returning this allows chains such as token.setChangeToken(t).setSiteCollectionUrl(u).
   */
  public SharepointExporterChangeToken setChangeToken(String changeToken) {
    this.changeToken = changeToken;
    return this;
  }

  public String getWebApplicationUrl() {
    return webApplicationUrl;
  }

  public SharepointExporterChangeToken setWebApplicationUrl(String webApplicationUrl) {
    this.webApplicationUrl = webApplicationUrl;
    return this;
  }

  public String getSiteCollectionUrl() {
    return siteCollectionUrl;
  }

  public SharepointExporterChangeToken setSiteCollectionUrl(String siteCollectionUrl) {
    this.siteCollectionUrl = siteCollectionUrl;
    return this;
  }

  public String getSiteCollectionObjectIdentity() {
    return siteCollectionObjectIdentity;
  }

  public SharepointExporterChangeToken setSiteCollectionObjectIdentity(String siteCollectionObjectIdentity) {
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
    return this;
  }

  @Override
  public String toString() {
    // Produces text like SharepointExporterChangeToken{changeToken=t, webApplicationUrl=w,
    // siteCollectionUrl=s, siteCollectionObjectIdentity=o}; null fields print as null.
    return MoreObjects.toStringHelper(this)
        .add("changeToken", changeToken)
        .add("webApplicationUrl", webApplicationUrl)
        .add("siteCollectionUrl", siteCollectionUrl)
        .add("siteCollectionObjectIdentity", siteCollectionObjectIdentity)
        .toString();
  }

}
