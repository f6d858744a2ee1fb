/*
 * Processor entry point for attachment crawl inputs: it passes each input to
 * AttachmentSharedProcessor, which emits on the same emitter, then returns a new result from that
 * emitter.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.attachments;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.attachments.AttachmentCrawlInput;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AttachmentProcessor extends Processor<AttachmentCrawlInput> {

  private final AttachmentSharedProcessor attachmentSharedProcessor;

  @Inject
  public AttachmentProcessor(AttachmentSharedProcessor attachmentSharedProcessor) {
    this.attachmentSharedProcessor = attachmentSharedProcessor;
  }

  @Override
  public FetchResult process(TypedEmitter ctx, AttachmentCrawlInput input) {
    // Download and emit failures are reported through ctx.emitError inside this call rather than
    // thrown, so a result is still returned for them.
    attachmentSharedProcessor.emitAttachment(ctx, input);
    return ctx.newResult();
  }
}
