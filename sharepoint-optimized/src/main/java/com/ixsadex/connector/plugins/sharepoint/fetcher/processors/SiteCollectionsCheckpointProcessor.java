/*
 * Rechecks a web application for site collections created since the previous checkpoint. It lists
 * the current site collection URLs through the OAuth search API. It emits crawl candidates only
 * for URLs that are missing from the input's saved set and pass the regex filter. It then emits a
 * new checkpoint holding the current set minus the failed URLs. InnerProcessor keeps the emitter,
 * input and current set for one call. Any exception from listing or processing is reported as one
 * scope error with stage "checkpoint", keyed by the web application.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors;

import com.google.common.collect.Sets;
import com.ixsadex.connector.plugins.sharepoint.client.SiteCollectionsOAuthClient;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.RegexConfigFilterer;
import com.ixsadex.connector.plugins.sharepoint.input.ScopeErrorInput;
import com.ixsadex.connector.plugins.sharepoint.input.SiteCollectionsCheckpointInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SiteCollectionsCheckpointProcessor extends Processor<SiteCollectionsCheckpointInput> {

    /**
     * Used once per call to list the web application's current site collections.
     */
    private final SiteCollectionsOAuthClient siteCollectionsOAuthClient;
    /**
     * Applied to each URL's path to decide whether a new site collection gets a candidate.
     */
    private final RegexConfigFilterer filterer;

    @Inject
    public SiteCollectionsCheckpointProcessor(SiteCollectionsOAuthClient siteCollectionsOAuthClient, RegexConfigFilterer filterer) {
        this.siteCollectionsOAuthClient = siteCollectionsOAuthClient;
        this.filterer = filterer;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, SiteCollectionsCheckpointInput input) {
        log.trace("Processing input.id={}", input.inputId());
        try {
            innerProcessor(ctx, input).process();
        } catch (Exception e) {
            log.error("Problem processing site-collections checkpoint - url={}", input.webApplication(), e);
            String text = ScopeErrorInput.textOf(e);
            ctx.emitError(ScopeErrorInput.builder(input)
                    .stage("checkpoint")
                    .scopeKey(input.webApplication())
                    .errorMessage(text)
                    .build(), text);
        }
        return ctx.newResult();
    }

    /**
     * Initialize the inner processor helper
     *
     * @param ctx   Processor context
     * @param input Input to process
     * @return Inner processor
     * @throws SharePointClientException If fails to get data via web service
     */
    private InnerProcessor innerProcessor(TypedEmitter ctx, SiteCollectionsCheckpointInput input) throws SharePointClientException {
        // Listing happens before InnerProcessor is built, so a client failure reaches the catch in
        // process before any candidate is emitted.
        Set<String> siteCollections = siteCollectionsOAuthClient.getSiteCollectionsUsingSearchApi(input.webApplication());
        return new InnerProcessor(ctx, input, siteCollections);
    }

    /**
     * Check if there are any site collection created since last task execution, when that's the case
     * a new Site Collection Input should be emitted. Additionally, emit a new checkpoint.
     */
    class InnerProcessor {

        /**
         * Emitter shared by candidate, error and checkpoint emission within one call.
         */
        private final TypedEmitter ctx;
        private final SiteCollectionsCheckpointInput input;
        /**
         * Site collection URLs listed in this call; the new checkpoint is built from them.
         */
        private final Set<String> currentSiteCollections;

        public InnerProcessor(TypedEmitter ctx, SiteCollectionsCheckpointInput input, Set<String> currentSiteCollections) {
            this.ctx = ctx;
            this.input = input;
            this.currentSiteCollections = currentSiteCollections;
        }

        void process() {
            // Example: the saved set is {a, b} and the current set is {a, c, d}. Only c and d are
            // considered new. If d fails, the checkpoint becomes {a, c}, so the removed b is
            // dropped and d is offered again on the next run.
            Set<String> failed = processNew(currentSiteCollections);

            // Saved state are the current site collections, but we remove the ones that failed to emit candidate
            Set<String> saved = new HashSet<>(currentSiteCollections);
            saved.removeAll(failed);

            SiteCollectionsCheckpointInput checkpoint = SiteCollectionsCheckpointInput.builder(input).siteCollections(saved).build();
            ctx.emitCheckpoint(checkpoint::toCheckpoint);
        }

        /**
         * Process new site collections that were created since last execution.
         *
         * @param currentSiteCollections Current site collections URL
         * @return Set of failed to emit candidates
         */
        private Set<String> processNew(Set<String> currentSiteCollections) {
            Set<String> failed = new HashSet<>();
            // Guava's Sets.difference gives an unmodifiable view of current URLs that are not in
            // the saved set. A URL excluded by the filter is still saved in the checkpoint, so on
            // a later run that uses this checkpoint it is no longer new and is not re-offered,
            // even if the filter changes.
            Set<String> toBeIndexed = Sets.difference(currentSiteCollections, input.siteCollections());
            toBeIndexed.stream()
                    .filter(siteCollection -> filterer.isIncluded(SharePointURIs.getPath(siteCollection)))
                    .forEach(siteCollection -> {
                        try {
                            // The SharepointRuntimeException from toCandidate is caught here only
                            // if emitCandidate calls the supplier before it returns.
                            ctx.emitCandidate(() -> toCandidate(input, siteCollection));
                        } catch (SharepointRuntimeException e) {
                            log.error("Error while getting root URL in site collection [{}]", siteCollection, e);
                            // Recording the failure keeps the URL out of the saved set, so the
                            // next checkpoint run treats it as new again.
                            failed.add(siteCollection);
                            String text = "Could not build the root URL of site collection [" + siteCollection + "]: " + ScopeErrorInput.textOf(e);
                            ctx.emitError(ScopeErrorInput.builder(input)
                                    .stage("root-url")
                                    .scopeKey(siteCollection)
                                    .errorMessage(text)
                                    .build(), text);
                        }
                    });
            return failed;
        }

        /**
         * Builds the candidate inside the supplier lambda. A SharePointException from the URL
         * helpers is rethrown as SharepointRuntimeException that keeps only the message.
         */
        private TypedCandidate toCandidate(SiteCollectionsCheckpointInput input, String siteCollection) {
            try {
                SiteCollectionCrawlInput candidate =
                        SiteCollectionCrawlInput.builder(input)
                                .siteCollectionPath(SharePointURIs.getPath(siteCollection))
                                .onSameHost(SharePointURIs.sameHost(input.webApplication(), siteCollection))
                                .webApplication(SharePointURIs.getRootUrl(siteCollection))
                                .build();
                log.debug("Emitting candidate={} from content-db-processor={}", candidate, input);
                return candidate.toCandidate();
            } catch (SharePointException e) {
                // We can't throw a checked exception here...
                throw new SharepointRuntimeException(e.getMessage());
            }
        }
    }
}
