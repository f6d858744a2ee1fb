/*
 * Holds one SharePoint web (sub-site) as an immutable crawl input with fluent accessors such as
 * webApplication(). The overloaded builder factories seed shared context from a site collection
 * crawl, a parent web crawl or one of three change inputs, and the caller then fills in the
 * web-specific fields. build() then derives inputId from that context.
 */
package com.ixsadex.connector.plugins.sharepoint.input.sites;

import com.ixsadex.connector.plugins.sharepoint.input.changes.ListChangeInput;
import com.ixsadex.connector.plugins.sharepoint.input.changes.ListItemChangeInput;
import com.ixsadex.connector.plugins.sharepoint.input.changes.WebChangeInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder(builderMethodName = "")
public class WebCrawlInput implements WebInput {

  String inputId;
  String parentId;
  String webAppId;
  String webApplication;
  String serverRelativeUrl;
  String siteGuid;
  String webGuid;
  String siteCollectionObjectIdentity;
  String siteCollectionPath;
  Set<String> parentSiteObjectIdentities;
  String inheritsRolesFrom;
  String inheritsRolesFromUrl;

  /**
   * Starting from a site collection, siteGuid, webGuid and siteCollectionObjectIdentity stay unset
   * until the caller supplies them.
   */
  public static WebCrawlInputBuilder builder(SiteCollectionCrawlInput parent) {
    return new WebCrawlInputBuilder()
      .webApplication(parent.webApplication())
      .webAppId(parent.webAppId())
      .siteCollectionPath(parent.siteCollectionPath())
      .parentId(parent.parentId());
  }

  /**
   * siteGuid is copied but webGuid is not, so a child web must set its own webGuid or the id will
   * collide with that of another web.
   */
  public static WebCrawlInputBuilder builder(WebCrawlInput parent) {
    return new WebCrawlInputBuilder()
      .webApplication(parent.webApplication())
      .webAppId(parent.webAppId())
      .siteGuid(parent.siteGuid())
      .parentId(parent.parentId())
      .siteCollectionObjectIdentity(parent.siteCollectionObjectIdentity())
      .siteCollectionPath(parent.siteCollectionPath());
  }

  /**
   * The three change-input overloads seed identical fields, taking the web application URL from
   * the checkpoint. siteCollectionPath is left unset.
   */
  public static WebCrawlInputBuilder builder(WebChangeInput parent) {
    return new WebCrawlInputBuilder()
      .webApplication(parent.checkPointInput().webApplicationUrl())
      .siteCollectionObjectIdentity(parent.checkPointInput().siteCollectionObjectIdentity())
      .siteGuid(parent.siteGuid())
      .webGuid(parent.webGuid())
      .webAppId(parent.webAppId())
      .parentId(parent.parentId());
  }

  public static WebCrawlInputBuilder builder(ListChangeInput parent) {
    return new WebCrawlInputBuilder()
      .webApplication(parent.checkPointInput().webApplicationUrl())
      .siteCollectionObjectIdentity(parent.checkPointInput().siteCollectionObjectIdentity())
      .siteGuid(parent.siteGuid())
      .webGuid(parent.webGuid())
      .webAppId(parent.webAppId())
      .parentId(parent.parentId());
  }

  public static WebCrawlInputBuilder builder(ListItemChangeInput parent) {
    return new WebCrawlInputBuilder()
      .webApplication(parent.checkPointInput().webApplicationUrl())
      .siteCollectionObjectIdentity(parent.checkPointInput().siteCollectionObjectIdentity())
      .siteGuid(parent.siteGuid())
      .webGuid(parent.webGuid())
      .webAppId(parent.webAppId())
      .parentId(parent.parentId());
  }

  public static class WebCrawlInputBuilder {

    // The input id is always derived from host, web application, site and web, overriding any set value.
    public WebCrawlInput build() {
      String hostname = SharePointURIs.getHostname(webApplication);
      // String.format renders unset fields as "null". For hostname h, webAppId a1, siteGuid s1 and
      // webGuid w1, the id is "web_h_a1_s1_w1".
      inputId(String.format("web_%s_%s_%s_%s", hostname, webAppId, siteGuid, webGuid));
      return new WebCrawlInput(inputId, parentId, webAppId, webApplication, serverRelativeUrl, siteGuid, webGuid, siteCollectionObjectIdentity, siteCollectionPath, parentSiteObjectIdentities, inheritsRolesFrom, inheritsRolesFromUrl);
    }
  }
}
