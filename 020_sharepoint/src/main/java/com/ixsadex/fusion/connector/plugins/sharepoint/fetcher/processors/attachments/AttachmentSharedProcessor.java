/*
 * Turns one attachment crawl input into an emitted document. emitAttachment builds an
 * AttachmentDownload from the list GUID, site URL, auth mode and attachment URL. It then either
 * emits metadata only, under a debug setting, or downloads the file through FilesClient and emits
 * it as streamed content. Metadata is a copy of the input's metadata plus connector fields and
 * both URLs, normalised by SharepointUtil. Exceptions thrown while downloading or emitting are
 * caught and sent as an error input on the same emitter.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.attachments;

import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;
import com.ixsadex.connectors.components.processor.model.builder.TypedInputStreamContentBuilder;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.FilesClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.ContentTypeMapper;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.attachments.AttachmentCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.attachments.AttachmentInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.attachments.error.AttachmentErrorInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemPageInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AttachmentSharedProcessor {

  private final SharepointConfig config;
  private final FilesClient filesClient;
  private final ContentTypeMapper contentTypeMapper;
  private final AuthChecker authChecker;

  @Inject
  public AttachmentSharedProcessor(FilesClient filesClient, SharepointConfig config,
                                   ContentTypeMapper contentTypeMapper, AuthChecker authChecker
  ) {
    this.config = config;
    this.contentTypeMapper = contentTypeMapper;
    this.filesClient = filesClient;
    this.authChecker = authChecker;
  }

  public void emitAttachment(TypedEmitter context, AttachmentCrawlInput attachmentInput) {

    ListItemPageInput listItemPageInput = attachmentInput.itemPageInput();

    // Built outside the try, so a null list GUID, site URL or attachment URL makes the Lombok
    // builder throw to the caller instead of emitting an error.
    AttachmentDownload attachmentDownload = AttachmentDownload.builder()
        .listGuid(listItemPageInput.listInput().listGuid())
        .siteUrl(listItemPageInput.webInput().siteUrl())
        .oAuth(authChecker.isAppOnlyAuth())
        .attachmentUrl(attachmentInput.attachmentUrl())
        .build();

    try {
      emitDocumentAttachment(context, attachmentInput, attachmentDownload);
    } catch (Exception e) {
      AttachmentErrorInput attachmentErrorInput = AttachmentErrorInput.builder(attachmentInput)
          .errorMessage(e.getMessage())
          .build();
      logger.error("Failed attempt to download attachment - id={}, url={}",
          attachmentInput.attachmentBuildDocumentId(),
          attachmentInput.attachmentUrl(),
          e);
      context.emitError(attachmentErrorInput, e.getMessage());
    }
  }

  private void emitDocumentAttachment(TypedEmitter context, AttachmentInput input,
                                      AttachmentDownload attachmentDownload) throws SharePointClientException {

    // In this debug mode the file is never requested; only fields and metadata are emitted.
    if (config.properties().debug().onlyFetchMetadata()) {
      context.emitDocument(() -> buildDocumentAttachment(input, formatMetadata(input, attachmentDownload)));
    } else {
      try {
        // The stream is opened before emitting and handed to the content object built below; the
        // download URL is computed a second time there for the metadata.
        InputStream is = filesClient.getFile(attachmentDownload.downloadUrl(input.itemId()));
        context.emitContentOrThrow(() -> buildContentAttachment(input, formatMetadata(input, attachmentDownload), is));
      } catch (SharePointClientException e) {
        throw e;
      } catch (ContentEmitException | IOException e) {
        throw new SharePointClientException(500, e.getMessage());
      }
    }
  }

  private Map<String, Object> formatMetadata(AttachmentInput input,
                                             AttachmentDownload attachmentDownload) {

    // Copied so the puts below do not change the input's own metadata map.
    Map<String, Object> attachmentMetadata = new HashMap<>(input.metadata());
    // Runs before the URL fields and reads file_ref_url_s and view_url_s from the copy; if those
    // keys are absent, the parent fields are stored as null.
    addLWFields(input.itemPageInput(), attachmentMetadata);
    // Written after the input metadata is copied, so these two keys replace any same-named values
    // it carried.
    attachmentMetadata.put("download_url_s", attachmentDownload.downloadUrl(input.itemId()));
    attachmentMetadata.put("url_s", attachmentDownload.attachmentUrl());
    return SharepointUtil.getNormalizedMetadata(attachmentMetadata);
  }

  private TypedDocument buildDocumentAttachment(AttachmentInput input, Map<String, Object> fields) {
    return TypedDocumentBuilder.builder()
        .id(input.attachmentBuildDocumentId())
        .parentId(input.parentId())
        .acls(input.permissions())
        .fields(c -> c.merge(fields))
        .metadata(input.toItemMetadata())
        .build();
  }

  /**
   * Uses the same id, parent, ACLs, fields and metadata as the document form. It adds a content
   * type looked up from the attachment extension, along with the downloaded stream.
   */
  private TypedInputStreamContent buildContentAttachment(AttachmentInput input,
                                                         Map<String, Object> fields,
                                                         InputStream inputStream) {
    return TypedInputStreamContentBuilder.builder()
        .id(input.attachmentBuildDocumentId())
        .parentId(input.parentId())
        .acls(input.permissions())
        .fields(c -> c.merge(fields))
        .contentType(contentTypeMapper.contentType(input.attachmentExtension()))
        .metadata(input.toItemMetadata())
        .inputStream(inputStream)
        .build();
  }

  /**
   * Sets the object type and the site collection URL and object identity. It also copies the
   * parent item's file and view URLs under parent keys.
   */
  private void addLWFields(ListItemPageInput input, Map<String, Object> metadata) {
    metadata.put("_lw_sp_object_type", SharepointObjectType.ATTACHMENT.getName());
    metadata.put("_lw_sharepoint_site_collection_url_s", input.webInput().siteCollectionURL());
    metadata.put("_lw_sharepoint_site_collection_oi", input.webInput().siteCollectionObjectIdentity());
    metadata.put("parent_file_ref", metadata.get("file_ref_url_s"));
    metadata.put("parent_view_url", metadata.get("view_url_s"));
  }
}
