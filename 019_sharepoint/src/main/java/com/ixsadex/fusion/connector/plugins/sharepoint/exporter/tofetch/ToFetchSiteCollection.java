/*
 * Serializable work item naming one site collection to fetch, by its URL and the URL of its web
 * application.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch;

public class ToFetchSiteCollection extends ToFetchBase {

  public String webApplicationUrl;
  public String siteCollectionUrl;

  public ToFetchSiteCollection(String webApplicationUrl, String siteCollectionUrl) {
    this.webApplicationUrl = webApplicationUrl;
    this.siteCollectionUrl = siteCollectionUrl;
  }

  @Override
  public String toString() {
    // Only siteCollectionUrl is wrapped in quotes in this output.
    return "ToFetchSiteCollection{" +
      "webApplicationUrl=" + webApplicationUrl +
      ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
      '}';
  }
}
