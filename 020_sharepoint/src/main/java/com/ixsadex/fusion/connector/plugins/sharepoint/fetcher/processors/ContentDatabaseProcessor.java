/*
 * Lists a content database for the first time. It fetches all sites through the SOAP client and
 * emits a SiteCollectionCrawlInput candidate for each site whose URL path passes the regex filter.
 * It then emits a ContentDBCheckpointInput holding every site GUID, which
 * ContentDatabaseCheckpointProcessor later compares against to find new sites. If the client
 * fails, an error is emitted, and no candidate or checkpoint is emitted because the fetch comes
 * first.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.DataBaseSitesRequest;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SOAPContent;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.RegexConfigFilterer;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.ContentDBCheckpointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.ContentDatabaseInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ContentDatabaseProcessor extends Processor<ContentDatabaseInput> {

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
            List<ContentDatabaseSite> databases = getSitesFromDatabase(input);

            // ContentDatabaseSite does not override equals, so this set keeps sites by identity
            // and does not merge two entries that have the same URL or GUID.
            Set<ContentDatabaseSite> filtered = databases.stream().filter(siteCollection -> filterer.isIncluded(SharePointURIs.getPath(siteCollection.url()))).collect(Collectors.toSet());
            filtered.forEach(siteCollection -> emitSiteCollectionCandidate(ctx, input, siteCollection));

            // The checkpoint records the GUIDs of all fetched sites, including those the filter
            // excluded, so later incremental runs do not treat them as new.
            emitCheckpoint(ctx, input, databases);
        } catch (SharePointClientException e) {
            log.error("Problem getting content Database from url={}", input.webContentSoapUrl(), e);
            ctx.emitError(input, e.getMessage());
        }

        return ctx.newResult();
    }

    private void emitCheckpoint(TypedEmitter ctx, ContentDatabaseInput input, List<ContentDatabaseSite> databases) {
        ContentDBCheckpointInput checkpoint = ContentDBCheckpointInput.builder(input)
                .siteCollections(databases.stream().map(ContentDatabaseSite::guid).collect(Collectors.toSet()))
                .build();
        ctx.emitCheckpoint(checkpoint::toCheckpoint);
    }

    /**
     * A failure on one site is logged and swallowed here, so the other sites still get their
     * candidates and the checkpoint is still emitted.
     */
    private void emitSiteCollectionCandidate(TypedEmitter ctx, ContentDatabaseInput input, ContentDatabaseSite siteCollection) {
        try {
            // Sets the same three fields as the incremental processor: same-host flag, root URL as
            // web application, and site path.
            SiteCollectionCrawlInput candidate = SiteCollectionCrawlInput.builder(input)
                    .onSameHost(SharePointURIs.sameHost(input.webApplication(), siteCollection.url()))
                    .webApplication(SharePointURIs.getRootUrl(siteCollection.url()))
                    .siteCollectionPath(SharePointURIs.getPath(siteCollection.url()))
                    .build();
            log.trace("Emitting candidate={} from site-collection={}", candidate, siteCollection);
            ctx.emitCandidate(candidate::toCandidate);
        } catch (SharePointException e) {
            log.error("Error while getting root URL in site collection [{}]", siteCollection.url(), e);
        }
    }

    private List<ContentDatabaseSite> getSitesFromDatabase(ContentDatabaseInput item) throws SharePointClientException {
        DataBaseSitesRequest request = DataBaseSitesRequest.builder()
                .contentDatabaseId(item.contentDatabaseId())
                .webContentSoapUrl(item.webContentSoapUrl())
                .webApplication(item.webApplication())
                .build();
        return client.getContentDatabaseSites(request);
    }
}
