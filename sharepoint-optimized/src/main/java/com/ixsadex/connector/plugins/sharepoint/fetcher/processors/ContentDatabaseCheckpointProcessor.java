/*
 * Compares the site collections that a content database lists now with those saved in its
 * checkpoint, and starts a crawl for each new one. process fetches the database's sites through
 * the SOAP client and builds an InnerProcessor over the list. That processor emits a
 * SiteCollectionCrawlInput candidate for each new site collection that passes the regex filter,
 * and records the ones whose root URL could not be built. It then stores a new checkpoint holding
 * every current guid except the failed ones, so those are tried again on the next run. A failure
 * to fetch the list, or any other exception, becomes a scope error under the stage "checkpoint",
 * keyed by the content database id.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors;

import com.google.common.collect.Sets;
import com.ixsadex.connector.plugins.sharepoint.client.DataBaseSitesRequest;
import com.ixsadex.connector.plugins.sharepoint.client.SOAPContent;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.RegexConfigFilterer;
import com.ixsadex.connector.plugins.sharepoint.input.ContentDBCheckpointInput;
import com.ixsadex.connector.plugins.sharepoint.input.ScopeErrorInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Process a {@link ContentDBCheckpointInput}.
 *
 */

@Slf4j
public class ContentDatabaseCheckpointProcessor extends Processor<ContentDBCheckpointInput> {

    private final SOAPContent client;
    private final RegexConfigFilterer filterer;

    @Inject
    public ContentDatabaseCheckpointProcessor(SOAPContent client,
                                              RegexConfigFilterer filterer) {
        this.client = client;
        this.filterer = filterer;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, ContentDBCheckpointInput input) {
        log.trace("Processing input.id={}", input.inputId());
        try {
            innerProcessor(ctx, input).process();

        } catch (Exception e) {
            log.error("Problem getting content Database from url={}", input.webContentSoapUrl(), e);
            String text = ScopeErrorInput.textOf(e);
            ctx.emitError(ScopeErrorInput.builder(input)
                    .stage("checkpoint")
                    .scopeKey(input.contentDatabaseId())
                    .errorMessage(text)
                    .build(), text);
        }
        return ctx.newResult();
    }

    private List<ContentDatabaseSite> getSitesFromDatabase(ContentDBCheckpointInput item) throws SharePointClientException {
        DataBaseSitesRequest request = DataBaseSitesRequest.builder()
                .contentDatabaseId(item.contentDatabaseId())
                .webContentSoapUrl(item.webContentSoapUrl())
                .webApplication(item.webApplication())
                .build();
        return client.getContentDatabaseSites(request);
    }


    private InnerProcessor innerProcessor(TypedEmitter ctx, ContentDBCheckpointInput input) throws SharePointClientException {
        // The SOAP request happens here, so a SharePointClientException stops processing before
        // any candidate or checkpoint is emitted.
        List<ContentDatabaseSite> databases = getSitesFromDatabase(input);
        return new InnerProcessor(ctx, input, databases);
    }

    class InnerProcessor {
        private final TypedEmitter ctx;
        private final ContentDBCheckpointInput input;
        private final List<ContentDatabaseSite> databases;

        public InnerProcessor(TypedEmitter ctx, ContentDBCheckpointInput input, List<ContentDatabaseSite> databases) {
            this.ctx = ctx;
            this.input = input;
            this.databases = databases;
        }

        void process() {
            // Keyed by guid; Collectors.toMap throws IllegalStateException on a duplicate guid,
            // and process then reports that as a scope error instead of writing a checkpoint.
            Map<String, ContentDatabaseSite> currentSiteCollections = databases.stream()
                    .collect(Collectors.toMap(ContentDatabaseSite::guid, site -> site));
            // Must run before the checkpoint is built, because it returns the guids that have to
            // be left out.
            Set<String> failed = processNew(currentSiteCollections);

            // The saved set starts from the current listing, so guids in the old checkpoint that
            // the database no longer lists are dropped. For example, if current is {a,b,c}, stored
            // is {a,d} and c fails, the new checkpoint holds {a,b}.
            Set<String> saved = new HashSet<>(currentSiteCollections.keySet());
            saved.removeAll(failed);

            // This checkpoint is emitted even when there are no new site collections, so removals
            // from the database are still recorded.
            ContentDBCheckpointInput checkpoint = ContentDBCheckpointInput.builder(input)
                    .siteCollections(saved)
                    .build();
            ctx.emitCheckpoint(checkpoint::toCheckpoint);
        }

        private Set<String> processNew(Map<String, ContentDatabaseSite> currentSiteCollections) {
            Set<String> failed = new HashSet<>();
            // New site collections are the current guids missing from the stored set;
            // Sets.difference returns a view over both sets rather than a copy.
            Set<String> toBeIndexed = Sets.difference(currentSiteCollections.keySet(), input.siteCollections());
            toBeIndexed.stream()
                    .map(currentSiteCollections::get)
                    .filter(siteCollection -> filterer.isIncluded(SharePointURIs.getPath(siteCollection.url())))
                    .forEach(siteCollection -> {
                        try {
                            ctx.emitCandidate(() -> toCandidate(input, siteCollection.url()));
                        } catch (SharepointRuntimeException e) { // root url was not found
                            log.error("Error while getting root URL in site collection [{}]", siteCollection, e);
                            failed.add(siteCollection.guid());
                            String text = "Could not build the root URL of site collection [" + siteCollection.guid()
                                    + "]: " + ScopeErrorInput.textOf(e);
                            ctx.emitError(ScopeErrorInput.builder(input)
                                    .stage("root-url")
                                    .scopeKey(siteCollection.guid())
                                    .errorMessage(text)
                                    .build(), text);
                        }
                    });
            return failed;
        }

        private TypedCandidate toCandidate(ContentDBCheckpointInput input, String siteCollection) {
            try {
                // Sets the site collection's path, whether it is on the same host as the input's
                // web application, and its own root URL as the new web application.
                SiteCollectionCrawlInput candidate = SiteCollectionCrawlInput.builder(input)
                        .siteCollectionPath(SharePointURIs.getPath(siteCollection))
                        .onSameHost(SharePointURIs.sameHost(input.webApplication(), siteCollection))
                        .webApplication(SharePointURIs.getRootUrl(siteCollection))
                        .build();
                log.trace("Emitting candidate={} from content-db-processor={} - {}", candidate, input, siteCollection);
                return candidate.toCandidate();
            } catch (SharePointException e) {
                // The exception is rethrown unchecked because the candidate lambda cannot throw a
                // checked exception; only the message is kept.
                throw new SharepointRuntimeException(e.getMessage());
            }
        }
    }
}
