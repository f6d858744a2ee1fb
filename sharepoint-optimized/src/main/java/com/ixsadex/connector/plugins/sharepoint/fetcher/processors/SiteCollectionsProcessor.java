/*
 * Lists every site collection of a web application and seeds the crawl with them. The listing uses
 * the OAuth search API when OAuth is configured and the SharePoint Online client otherwise. It
 * emits a crawl candidate for each URL whose path passes the regex filter. It then emits a
 * SiteCollectionsCheckpointInput holding every listed URL minus those whose candidate failed;
 * SiteCollectionsCheckpointProcessor later compares a fresh listing against that saved set. A
 * listing failure reports the whole page input as an error and emits nothing else.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors;

import com.ixsadex.connector.plugins.sharepoint.client.SiteCollectionsOAuthClient;
import com.ixsadex.connector.plugins.sharepoint.client.SiteCollectionsSPOnlineClient;
import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.RegexConfigFilterer;
import com.ixsadex.connector.plugins.sharepoint.input.ScopeErrorInput;
import com.ixsadex.connector.plugins.sharepoint.input.SiteCollectionsCheckpointInput;
import com.ixsadex.connector.plugins.sharepoint.input.SiteCollectionsPageInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SiteCollectionsProcessor extends Processor<SiteCollectionsPageInput> {

    private final RegexConfigFilterer filterer;
    private final SiteCollectionsOAuthClient oAuthClient;
    private final SiteCollectionsSPOnlineClient spOnlineClient;
    private final AuthChecker authChecker;

    @Inject
    public SiteCollectionsProcessor(SiteCollectionsOAuthClient oAuthClient, SiteCollectionsSPOnlineClient spOnlineClient, AuthChecker authChecker, RegexConfigFilterer filterer) {
        this.filterer = filterer;
        this.oAuthClient = oAuthClient;
        this.spOnlineClient = spOnlineClient;
        this.authChecker = authChecker;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, SiteCollectionsPageInput input) {
        try {
            // A SharePointClientException here skips candidates and the checkpoint alike.
            Set<String> siteCollections = getSiteCollections(input);

            Set<String> filtered = siteCollections.stream()
                    .filter(siteCollection -> filterer.isIncluded(SharePointURIs.getPath(siteCollection)))
                    .collect(Collectors.toSet());

            Set<String> failed = new HashSet<>();
            // Each site collection has its own try block, so one failed emission is recorded and
            // the loop moves on to the rest.
            for (String siteCollection : filtered) {
                try {
                    emitSiteCollectionCandidate(ctx, input, siteCollection);
                } catch (Exception e) {
                    log.error("Could not emit the candidate of site collection [{}], input={}", siteCollection, input, e);
                    failed.add(siteCollection);
                    emitCandidateFailure(ctx, input, siteCollection, e);
                }
            }

            // The saved set starts from the unfiltered listing. For example, listing {x, y, z},
            // where y is filtered out and z fails, saves {x, y}.
            Set<String> saved = new HashSet<>(siteCollections);
            saved.removeAll(failed);

            emitCheckpoint(ctx, input, saved);
        } catch (SharePointClientException e) {
            log.error("Problem while listing site collections, input={}", input, e);
            ctx.emitError(input, ErrorText.of(e));
        }

        return ctx.newResult();
    }

    /**
     * The SharePoint Online call takes no web application argument; only the OAuth path is scoped
     * by input.webApplication().
     */
    private Set<String> getSiteCollections(SiteCollectionsPageInput input) throws SharePointClientException {
        if (authChecker.isOAuth()) {
            return oAuthClient.getSiteCollectionsUsingSearchApi(input.webApplication());
        }

        return spOnlineClient.getSiteCollections();
    }

    /**
     * onSameHost compares the input's web application with the site collection URL; the path
     * becomes the candidate's site collection path.
     */
    private void emitSiteCollectionCandidate(TypedEmitter ctx, SiteCollectionsPageInput input, String siteCollection) {
        SiteCollectionCrawlInput candidate =
                SiteCollectionCrawlInput.builder(input)
                        .onSameHost(SharePointURIs.sameHost(input.webApplication(), siteCollection))
                        .siteCollectionPath(SharePointURIs.getPath(siteCollection))
                        .build();
        log.debug("Emitting candidate={} from site-collection={}", candidate, siteCollection);

        ctx.emitCandidate(candidate::toCandidate);
    }

    /**
     * Reports the failure as a scope error with stage "candidate-emit", keyed by the site
     * collection URL, so it is scoped to that one site collection.
     */
    private void emitCandidateFailure(TypedEmitter ctx, SiteCollectionsPageInput input, String siteCollection, Exception failure) {
        String text = "Could not emit the candidate of site collection [" + siteCollection + "]: " + ScopeErrorInput.textOf(failure);
        ScopeErrorInput scopeError = ScopeErrorInput.builder(input)
                .stage("candidate-emit")
                .scopeKey(siteCollection)
                .errorMessage(text)
                .build();

        ctx.emitError(scopeError, text);
    }

    /**
     * The checkpoint copies the input through the builder and replaces its saved site collections
     * with the given set.
     */
    private void emitCheckpoint(TypedEmitter ctx, SiteCollectionsPageInput input, Set<String> siteCollections) {
        SiteCollectionsCheckpointInput checkpoint = SiteCollectionsCheckpointInput.builder(input)
                .siteCollections(siteCollections)
                .build();
        ctx.emitCheckpoint(checkpoint::toCheckpoint);
    }
}
