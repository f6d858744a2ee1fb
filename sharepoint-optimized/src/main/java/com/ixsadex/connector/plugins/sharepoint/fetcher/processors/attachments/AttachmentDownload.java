/*
 * Builds the URL for downloading an attachment's content. Without OAuth it URL-encodes the stored
 * attachment URL unchanged. With OAuth it takes the file name from that URL's last path segment
 * and fills a REST path with the site URL, list GUID, item id and that name, then encodes the
 * result.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.attachments;

import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.request.format.URLEncoderFormatter;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Responsible to build the "downloadUrl" for an attachment
 */
@Value
@Accessors(fluent = true)
@Builder
public class AttachmentDownload {
    private static final String DOWNLOAD_ATTACHMENT_QUERY = "%s/_api/web/lists(guid'%s')/items(%s)/AttachmentFiles('%s')/$value";
    @NonNull
    String attachmentUrl;
    @NonNull
    String siteUrl;
    @NonNull
    String listGuid;
    boolean oAuth;

    public String downloadUrl(long itemId) {
        if (oAuth) {
            return URLEncoderFormatter.encodeUrl(getAttachmentUrlForAppAuth(itemId));
        }
        return URLEncoderFormatter.encodeUrl(attachmentUrl);
    }

    private String getAttachmentUrlForAppAuth(long itemId) {
        String fileName = fileName();
        // Single quotes are doubled because the name sits inside a quoted literal, so O'Neil.txt
        // becomes O''Neil.txt.
        return String.format(DOWNLOAD_ATTACHMENT_QUERY, siteUrl, listGuid, itemId, StringUtils.replace(fileName, "'", "''"));
    }

    private String fileName() {
        String[] splitOnSlash = StringUtils.split(attachmentUrl, '/');
        if (splitOnSlash.length < 5) {
            throw new SharepointRuntimeException("Invalid sharepoint attachment url " + attachmentUrl);
        }
        String fileName = splitOnSlash[splitOnSlash.length - 1];
        // Anything from the last '?' onward is cut, so "f.pdf?x=1" gives "f.pdf".
        if(fileName.contains("?")) {
            fileName = fileName.substring(0, fileName.lastIndexOf('?'));
        }
        return fileName;
    }

}
