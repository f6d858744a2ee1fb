/*
 * Builds a SharePoint file download URL from a site collection URL and a file path, encoded
 * through URLEncoderFormatter; Lombok makes it an immutable, builder-made value with fluent
 * accessors.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.items;

import com.ixsadex.connector.plugins.sharepoint.request.format.URLEncoderFormatter;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class FileDownloadUrl {
    @NonNull String siteCollectionUrl;
    @NonNull String filePath;
    boolean oAuth;

    public String downloadUrl() {
        // With oAuth the path goes to the download page as an encoded query value; otherwise the
        // path is appended to the web application URL and the joined string is encoded once.
        if (oAuth) {
            return String.format("%s/_layouts/15/download.aspx?SourceUrl=%s", URLEncoderFormatter.encodeUrl(siteCollectionUrl), URLEncoderFormatter.encodeQuery(filePath));
        } else {
            return URLEncoderFormatter.encodeUrl(String.format("%s%s", webAppUrl(), filePath));
        }
    }

    public String webAppUrl() {
        return SharepointUtil.getWebApplicationUrl(siteCollectionUrl);
    }
}
