/*
 * Turns one content database into site-collection crawl candidates. It lists the database's sites
 * through the SOAP client and keeps those whose URL path passes the regex filter. It emits a
 * SiteCollectionCrawlInput for each kept site, then emits a checkpoint of site GUIDs. Candidates
 * are emitted before the checkpoint, so the checkpoint can leave out the GUIDs whose candidate
 * could not be built. If listing the sites throws SharePointClientException, the whole input is
 * reported as an error and neither candidates nor a checkpoint are emitted.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors;

import com.ixsadex.connector.plugins.sharepoint.client.DataBaseSitesRequest;
import com.ixsadex.connector.plugins.sharepoint.client.SOAPContent;
import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.RegexConfigFilterer;
import com.ixsadex.connector.plugins.sharepoint.input.ContentDBCheckpointInput;
import com.ixsadex.connector.plugins.sharepoint.input.ContentDatabaseInput;
import com.ixsadex.connector.plugins.sharepoint.input.ScopeErrorInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ContentDatabaseProcessor extends Processor<ContentDatabaseInput> {

    /**
     * SOAP client used only to list the sites of the content database named by the input.
     */
    private final SOAPContent client;
    private final RegexConfigFilterer filterer;

    @Inject
    public ContentDatabaseProcessor(SOAPContent client, RegexConfigFilterer filterer) {
        this.client = client;
        this.filterer = filterer;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, ContentDatabaseInput input) {
        String inputId = input.inputId();
        log.trace("Processing input.id={}", inputId);

        try {
            // A listing failure here jumps straight to the catch, so no partial candidates or
            // checkpoint are emitted.
            List<ContentDatabaseSite> databases = getSitesFromDatabase(input);

            // Only the URL path goes through the filter. Sites excluded here get no candidate but
            // still appear in the checkpoint, because that is built from the unfiltered list.
            Set<ContentDatabaseSite> filtered = databases.stream()
                    .filter(siteCollection -> filterer.isIncluded(SharePointURIs.getPath(siteCollection.url())))
                    .collect(Collectors.toSet());

            // GUIDs of kept sites whose candidate could not be built; emitCheckpoint removes these
            // from the saved state.
            Set<String> failed = new HashSet<>();
            filtered.forEach(siteCollection -> {
                if (!emitSiteCollectionCandidate(ctx, input, siteCollection)) {
                    failed.add(siteCollection.guid());
                }
            });

            // Runs only after every kept site has been tried, so the failed set is complete when
            // the checkpoint is built.
            emitCheckpoint(ctx, input, databases, failed);
        } catch (SharePointClientException e) {
            log.error("Problem getting content Database from url={}", input.webContentSoapUrl(), e);
            ctx.emitError(input, ErrorText.of(e));
        }

        return ctx.newResult();
    }


    /**
     * Emit a checkpoint input containing site-collections that are in saved state
     *
     * @param ctx       Context
     * @param input     Input
     * @param databases Site collections in current state
     * @param failed    Failed to emit candidate site collections
     */
    private void emitCheckpoint(TypedEmitter ctx, ContentDatabaseInput input,
                                List<ContentDatabaseSite> databases, Set<String> failed) {
        // The saved set starts from every listed site, filtered or not. For example, with sites A,
        // B and C, where B is excluded by the filter and C fails, the saved set becomes {A, B}.
        Set<String> saved = databases.stream()
                .map(ContentDatabaseSite::guid)
                .collect(Collectors.toCollection(HashSet::new));
        saved.removeAll(failed);

        ContentDBCheckpointInput checkpoint = ContentDBCheckpointInput.builder(input)
                .siteCollections(saved)
                .build();
        ctx.emitCheckpoint(checkpoint::toCheckpoint);
    }

    /**
     * Returns false only when one of the SharePointURIs calls or the builder throws
     * SharePointException; that failure is reported as a scope error keyed by the site GUID.
     * Returns true once emitCandidate returns.
     */
    private boolean emitSiteCollectionCandidate(TypedEmitter ctx, ContentDatabaseInput input, ContentDatabaseSite siteCollection) {
        try {
            SiteCollectionCrawlInput candidate =
                    SiteCollectionCrawlInput.builder(input)
                            .onSameHost(SharePointURIs.sameHost(input.webApplication(), siteCollection.url()))
                            .webApplication(SharePointURIs.getRootUrl(siteCollection.url()))
                            .siteCollectionPath(SharePointURIs.getPath(siteCollection.url()))
                            .build();
            log.trace("Emitting candidate={} from site-collection={}", candidate, siteCollection);
            ctx.emitCandidate(candidate::toCandidate);
        } catch (SharePointException e) {
            log.error("Error while getting root URL in site collection [{}]", siteCollection.url(), e);
            String text = "Could not build the root URL of site collection [" + siteCollection.guid() + "]: " + ScopeErrorInput.textOf(e);
            // The error is carried as a ScopeErrorInput with stage "root-url", so it is tied to
            // this one site collection and not to the whole content database.
            ctx.emitError(ScopeErrorInput.builder(input)
                    .stage("root-url")
                    .scopeKey(siteCollection.guid())
                    .errorMessage(text)
                    .build(), text);
            return false;
        }

        return true;
    }

    /**
     * The request carries the database id together with the SOAP URL and web application that
     * address the service.
     */
    private List<ContentDatabaseSite> getSitesFromDatabase(ContentDatabaseInput item) throws SharePointClientException {
        DataBaseSitesRequest request = DataBaseSitesRequest.builder()
                .contentDatabaseId(item.contentDatabaseId())
                .webContentSoapUrl(item.webContentSoapUrl())
                .webApplication(item.webApplication())
                .build();
        return client.getContentDatabaseSites(request);
    }

}
