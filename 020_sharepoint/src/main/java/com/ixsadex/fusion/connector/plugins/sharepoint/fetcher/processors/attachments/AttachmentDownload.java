/*
 * Builds the address used to fetch one list-item attachment. With app-only auth set, the file name
 * is cut from the attachment URL and placed into a REST path under the site. Otherwise the
 * attachment URL itself is used, and both results go through URLEncoderFormatter.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.attachments;

import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.format.URLEncoderFormatter;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Builder
@Value
public class AttachmentDownload {

  private static final String DOWNLOAD_ATTACHMENT_QUERY =
      "%s/_api/web/lists(guid'%s')/items(%s)/AttachmentFiles('%s')/$value";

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
    return String.format(DOWNLOAD_ATTACHMENT_QUERY,
        siteUrl,
        listGuid,
        itemId,
        fileName);
  }

  // Last path segment of the attachment URL, without any query string.
  private String fileName() {
    String[] splitOnSlash = StringUtils.split(attachmentUrl, '/');
    if (splitOnSlash.length < 5) {
      throw new SharepointRuntimeException("Invalid sharepoint attachment url " + attachmentUrl);
    }
    String fileName = splitOnSlash[splitOnSlash.length - 1];
    if (fileName.contains("?")) {
      // Cuts at the last '?', so "f.pdf?v=1" becomes "f.pdf".
      fileName = fileName.substring(0, fileName.lastIndexOf('?'));
    }
    return fileName;
  }
}
