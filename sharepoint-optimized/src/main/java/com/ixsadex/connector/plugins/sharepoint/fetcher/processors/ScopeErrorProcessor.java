/*
 * Handles a scope error input by emitting a delete-skip-content for its current item through
 * deleteCurrent. It then returns the result, with no other work.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors;

import com.ixsadex.connector.plugins.sharepoint.input.ScopeErrorInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ScopeErrorProcessor extends Processor<ScopeErrorInput> {

    @Inject
    public ScopeErrorProcessor() {
    }

    @Override
    public FetchResult process(TypedEmitter ctx, ScopeErrorInput input) {
        log.trace("Processing input.id={}", input.inputId());
        // The delete is supplied as a method reference, so the emitter decides when deleteCurrent
        // is called.
        ctx.emitDeleteSkipContent(input::deleteCurrent);
        return ctx.newResult();
    }
}
