/*
 * Crawls one SharePoint web described by a WebCrawlInput. It first skips the site when the SOAP
 * client reports NoIndex or when the input validator excludes its URL. Otherwise it fetches the
 * web's metadata and, unless app-only authentication is in use, its sub-sites. InnerProcess then
 * gets a PermissionsObject from the permission resolver and passes it to three steps in order:
 * list candidates, one candidate per child web, and finally the web's own document through
 * WebSharedProcessor. A SharePointClientException from any step is logged and emitted as an error
 * for the input instead of being thrown.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.sites;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SOAPContent;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SPListClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SPWebClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.context.WebContext;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.WebPermissionResolver;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation.InputValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation.ObjectTypeValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.lists.ListCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.SPListCollection;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.WebCollection;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WebProcessor extends Processor<WebCrawlInput> {

    private final SPWebClient webClient;
    private final SPListClient listClient;
    private final SOAPContent soapClient;

    private final WebSharedProcessor webSharedProcessor;
    private final InputValidator inputValidator;
    private final ObjectTypeValidator typeValidator;
    private final WebPermissionResolver webPermissionResolver;
    private final AuthChecker authChecker;

    @Inject
    public WebProcessor(
        final SPWebClient webClient,
        final SPListClient listClient,
        final SOAPContent soapClient,
        final WebSharedProcessor webSharedProcessor,
        final InputValidator inputValidator,
        final WebPermissionResolver webPermissionResolver,
        final ObjectTypeValidator typeValidator,
        final AuthChecker authChecker) {
        this.webClient = webClient;
        this.listClient = listClient;
        this.soapClient = soapClient;
        this.webSharedProcessor = webSharedProcessor;
        this.inputValidator = inputValidator;
        this.typeValidator = typeValidator;
        this.webPermissionResolver = webPermissionResolver;
        this.authChecker = authChecker;
    }

    @Override
    public FetchResult process(final TypedEmitter ctx, final WebCrawlInput input) {
        final String inputId = input.inputId();
        log.trace("Processing input.id={}", inputId);

        try {
            if (shouldProcessWeb(input)) {
                final Web web = requestSite(input);
                WebProcessor.InnerProcess innerProcess = new WebProcessor.InnerProcess(ctx, input, web);
                innerProcess.process();
            }
        } catch (SharePointClientException e) {
            log.error("Error while processing web [{}]", input, e);
            ctx.emitError(input, e.getMessage());
        }
        return ctx.newResult();
    }

    private boolean shouldProcessWeb(final WebCrawlInput input) throws SharePointClientException {
        String siteUrl = input.siteUrl();
        // Boolean.TRUE.equals treats a null answer from the SOAP client like false, so such a site
        // is still fetched.
        if (Boolean.TRUE.equals(soapClient.siteHasNoIndex(input.siteUrl()))) {
            //Skipping NoIndex sites ( Not searchable )
            log.info("Site {} has NoIndex=true, it not searchable. This site will not be fetched.", siteUrl);
            return false;
        }
        // The path filter runs only after the NoIndex check, so a NoIndex site is skipped even
        // when its URL matches.
        if (!inputValidator.isPathIncluded(siteUrl)) {
            log.info("Site {} is outside of regex filter. Skipping.", siteUrl);
            return false;
        }
        return true;
    }

    private Web requestSite(final WebCrawlInput input) throws SharePointClientException {
        String siteUrl = input.siteUrl();
        // Metadata is looked up by collection URL plus server-relative URL, while sub-sites are
        // looked up by the full site URL.
        final Web web = webClient.getSiteMetadataForSiteUrl(input.siteCollectionURL(), input.serverRelativeUrl());
        // Under app-only authentication the sub-site request is never made, and the web keeps
        // whatever collection the metadata call left on it.
        if (!authChecker.isAppOnlyAuth()) {
            WebCollection webs = webClient.getSubSites(input.siteCollectionURL(), siteUrl);
            web.setWebCollection(webs);
        }
        return web;
    }

    /**
     * Holds the per-call emitter, input and web so the helper methods share them without passing
     * parameters; process creates a new instance for each call.
     */
    class InnerProcess {

        private final TypedEmitter ctx;

        private final WebCrawlInput webInput;
        private final Web web;
        private final String webObjectIdentity;

        private final String inputId;
        private final String siteCollectionUrl;
        private final String siteUrl;

        public InnerProcess(
            final TypedEmitter ctx,
            final WebCrawlInput webInput,
            final Web web) {

            this.ctx = ctx;
            this.webInput = webInput;
            this.web = web;
            // The web must carry an object identity id. Without one, the constructor throws
            // SharepointRuntimeException before anything is emitted for this web.
            this.webObjectIdentity = web.objectIdentity
                .id()
                .orElseThrow(() -> new SharepointRuntimeException("Invalid objectIdentity"));
            this.inputId = webInput.inputId();
            this.siteCollectionUrl = webInput.siteCollectionURL();
            this.siteUrl = webInput.siteUrl();
        }

        void process() throws SharePointClientException {
            log.info("Processing web {} with id {}", siteUrl, inputId);

            // Resolved first because lists, sub-webs and the web document all take their
            // inheritance data from this object.
            PermissionsObject currentInheritsRolesFrom = webPermissionResolver.emitAngGetRoleAssignments(
                ctx, webInput, web);

            fetchLists(currentInheritsRolesFrom);

            // If fetchLists throws, no sub-web candidates and no web document are emitted for this
            // web.
            processSubWebs(currentInheritsRolesFrom);

            WebContext context = WebContext.builder()
                .emitter(ctx)
                .input(webInput)
                .web(web)
                .currentInheritsRolesFrom(currentInheritsRolesFrom)
                .build();
            webSharedProcessor.emitWeb(context);
        }

        private void processSubWebs(final PermissionsObject currentInheritsRolesFrom) {
            web.children().forEach(subSite -> {
                // Each child candidate starts as a copy of this input. It then replaces the
                // inheritance source, parent identities, server-relative URL and guid with the
                // child's values.
                WebCrawlInput candidate = WebCrawlInput
                    .builder(webInput)
                    .inheritsRolesFrom(currentInheritsRolesFrom.inheritsRolesFrom())
                    .inheritsRolesFromUrl(currentInheritsRolesFrom.relativeUrl())
                    .parentSiteObjectIdentities(parentSiteObjectIdentities(subSite.webObjectIdentity()))
                    .serverRelativeUrl(subSite.serverRelativeUrl)
                    .webGuid(subSite.guid())
                    .build();
                // Passes a method reference, so the emitter obtains the candidate itself.
                ctx.emitCandidate(candidate::toCandidate);
            });
        }

        private void fetchLists(final PermissionsObject currentInheritsRolesFrom) throws SharePointClientException {
            // When list fetching is off, the list client is not called and no list candidates are
            // emitted.
            if (typeValidator.shouldFetchTypeList()) {
                SPListCollection listCollection = listClient.getListsFromSite(siteCollectionUrl, siteUrl);
                for (final SPList list : listCollection.lists()) {
                    ListCrawlInput listCrawlInput = ListCrawlInput.builder(webInput)
                        .listGuid(list.guid())
                        .inheritsRolesFrom(currentInheritsRolesFrom.inheritsRolesFrom())
                        .inheritsRolesFromUrl(currentInheritsRolesFrom.relativeUrl())
                        .objectIdentity(list.listObjectIdentity())
                        .build();

                    ctx.emitCandidate(listCrawlInput::toCandidate);
                }
            }
        }

        /**
         * Example: for child identity "c" and input parents {"a","b"}, the result is
         * {"a","b","c"}. Because the result is a HashSet, duplicates collapse and order is not
         * kept. The child's own identity is added, not the current web's.
         */
        private Set<String> parentSiteObjectIdentities(final String childWebObjectIdentity) {
            final Set<String> parentSiteObjectIdentities = new HashSet<>();
            parentSiteObjectIdentities.add(childWebObjectIdentity);
            parentSiteObjectIdentities.addAll(webInput.parentSiteObjectIdentities());
            return parentSiteObjectIdentities;
        }
    }
}
