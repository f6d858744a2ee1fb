/*
 * Holds an immutable, builder-made SharePoint REST query that looks up a single list item by its
 * FileRef and asks only for its id and GUID. url() puts together the web application URL, a path
 * built from the web's server-relative part and the list GUID, and the filter, top and select
 * parameters.
 */
package com.ixsadex.connector.plugins.sharepoint.request;

import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.request.format.SpecialCharactersFormatter;

import java.net.URISyntaxException;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

import org.apache.http.client.utils.URIBuilder;

@Builder
@Value
@Accessors(fluent = true)
public class FolderByPathRequest {
  @NonNull String webApplicationUrl;
  @NonNull String siteCollectionUrl;
  @NonNull String webServerRelativeUrl;
  @NonNull String listGuid;
  @NonNull String folderFileDir;

  public String webServerRelativePath() {
    // Removes the application URL wherever it appears; if webServerRelativeUrl is the application
    // URL followed by /sites/a, the result is /sites/a.
    return webServerRelativeUrl.replace(webApplicationUrl, "");
  }

  public String folderFileDir() {
    // This replaces the generated accessor, so callers, including the $filter in url(), get the
    // formatted value rather than the raw field.
    return SpecialCharactersFormatter.format(folderFileDir);
  }

  String path() {
    return String.format("%s/_api/web/lists(guid'%s')/Items", webServerRelativePath(), listGuid());
  }

  public String url() {
    try {
      // setPath replaces any path already in webApplicationUrl, so only its scheme, host and port
      // are kept.
      return new URIBuilder(webApplicationUrl())
          .setPath(path())
          .addParameter("$filter", String.format("FileRef eq '%s'", folderFileDir()))
          .addParameter("$top", "1")
          .addParameter("$select", "id,GUID")
          .build()
          .toString();
    } catch (URISyntaxException e) {
      // The checked exception is wrapped, so callers of url() need not declare it.
      throw new SharepointRuntimeException("Error converting url", e);
    }
  }
}
