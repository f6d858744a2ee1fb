/*
 * Handles one incremental web input. It loads the web's metadata by GUID, resolves the web's
 * permissions (which may emit an ACL document), then hands a WebContext to the shared web
 * processor. Permissions are resolved before emitWeb so the context carries the role source that
 * applies to this web. A client failure at any step becomes an error emission, and a result is
 * still returned.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.sites;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.context.WebContext;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.WebPermissionResolver;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.CachedWebStorage;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebIncrementalInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Web;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebIncrementalProcessor extends Processor<WebIncrementalInput> {

    private static final Logger logger = LoggerFactory.getLogger(WebIncrementalProcessor.class);

    private final CachedWebStorage webClient;
    private final WebSharedProcessor webSharedProcessor;

    private final WebPermissionResolver webPermissionResolver;

    @Inject
    public WebIncrementalProcessor(CachedWebStorage webClient,
                                   WebSharedProcessor webSharedProcessor,
                                   WebPermissionResolver webPermissionResolver) {

        this.webClient = webClient;
        this.webSharedProcessor = webSharedProcessor;
        this.webPermissionResolver = webPermissionResolver;


    }

    @Override
    public FetchResult process(TypedEmitter ctx, WebIncrementalInput input) {
        String inputId = input.inputId();

        logger.trace("Processing input.id={}", inputId);
        try {
            // The web is found by site-collection URL plus web GUID, not by the web's own URL.
            Web web = requestSite(input);
            process(ctx, input, web);
        } catch (SharePointClientException e) {
            logger.error("Error while processing web-incremental [{}]", input, e);
            ctx.emitError(input, e.getMessage());
        }

        return ctx.newResult();
    }

    private Web requestSite(WebIncrementalInput input) throws SharePointClientException {
        Web web = webClient.getWebMetadataForWebGuid(input.siteCollectionURL(), input.webGuid());
        return web;
    }

    /**
     * Package-private overload for callers that already hold the Web; it skips the metadata
     * lookup.
     */
    void process(TypedEmitter ctx,
                 WebIncrementalInput input,
                 Web web) throws SharePointClientException {
        String siteUrl = input.siteUrl();
        logger.info("Processing incremental web {} with id {}", siteUrl, input.inputId());

        // Runs before the context is built because its result becomes currentInheritsRolesFrom;
        // for an inheriting web nothing is fetched and the input's inherited values are reused.
        PermissionsObject currentInheritsRolesFrom = webPermissionResolver.emitAngGetRoleAssignments(ctx, input, web);

        WebContext context = WebContext.builder()
                                    .emitter(ctx)
                                    .input(input)
                                    .web(web)
                                    .currentInheritsRolesFrom(currentInheritsRolesFrom)
                                    .build();

        // Emitting the web itself is delegated; a SharePointClientException thrown there
        // propagates to process and becomes an error.
        webSharedProcessor.emitWeb(context);


    }
}
