/*
 * Turns a failed list item input into an update. It emits the input's incremental candidate, then
 * a content-free delete keyed by the same input id, and returns the emitter's new result.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.items.error;

import com.ixsadex.connector.plugins.sharepoint.input.items.error.ListItemErrorInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes an existing list item.
 */
public class ListItemErrorProcessor extends Processor<ListItemErrorInput> {
  private static final Logger logger = LoggerFactory.getLogger(ListItemErrorProcessor.class);

  @Inject
  public ListItemErrorProcessor() {}

  @Override
  public FetchResult process(TypedEmitter ctx, ListItemErrorInput input) {
    String inputId = input.inputId();
    logger.trace("Processing input.id={}", inputId);
    // The candidate is emitted before the delete. The method reference reads incrementalInput()
    // now, but toCandidate runs only when the emitter calls the supplier.
    ctx.emitCandidate(input.incrementalInput()::toCandidate);
    // The delete object is built inside a supplier, so deleteListItem runs only if the emitter
    // asks for it.
    ctx.emitDeleteSkipContent(() -> deleteListItem(input));
    return ctx.newResult();
  }

  private TypedDelete deleteListItem(ListItemErrorInput input) {
    return new TypedDelete() {
      @Override
      public Map<String, Object> query() {
        // The query is an empty map, so the only identifying value this delete carries is getId.
        return Collections.emptyMap();
      }

      @Override
      public String getId() {
        // This reads the id from the captured input on each call, giving the same value that
        // process logged.
        return input.inputId();
      }
    };
  }
}
