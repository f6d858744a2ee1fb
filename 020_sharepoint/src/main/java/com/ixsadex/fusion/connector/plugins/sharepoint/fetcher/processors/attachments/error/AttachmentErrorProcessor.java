/*
 * Handles an attachment whose processing failed by emitting two things from the one input: the
 * attachment's crawl input again as a candidate, and a delete through emitDeleteSkipContent that
 * carries the input's ID with an empty query. The method then returns the emitter's new result and
 * catches nothing itself.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.attachments.error;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.attachments.error.AttachmentErrorInput;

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
        // The delete object is built lazily by the supplier, and its ID is the failed input's ID.
        ctx.emitDeleteSkipContent(() -> deleteAttachment(input));
        return ctx.newResult();
    }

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
