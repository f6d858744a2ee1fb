/*
 * Fetches the metadata of one web by its site collection URL and web GUID from cached web storage,
 * resolves its role assignments and hands the web to the shared web processor. Unlike
 * WebProcessor, it emits no lists and no sub web candidates. A SharePointClientException from the
 * fetch, the role resolution or the shared emit is logged and emitted as an error for this input.
 * A new result is returned either way.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.sites;

import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context.WebContext;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.WebPermissionResolver;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.CachedWebStorage;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebIncrementalInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Similar to {@link WebProcessor} except that it does not iterate through subsites.
 */
public class WebIncrementalProcessor extends Processor<WebIncrementalInput> {

    private static final Logger logger = LoggerFactory.getLogger(WebIncrementalProcessor.class);

    @Inject
    public WebIncrementalProcessor(final CachedWebStorage webClient,
                                   final WebSharedProcessor webSharedProcessor,
                                   final WebPermissionResolver webPermissionResolver) {
        this.webClient = webClient;
        this.webSharedProcessor = webSharedProcessor;
        this.webPermissionResolver = webPermissionResolver;
    }

    private final CachedWebStorage webClient;
    private final WebSharedProcessor webSharedProcessor;
    private final WebPermissionResolver webPermissionResolver;

    /**
     * Only SharePointClientException is caught; any other exception leaves this method without an
     * error being emitted for the input.
     */
    @Override
    public FetchResult process(final TypedEmitter ctx, final WebIncrementalInput input) {
        final String inputId = input.inputId();
        logger.trace("Processing input.id={}", inputId);
        try {
            // requestSite and the inner process both declare SharePointClientException, so a
            // failure in either step ends up in the same catch and the web is not emitted.
            final Web web = requestSite(input);

            process(ctx, input, web);
        } catch (SharePointClientException e) {
            logger.error("Error while processing web-incremental [{}]", input, e);
            ctx.emitError(input, ErrorText.of(e));
        }

        return ctx.newResult();
    }

    /**
     * @throws SharePointClientException if the site can't be fetched.
     */
    private Web requestSite(final WebIncrementalInput input) throws SharePointClientException {
        // The web is looked up by its GUID within the site collection rather than by its URL.
        return webClient.getWebMetadataForWebGuid(input.siteCollectionURL(), input.webGuid());
    }

    /**
     * Role assignments are resolved before the context is built because the context carries the
     * resolver's result as the current role inheritance of the web.
     */
    void process(final TypedEmitter ctx,
                 final WebIncrementalInput input,
                 final Web web) throws SharePointClientException {
        final String siteUrl = input.siteUrl();

        logger.info("Processing incremental web {} with id {}", siteUrl, input.inputId());

        final PermissionsObject currentInheritsRolesFrom =
                webPermissionResolver.emitAndGetRoleAssignments(ctx, input, web);

        final WebContext context = WebContext.builder()
                .emitter(ctx)
                .input(input)
                .web(web)
                .currentInheritsRolesFrom(currentInheritsRolesFrom)
                .build();

        webSharedProcessor.emitWeb(context);
    }

}
