/*
 * Builds the crawl input for one SharePoint list, either under a web crawl input or from a list
 * incremental input. Its id comes from the web's identifiers plus the list guid.
 */
package com.ixsadex.connector.plugins.sharepoint.input.lists;

import com.ixsadex.connector.plugins.sharepoint.input.sites.WebCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder
public class ListCrawlInput implements ListInput {

  String inputId;
  String parentId;
  String webAppId;

  String listGuid;
  WebCrawlInput webInput;

  String objectIdentity;
  String inheritsRolesFrom;
  String inheritsRolesFromUrl;

  /**
   * This path leaves listGuid unset, so the caller sets it before build; otherwise the id ends in
   * the text null.
   */
  public static ListCrawlInputBuilder builder(WebCrawlInput input) {
    return new ListCrawlInputBuilder()
        .webAppId(input.webAppId())
        .parentId(input.inputId())
        .webInput(input);
  }

  /**
   * Reuses the incremental input's list guid and web input, and takes the incremental input's id
   * as the parent id.
   */
  public static ListCrawlInputBuilder builder(ListIncrementalInput input) {
    return new ListCrawlInputBuilder()
        .webAppId(input.webAppId())
        .parentId(input.inputId())
        .listGuid(input.listGuid())
        .webInput(input.webInput());
  }

  public static class ListCrawlInputBuilder {

    // The inputId is always derived from the web input and the list guid.
    public ListCrawlInput build() {
      String hostname = SharePointURIs.getHostname(webInput.webApplication());
      // Replaces any inputId set earlier, so two builds with the same web and list guid always get
      // the same id.
      inputId(String.format("list_%s_%s_%s_%s_%s",
          hostname,
          webInput.webAppId(),
          webInput.siteGuid(),
          webInput.webGuid(),
          listGuid));
      return new ListCrawlInput(inputId, parentId, webAppId, listGuid, webInput, objectIdentity,
          inheritsRolesFrom, inheritsRolesFromUrl);
    }
  }
}
