/*
 * Identifies one SharePoint list to crawl, built either from a web crawl or from a list increment.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.input.lists;

import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class ListCrawlInput implements ListInput {
  String inputId;
  String parentId;
  String webAppId;
  String listGuid;
  WebCrawlInput webInput;
  String objectIdentity;
  String inheritsRolesFrom;
  String inheritsRolesFromUrl;

  public static class ListCrawlInputBuilder {
    /**
     * Any inputId set on the builder is replaced here by one joined from the hostname, webAppId,
     * site and web GUIDs and listGuid, so the same list always gets the same id.
     */
    public ListCrawlInput build () {
      final String hostname = SharePointURIs.getHostname(webInput.webApplication());
      inputId(String.format("list_%s_%s_%s_%s_%s", hostname, webInput.webAppId(), webInput.siteGuid(), webInput.webGuid(), listGuid));
      return new ListCrawlInput(inputId, parentId, webAppId, listGuid, webInput, objectIdentity, inheritsRolesFrom, inheritsRolesFromUrl);
    }
  }

  /**
   * Takes webAppId and the parent id from the web input; the caller supplies listGuid, which the
   * overload below copies from a list increment.
   */
  public static ListCrawlInputBuilder builder (final WebCrawlInput input) {
    return new ListCrawlInputBuilder()
      .webAppId(input.webAppId())
      .parentId(input.inputId())
      .webInput(input);
  }

  public static ListCrawlInputBuilder builder (final ListIncrementalInput input) {
    return new ListCrawlInputBuilder()
      .webAppId(input.webAppId())
      .parentId(input.inputId())
      .listGuid(input.listGuid())
      .webInput(input.webInput());
  }
}
