package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.SharePointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.SiteCollectionsPageInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.VirtualServerInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.WebAppInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;

import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * The {@link WebAppProcessor} class is responsible for
 * processing the different types of site collection that can be tracked.
 * 1. Site collections configured explicitly in the web application configuration
 * 2. SharePoint Online, where a SiteCollectionsPageInput is emitted
 * 3. Otherwise a VirtualServerInput is emitted to list the content databases via SOAP
 */
@Slf4j
public class WebAppProcessor extends Processor<WebAppInput> {

    private final SharepointConfig config;
    private final AuthChecker authChecker;

    /**
     * Creates a new instance of {@link WebAppProcessor} using the provided
     * configuration and auth checker
     *
     * @param config      A {@link SharepointConfig}
     * @param authChecker The {@link AuthChecker}
     */
    @Inject
    public WebAppProcessor(SharepointConfig config, AuthChecker authChecker) {
        this.config = config;
        this.authChecker = authChecker;
    }

    /**
     * Processes inputs with configured type web application
     * by emitting several candidates based on the web application configuration
     * For example, if configuration already defines site collections then those will be processed
     * by this method, if the source is SharePoint Online then
     * SiteCollectionsPageInput will be emitted
     * otherwise a VirtualServerInput will be emitted
     *
     * @param ctx   {@link TypedEmitter} use to emit and prepare {@link FetchResult}
     * @param input {@link WebAppInput} input
     * @return FetchResult
     */
    @Override
    public FetchResult process(TypedEmitter ctx, WebAppInput input) {
        String inputId = input.inputId();
        log.trace("Processing input.id={}", inputId);
        // Site collections listed in the configuration take precedence. Discovery runs only when
        // that list is empty, and the two paths never both run for one input.
        return processSiteCollections(ctx, input)
                .orElseGet(() -> handleAllSiteCollections(ctx, input));
    }

    private Optional<FetchResult> processSiteCollections(TypedEmitter ctx, WebAppInput input) {
        // An empty list is what switches to discovery. There is no separate flag.
        if (config.properties().webApplication().siteCollections().isEmpty()) {
            return Optional.empty();
        }
        config.properties().webApplication()
                .siteCollections()
                .forEach(siteCollection -> {
                    // Each configured entry is used directly as the collection path. It is marked
                    // as being on the web application's host and, unlike discovered collections,
                    // is not passed through the regex filterer.
                    SiteCollectionCrawlInput candidate = SiteCollectionCrawlInput.builder(input)
                            .siteCollectionPath(siteCollection)
                            .onSameHost(true)
                            .build();
                    log.debug("Emitting site.collection.id={} from web.app={}", candidate.inputId(), input.inputId());
                    ctx.emitCandidate(candidate::toCandidate);
                });
        return Optional.of(ctx.newResult());
    }

    private FetchResult handleAllSiteCollections(TypedEmitter ctx, WebAppInput input) {
        SharePointInput candidate;
        // For SharePoint Online, SiteCollectionsProcessor handles the page input and picks OAuth
        // or the Online client itself. Otherwise VirtualServerProcessor handles the input and
        // lists content databases over SOAP.
        if (authChecker.isSharepointOnline()) {
            candidate = SiteCollectionsPageInput.builder(input).build();
            log.info("Continue crawl process with OAuth flow.");
        } else {
            candidate = VirtualServerInput.builder(input)
                    .webContentSoapUrl(input.webContentSoapUrl())
                    .build();
        }
        String candidateId = candidate.inputId();
        log.debug("Emitting candidate={}", candidateId);
        // Exactly one candidate is emitted on this path, whichever branch built it.
        ctx.emitCandidate(candidate::toCandidate);
        return ctx.newResult();
    }
}
