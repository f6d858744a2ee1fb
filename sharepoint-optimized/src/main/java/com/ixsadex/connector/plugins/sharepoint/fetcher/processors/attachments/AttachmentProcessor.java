/*
 * Runs attachment crawl inputs through the processor interface. Each input goes with the caller's
 * emitter to the shared attachment processor, and then a new result from that same emitter is
 * returned.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.attachments;

import com.ixsadex.connector.plugins.sharepoint.input.attachments.AttachmentCrawlInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor for Sharepoint Attachment
 */
public class AttachmentProcessor extends Processor<AttachmentCrawlInput> {
    private static final Logger logger = LoggerFactory.getLogger(AttachmentProcessor.class);

    private final AttachmentSharedProcessor attachmentSharedProcessor;

    @Inject
    public AttachmentProcessor(AttachmentSharedProcessor attachmentSharedProcessor) {
        this.attachmentSharedProcessor = attachmentSharedProcessor;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, AttachmentCrawlInput input){
        attachmentSharedProcessor.emitAttachment(ctx, input);
        // This runs only after emitAttachment returns, so an exception there propagates and no
        // result is created.
        return ctx.newResult();
    }
}
