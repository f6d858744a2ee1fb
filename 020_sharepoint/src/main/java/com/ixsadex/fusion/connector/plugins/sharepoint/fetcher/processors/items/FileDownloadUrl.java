/*
 * Builds the download URL for a file given its site collection URL and file path, choosing the
 * form by the OAuth flag.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.items;

import com.ixsadex.fusion.connector.plugins.sharepoint.request.format.URLEncoderFormatter;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder
@Value
@Accessors(fluent = true)
public class FileDownloadUrl {

    @NonNull
    String siteCollectionUrl;
    @NonNull
    String filePath;

    boolean oAuth;

    public String downloadUrl() {
        // With OAuth the path travels in the SourceUrl query of download.aspx, so it is encoded as
        // a query value rather than as part of a URL.
        if (oAuth) {
            return String.format("%s/_layouts/15/download.aspx?SourceUrl=%s",
                    URLEncoderFormatter.encodeUrl(siteCollectionUrl),
                    URLEncoderFormatter.encodeQuery(filePath));
        }
        // Otherwise the path is appended to the web application URL with no separator added, and
        // the joined string is encoded as one URL.
        return URLEncoderFormatter.encodeUrl(String.format("%s%s", webAppUrl(), filePath));
    }

    public String webAppUrl() {
        return SharepointUtil.getWebApplicationUrl(siteCollectionUrl);
    }
}
