/*
 * Builds the address used to download one attachment of a list item. When oAuth is false it
 * URL-encodes attachmentUrl as given. When oAuth is true it rebuilds the address as a REST
 * AttachmentFiles call and then encodes it. That call uses siteUrl, listGuid, and the item id and
 * file name taken from the last two path segments of attachmentUrl. Lombok adds the builder,
 * fluent accessors and null checks on the three string fields.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter.helper;

import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.format.URLEncoderFormatter;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Data
@Builder
@Accessors(fluent = true)
public final class AttachmentDownloadUrl {

  /**
   * The placeholders are filled in this order: site URL, list GUID, item id, file name.
   */
  private static final String DOWNLOAD_ATTACHMENT_QUERY = "%s/_api/web/lists(guid'%s')/items(%s)/AttachmentFiles('%s')/$value";

  @NonNull
  private final String attachmentUrl;

  @NonNull
  private final String siteUrl;

  @NonNull
  private final String listGuid;

  private final boolean oAuth;


  public String downloadUrl() {
    if (oAuth) {
      return URLEncoderFormatter.encodeUrl(getAttachmentUrlForAppAuth());
    }
    return URLEncoderFormatter.encodeUrl(attachmentUrl);
  }

  private String getAttachmentUrlForAppAuth() {
    String[] pathPart = StringUtils.split(attachmentUrl, '/');
    // the url is expected to end with .../<itemId>/<fileName>
    if (pathPart.length < 5) {
      throw new SharepointRuntimeException("Invalid sharepoint attachment url " + attachmentUrl);
    }

    String fileName = pathPart[pathPart.length - 1];
    // Only the text after the last '?' is cut off, so "a.pdf?web=1" becomes "a.pdf". A name
    // without '?' is kept whole.
    if (fileName.contains("?")) {
      fileName = fileName.substring(0, fileName.lastIndexOf('?'));
    }

    String itemId = pathPart[pathPart.length - 2];
    return String.format(DOWNLOAD_ATTACHMENT_QUERY, siteUrl, listGuid, itemId, fileName);
  }
}
