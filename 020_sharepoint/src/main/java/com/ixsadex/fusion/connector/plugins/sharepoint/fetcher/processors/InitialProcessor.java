/*
 * Starts a crawl by emitting one WebAppInput candidate for the configured web application URL, and
 * reads nothing from the initial input. CheckPointProcessor builds the same candidate when a full
 * crawl is forced.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.WebAppInput;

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
        // The builder argument and the URL match CheckPointProcessor, so both entry points lead to
        // the same web-application processing.
        WebAppInput candidate = WebAppInput.builder("sp")
                .webApplication(sharepointConfig.properties().webApplication().webApplicationUrl())
                .build();
        ctx.emitCandidate(candidate::toCandidate);

        return ctx.newResult();
    }
}
