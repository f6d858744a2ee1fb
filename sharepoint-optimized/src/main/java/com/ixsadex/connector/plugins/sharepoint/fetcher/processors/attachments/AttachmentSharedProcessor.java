/*
 * Downloads one SharePoint list-item attachment and emits it as indexable content, or as a
 * metadata-only document when the debug onlyFetchMetadata setting is on. emitAttachment gathers
 * the list GUID, site URL, app-only auth flag and attachment URL into an AttachmentDownload, then
 * hands off to emitDocumentAttachment. Both emit paths get their fields from formatMetadata, which
 * copies the input metadata, adds SharePoint fields and the download and attachment URLs, and
 * normalizes the result. Any failure is caught in emitAttachment, logged, written as a loss line
 * and emitted as an error carrying an AttachmentErrorInput.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.attachments;

import com.ixsadex.connector.plugins.sharepoint.client.FilesClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.ContentTypeMapper;
import com.ixsadex.connector.plugins.sharepoint.helper.LossReason;
import com.ixsadex.connector.plugins.sharepoint.helper.SharepointLogLines;
import com.ixsadex.connector.plugins.sharepoint.helper.SiteUrls;
import com.ixsadex.connector.plugins.sharepoint.input.attachments.AttachmentCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.input.attachments.AttachmentInput;
import com.ixsadex.connector.plugins.sharepoint.input.attachments.error.AttachmentErrorInput;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageInput;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;
import com.ixsadex.connectors.components.processor.model.builder.TypedInputStreamContentBuilder;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AttachmentSharedProcessor {

  /**
   * Read on every call, so the metadata-only debug flag decides the path per attachment.
   */
  private final SharepointConfig config;
  private final FilesClient filesClient;
  private final ContentTypeMapper contentTypeMapper;
  private final AuthChecker authChecker;

  @Inject
  public AttachmentSharedProcessor(FilesClient filesClient, SharepointConfig config,
    ContentTypeMapper contentTypeMapper, AuthChecker authChecker) {
    this.config = config;
    this.contentTypeMapper = contentTypeMapper;
    this.filesClient = filesClient;
    this.authChecker = authChecker;
  }

  /**
   * Never lets an exception from download or emit escape; every Exception becomes an error
   * emission, so one bad attachment does not stop the caller.
   */
  public void emitAttachment(TypedEmitter context, AttachmentCrawlInput attachmentInput) {
    ListItemPageInput listItemPageInput = attachmentInput.itemPageInput();
    // Built outside the try so the catch block can still report the download URL and list GUID.
    AttachmentDownload attachmentDownload = AttachmentDownload.builder()
      .listGuid(listItemPageInput.listInput().listGuid())
      .siteUrl(listItemPageInput.webInput().siteUrl())
      .oAuth(authChecker.isAppOnlyAuth())
      .attachmentUrl(attachmentInput.attachmentUrl())
      .build();

    try {
      emitDocumentAttachment(context, attachmentInput, attachmentDownload);
    } catch (Exception e) {
      AttachmentErrorInput attachmentErrorInput =
        AttachmentErrorInput.builder(attachmentInput)
          .errorMessage(ErrorText.of(e))
          .build();
      log.error("Failed attempt to download attachment - id={}, url={}", attachmentInput.attachmentBuildDocumentId(),
        attachmentDownload.downloadUrl(attachmentInput.itemId()), e);
      // Runs before emitError; because logAttachmentLoss swallows its own runtime failures, the
      // error is still emitted even if the loss line cannot be written.
      logAttachmentLoss(context, attachmentInput, attachmentDownload, e);
      context.emitError(attachmentErrorInput, ErrorText.of(e));
    }
  }

  /**
   * Best-effort loss line tagged ATTACHMENT_FAILED, carrying the run id, item id, failure and
   * attachment URL; a RuntimeException from building or writing it is dropped.
   */
  private void logAttachmentLoss(TypedEmitter context, AttachmentCrawlInput attachmentInput,
    AttachmentDownload attachmentDownload, Exception failure) {
    try {
      SharepointLogLines
        .loss(LossReason.ATTACHMENT_FAILED, attachmentDownload.listGuid(), SiteUrls.webUrl(attachmentInput))
        .runId(context.getJobRunId())
        .item(String.valueOf(attachmentInput.itemId()))
        .failure(failure)
        .url(attachmentDownload.attachmentUrl())
        .log(log);
    } catch (RuntimeException ce) {
      // swallow, best effort
    }
  }

  private void emitDocumentAttachment(TypedEmitter context, AttachmentInput input,
    AttachmentDownload attachmentDownload) throws SharePointClientException {
    // Metadata-only path: no HTTP download is made, but the fields are the same as in the content
    // path.
    if (config.properties().debug().onlyFetchMetadata()) {
      context.emitDocument(
        () -> buildDocumentAttachment(input, formatMetadata(input, attachmentDownload))
      );
    } else {
      try {
        // The stream is opened before emitContentOrThrow and captured by the supplier, so a failed
        // download throws here, before anything is emitted.
        InputStream is = filesClient.getFile(attachmentDownload.downloadUrl(input.itemId()));
        context.emitContentOrThrow(
          () -> buildContentAttachment(
            input, formatMetadata(input, attachmentDownload), is
          ));
      } catch (SharePointClientException e) {
        // Client exceptions pass through unchanged so their original status is kept.
        throw e; // re-throw
      } catch (ContentEmitException | IOException e) {
        // Emit and I/O failures are wrapped with status 500 and only the message text; the
        // original exception is not attached as the cause.
        throw new SharePointClientException(500, e.getMessage());
      }
    }
  }

  /**
   * Works on a new HashMap copy so the input's own metadata map is not changed; the two URL fields
   * are put last and so replace any same-named keys from the input.
   */
  private Map<String, Object> formatMetadata(AttachmentInput input, AttachmentDownload attachmentDownload) {
    Map<String, Object> attachmentMetadata = new HashMap<>(input.metadata());
    // Must run after the copy, because addLWFields reads file_ref_url_s and view_url_s from this
    // map.
    addLWFields(input.itemPageInput(), attachmentMetadata);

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
   * The content type is looked up from the attachment's file extension, not from the downloaded
   * bytes.
   */
  private TypedInputStreamContent buildContentAttachment(AttachmentInput input, Map<String, Object> fields,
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
   * The parent_* fields copy the owning item's file and view URLs; if those keys are absent, the
   * value stored is null.
   */
  private void addLWFields(ListItemPageInput input, Map<String, Object> metadata) {
    metadata.put("_lw_sp_object_type", SharepointObjectType.ATTACHMENT.getName());
    metadata.put("_lw_sharepoint_site_collection_url_s",
      input.webInput().siteCollectionURL());
    metadata.put("_lw_sharepoint_site_collection_oi",
      input.webInput().siteCollectionObjectIdentity());
    metadata.put("parent_file_ref", metadata.get("file_ref_url_s"));
    metadata.put("parent_view_url", metadata.get("view_url_s"));
  }
}
