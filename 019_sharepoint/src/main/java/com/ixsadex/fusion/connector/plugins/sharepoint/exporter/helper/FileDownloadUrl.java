/*
 * Builds a file download address from a site collection URL and a file path. When oAuth is true it
 * points at the download.aspx page, encoding the site collection URL as a URL and the path as a
 * query value. Otherwise it appends the path to the web application URL derived from the site
 * collection and encodes the whole result.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter.helper;

import com.ixsadex.fusion.connector.plugins.sharepoint.request.format.URLEncoderFormatter;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.experimental.Accessors;

@Data
@Builder
@Accessors(fluent = true)
public final class FileDownloadUrl {

  @NonNull
  private final String siteCollectionUrl;

  @NonNull
  private final String filePath;

  private final boolean oAuth;


  public String downloadUrl() {
    if (oAuth) {
      return String.format("%s/_layouts/15/download.aspx?SourceUrl=%s",
          URLEncoderFormatter.encodeUrl(siteCollectionUrl),
          URLEncoderFormatter.encodeQuery(filePath));
    }
    // No separator is inserted between the two parts, so filePath must carry its own leading
    // slash.
    return URLEncoderFormatter.encodeUrl(String.format("%s%s", webAppUrl(), filePath));
  }

  public String webAppUrl() {
    return SharepointUtil.getWebApplicationUrl(siteCollectionUrl);
  }
}
