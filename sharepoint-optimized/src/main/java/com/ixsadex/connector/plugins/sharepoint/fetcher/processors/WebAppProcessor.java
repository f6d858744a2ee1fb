/*
 * Turns a web application input into the next crawl candidates. If site collection paths are
 * configured, one same-host site collection crawl candidate is emitted per path. Otherwise a
 * single candidate is emitted to discover all site collections. Both paths emit first and then
 * return the emitter's new result.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.input.SharePointInput;
import com.ixsadex.connector.plugins.sharepoint.input.SiteCollectionsPageInput;
import com.ixsadex.connector.plugins.sharepoint.input.VirtualServerInput;
import com.ixsadex.connector.plugins.sharepoint.input.WebAppInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WebAppProcessor extends Processor<WebAppInput> {
    private final SharepointConfig config;
    private final AuthChecker authChecker;

    @Inject
    public WebAppProcessor(final SharepointConfig config, final AuthChecker authChecker) {
        this.config = config;
        this.authChecker = authChecker;
    }

    @Override
    public FetchResult process(final TypedEmitter ctx,
                               final WebAppInput input) {

        final String inputId = input.inputId();
        log.trace("Processing input.id={}", inputId);

        // The lambda runs only when the configured-path branch returns empty, so a single input
        // never takes both branches.
        return processSiteCollections(ctx, input).orElseGet(() -> handleAllSiteCollections(ctx, input));
    }

    private Optional<FetchResult> processSiteCollections(final TypedEmitter ctx,
                                                         final WebAppInput input) {
        // An empty list returns no result, which makes the caller fall back to discovering every
        // site collection.
        if (this.config.properties().webApplication().siteCollections().isEmpty()) {
            return Optional.empty();
        }

        this.config.properties().webApplication().siteCollections().forEach(siteCollection -> {
            final SiteCollectionCrawlInput candidate =
                    SiteCollectionCrawlInput.builder(input).siteCollectionPath(siteCollection).onSameHost(true).build();
            log.debug("Emitting site.collection.id={} from web.app={}", candidate.inputId(), input.inputId());
            ctx.emitCandidate(candidate::toCandidate);
        });

        return Optional.of(ctx.newResult());
    }

    private FetchResult handleAllSiteCollections(TypedEmitter ctx, WebAppInput input) {
        SharePointInput candidate;

        // For SharePoint Online, discovery uses a paged site collection listing. Otherwise it uses
        // a virtual server input that carries the web content SOAP URL.
        if (this.authChecker.isSharepointOnline()) {
            candidate = SiteCollectionsPageInput.builder(input).build();
            log.info("Continue crawl process with OAuth flow.");
        } else {
            candidate = VirtualServerInput.builder(input).webContentSoapUrl(input.webContentSoapUrl()).build();
        }

        final String candidateId = candidate.inputId();
        log.debug("Emitting candidate={}", candidateId);
        ctx.emitCandidate(candidate::toCandidate);

        return ctx.newResult();
    }

}
