/*
 * Finds new site collections in a content database between crawls. It fetches the current sites
 * through the SOAP client and compares their GUIDs with the set stored on the checkpoint input.
 * For each GUID not seen before whose URL path passes the regex filter, it emits a
 * SiteCollectionCrawlInput candidate. It then emits a checkpoint that replaces the stored set with
 * the current GUIDs. A client failure emits an error and no checkpoint, and sites that disappear
 * are only dropped from the stored set; no delete is emitted for them.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors;

import com.google.common.collect.Sets;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.DataBaseSitesRequest;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SOAPContent;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.RegexConfigFilterer;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.ContentDBCheckpointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ContentDatabaseCheckpointProcessor extends Processor<ContentDBCheckpointInput> {

    private final SOAPContent client;
    private final RegexConfigFilterer filterer;

    @Inject
    public ContentDatabaseCheckpointProcessor(SOAPContent client, RegexConfigFilterer filterer) {
        this.client = client;
        this.filterer = filterer;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, ContentDBCheckpointInput input) {
        log.trace("Processing input.id={}", input.inputId());

        try {
            // The sites are fetched while the InnerProcessor is built, so a
            // SharePointClientException skips both the candidates and the checkpoint.
            innerProcessor(ctx, input).process();
        } catch (SharePointClientException e) {
            log.error("Problem getting content Database from url={}", input.webContentSoapUrl(), e);
            ctx.emitError(input, e.getMessage());
        }

        return ctx.newResult();
    }

    /**
     * The request is built only from the content-database id, the SOAP URL and the web application
     * on the input.
     */
    private List<ContentDatabaseSite> getSitesFromDatabase(ContentDBCheckpointInput item) throws SharePointClientException {
        DataBaseSitesRequest request = DataBaseSitesRequest.builder()
                .contentDatabaseId(item.contentDatabaseId())
                .webContentSoapUrl(item.webContentSoapUrl())
                .webApplication(item.webApplication())
                .build();
        return client.getContentDatabaseSites(request);
    }

    private InnerProcessor innerProcessor(TypedEmitter ctx, ContentDBCheckpointInput input) throws SharePointClientException {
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
            // Keyed by GUID. Collectors.toMap throws IllegalStateException if two sites share a
            // GUID, and this method does not catch it.
            Map<String, ContentDatabaseSite> currentSiteCollections = databases.stream()
                    .collect(Collectors.toMap(ContentDatabaseSite::guid, site -> site));

            // processNew must run before the checkpoint is built, because it compares against
            // input.siteCollections(), the set stored last time.
            processNew(currentSiteCollections);

            // The stored set holds all current GUIDs, including sites the filter excluded. An
            // excluded site is therefore not checked again unless its GUID disappears and comes
            // back.
            ContentDBCheckpointInput checkpoint = ContentDBCheckpointInput.builder(input)
                    .siteCollections(currentSiteCollections.keySet())
                    .build();
            ctx.emitCheckpoint(checkpoint::toCheckpoint);
        }

        private void processNew(Map<String, ContentDatabaseSite> currentSiteCollections) {
            // The difference is the current GUIDs minus the stored ones. For example, current {a,
            // b, c} and stored {a} give {b, c}.
            Set<String> toBeIndexed = Sets.difference(currentSiteCollections.keySet(), input.siteCollections());

            toBeIndexed.stream()
                    .map(currentSiteCollections::get)
                    .filter(siteCollection -> filterer.isIncluded(SharePointURIs.getPath(siteCollection.url())))
                    .forEach(siteCollection -> {
                        // Catches the SharepointRuntimeException that toCandidate throws around a
                        // SharePointException, logging that site when it reaches this call.
                        try {
                            ctx.emitCandidate(() -> toCandidate(input, siteCollection.url()));
                        } catch (SharepointRuntimeException e) {
                            log.error("Error while getting root URL in site collection [{}]", siteCollection, e);
                        }
                    });
        }

        /**
         * The checked SharePointException is wrapped in a runtime exception, because this method
         * runs inside the candidate supplier lambda.
         */
        private TypedCandidate toCandidate(ContentDBCheckpointInput input, String siteCollection) {
            try {
                // The path and the root URL come from the site URL. onSameHost compares the host
                // of that URL with the web application of the input.
                SiteCollectionCrawlInput candidate = SiteCollectionCrawlInput.builder(input)
                        .siteCollectionPath(SharePointURIs.getPath(siteCollection))
                        .onSameHost(SharePointURIs.sameHost(input.webApplication(), siteCollection))
                        .webApplication(SharePointURIs.getRootUrl(siteCollection))
                        .build();
                log.trace("Emitting candidate={} from content-db-processor={} - {}", candidate, input, siteCollection);

                return candidate.toCandidate();
            } catch (SharePointException e) {
                throw new SharepointRuntimeException(e.getMessage());
            }
        }
    }

}
