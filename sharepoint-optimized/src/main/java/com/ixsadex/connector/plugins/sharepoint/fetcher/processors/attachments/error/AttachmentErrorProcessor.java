/*
 * Handles an attachment whose download failed: it re-emits the original crawl candidate, then
 * emits a delete for the attachment's id without content, and returns the emitter's result. The
 * candidate is emitted first so the attachment stays scheduled for a later crawl while its current
 * document is deleted.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.attachments.error;

import com.ixsadex.connector.plugins.sharepoint.input.attachments.error.AttachmentErrorInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AttachmentErrorProcessor extends Processor<AttachmentErrorInput> {

  @Inject
  public AttachmentErrorProcessor() {
  }

  @Override
  public FetchResult process(TypedEmitter ctx, AttachmentErrorInput input) {
    String inputId = input.inputId();
    log.trace("Processing input.id={}", inputId);
    ctx.emitCandidate(input.attachmentCrawlInput()::toCandidate);
    ctx.emitDeleteSkipContent(() -> deleteAttachment(input));
    return ctx.newResult();
  }

  /**
   * The delete has an empty query, so it is matched only by id, which is the error input's
   * inputId.
   */
  private TypedDelete deleteAttachment(AttachmentErrorInput input) {
    return new TypedDelete() {
      @Override
      public Map<String, Object> query() {
        return Collections.emptyMap();
      }

      @Override
      public String getId() {
        return input.inputId();
      }
    };
  }
}
