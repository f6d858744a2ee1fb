/*
 * Starts a fetch by building one web-application candidate from the configured web application
 * URL, emitting it through the context and returning the context's new result.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.input.WebAppInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InitialProcessor extends Processor<InitialInput> {

    private final SharepointConfig sharepointConfig;

    @Inject
    public InitialProcessor(SharepointConfig sharepointConfig) {
        this.sharepointConfig = sharepointConfig;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, InitialInput input) {
        // The input argument is not read, so the candidate depends only on configuration and each
        // call emits the same web application.
        WebAppInput candidate = WebAppInput
                .builder("sp")
                .webApplication(sharepointConfig.properties().webApplication().webApplicationUrl())
                .build();

        // The method reference defers toCandidate until the emitter invokes it.
        ctx.emitCandidate(candidate::toCandidate);

        return ctx.newResult();
    }
}
