/*
 * Immutable Lombok value describing one content database under a web application, with fluent
 * accessors. It is built only through builder(VirtualServerInput), because the empty
 * builderMethodName suppresses Lombok's default static builder. That builder inherits the parent's
 * web-app fields, and build() derives the id.
 */
package com.ixsadex.connector.plugins.sharepoint.input;

import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder(builderMethodName = "")
public class ContentDatabaseInput implements SharePointInput {
  private String inputId;
  private String parentId;
  private String webAppId;
  private String webApplication;
  private String webContentSoapUrl;
  private String contentDatabaseId;

  /**
   * Copies the parent's id as parentId along with its web-app id, URL and SOAP URL, so only
   * contentDatabaseId still needs setting before build().
   */
  public static ContentDatabaseInputBuilder builder(VirtualServerInput parent) {
    return new ContentDatabaseInputBuilder()
        .parentId(parent.inputId())
        .webAppId(parent.webAppId())
        .webApplication(parent.webApplication())
        .webContentSoapUrl(parent.webContentSoapUrl());
  }

  public static class ContentDatabaseInputBuilder {
    public ContentDatabaseInput build() {
      var hostname = SharePointURIs.getHostname(this.webApplication);
      // Any inputId set earlier is overwritten. For example, host "host1", webAppId "wa1" and
      // database "db7" give "content-db_host1_wa1_db7". A null field is formatted as "null".
      this.inputId(String.format("content-db_%s_%s_%s", hostname, this.webAppId, this.contentDatabaseId));
      return new ContentDatabaseInput(this.inputId, this.parentId, this.webAppId, this.webApplication, this.webContentSoapUrl, this.contentDatabaseId);
    }
  }
}
