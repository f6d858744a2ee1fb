/*
 * Handles a list item that ended up as an error input. It re-emits the item's incremental
 * candidate and then emits a delete for the item's id that skips content, and it returns the
 * emitter's result.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.items.error;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.error.ListItemErrorInput;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ListItemErrorProcessor extends Processor<ListItemErrorInput> {

    @Inject
    public ListItemErrorProcessor() {}

    @Override
    public FetchResult process(TypedEmitter ctx, ListItemErrorInput input) {
        String inputId = input.inputId();
        log.trace("Processing input.id={}", inputId);
        // The candidate is emitted before the delete, so the item stays scheduled for later crawls
        // while its indexed document is removed.
        ctx.emitCandidate(input.incrementalInput()::toCandidate);
        ctx.emitDeleteSkipContent(() -> deleteListItem(input));

        return ctx.newResult();
    }

    private TypedDelete deleteListItem(ListItemErrorInput input) {
        // The delete is identified only by the input id; the empty query adds no further match
        // conditions.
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
