/*
 * Crawls one web from a WebCrawlInput. A web marked NoIndex or outside the path filter is skipped.
 * Otherwise its metadata is fetched, together with its sub sites unless app-only authentication is
 * used. It then resolves the web's role assignments, emits a candidate for each list and each sub
 * web, and hands the web itself to the shared web processor. All list and sub web candidates carry
 * the inheritance returned by the permission resolver. A SharePointClientException at any step is
 * logged and emitted as an error for the input.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.sites;

import com.ixsadex.connector.plugins.sharepoint.client.SOAPContent;
import com.ixsadex.connector.plugins.sharepoint.client.SPListClient;
import com.ixsadex.connector.plugins.sharepoint.client.SPWebClient;
import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context.WebContext;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.WebPermissionResolver;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.fetcher.validation.InputValidator;
import com.ixsadex.connector.plugins.sharepoint.fetcher.validation.ObjectTypeValidator;
import com.ixsadex.connector.plugins.sharepoint.input.lists.ListCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPListCollection;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.WebCollection;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crawls one web of a site collection: its permissions, its lists and the web itself.
 * <p>
 * Sub webs are not crawled from here, they are emitted as candidate inputs instead.
 */
public class WebProcessor extends Processor<WebCrawlInput> {

    private static final Logger logger = LoggerFactory.getLogger(WebProcessor.class);

    @Inject
    public WebProcessor(final SPWebClient webClient,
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

    private final SPWebClient webClient;
    private final SPListClient listClient;
    private final SOAPContent soapClient;
    private final WebSharedProcessor webSharedProcessor;
    private final InputValidator inputValidator;
    private final ObjectTypeValidator typeValidator;
    private final WebPermissionResolver webPermissionResolver;
    private final AuthChecker authChecker;

    /**
     * A skipped web fetches and emits nothing. A SharepointRuntimeException from the InnerProcess
     * constructor is not caught here and propagates.
     */
    @Override
    public FetchResult process(final TypedEmitter ctx, final WebCrawlInput input) {
        final String inputId = input.inputId();
        logger.trace("Processing input.id={}", inputId);
        try {
            if (shouldProcessWeb(input)) {
                final Web web = requestSite(input);
                final InnerProcess innerProcess = new InnerProcess(ctx, input, web);
                innerProcess.process();
            }
        } catch (SharePointClientException e) {
            logger.error("Error while processing web [{}]", input, e);
            ctx.emitError(input, ErrorText.of(e));
        }

        return ctx.newResult();
    }

    /**
     * @return {@code true} if the current site should be processed; if SOAP client reports "NoIndex=true"
     * or the web is excluded by a configured regex filter, {@code false} is returned.
     * @throws SharePointClientException if an error occurred while communicating with the SOAP API.
     */
    private boolean shouldProcessWeb(final WebCrawlInput input) throws SharePointClientException {
        final String siteUrl = input.siteUrl();

        // Only an explicit true skips the web. Comparing with Boolean.TRUE avoids unboxing a null
        // answer.
        if (Boolean.TRUE.equals(soapClient.siteHasNoIndex(input.siteUrl()))) {
            logger.info("Site {} has NoIndex=true, it not searchable. This site will not be fetched.", siteUrl);
            return false;
        }

        // The NoIndex check runs first, so a NoIndex web is skipped without consulting the regex
        // filter.
        if (!inputValidator.isPathIncluded(siteUrl)) {
            logger.info("Site {} is outside of regex filter. Skipping.", siteUrl);
            return false;
        }
        return true;
    }

    /**
     * @throws SharePointClientException if the site can't be fetched.
     */
    private Web requestSite(final WebCrawlInput input) throws SharePointClientException {
        final String siteUrl = input.siteUrl();

        // The web is addressed by its site collection URL plus its server-relative URL, not by
        // GUID as in the incremental processor.
        final Web web = webClient.getSiteMetadataForSiteUrl(
                input.siteCollectionURL(),
                input.serverRelativeUrl());

        // Sub sites are requested only when not using app-only authentication.
        if (!authChecker.isAppOnlyAuth()) {
            // The sub sites are attached to the web before InnerProcess reads its children to emit
            // sub web candidates.
            final WebCollection webs = webClient.getSubSites(input.siteCollectionURL(), siteUrl);
            web.setWebCollection(webs);
        }

        return web;
    }

    /**
     * Processes one fetched web.
     */
    class InnerProcess {

        private final TypedEmitter ctx;
        private final WebCrawlInput webInput;
        private final Web web;
        private final String webObjectIdentity;
        private final String inputId;
        private final String siteCollectionUrl;
        private final String siteUrl;

        public InnerProcess(final TypedEmitter ctx,
                            final WebCrawlInput webInput,
                            final Web web) {
            this.ctx = ctx;
            this.webInput = webInput;
            this.web = web;
            // A missing id throws a SharepointRuntimeException, which the
            // SharePointClientException catch in process does not handle.
            this.webObjectIdentity = web.objectIdentity.id()
                    .orElseThrow(() -> new SharepointRuntimeException("Invalid objectIdentity"));
            this.inputId = webInput.inputId();
            this.siteCollectionUrl = webInput.siteCollectionURL();
            this.siteUrl = webInput.siteUrl();
        }

        void process() throws SharePointClientException {
            logger.info("Processing web {} with id {}", siteUrl, inputId);

            // This resolver result is shared by the lists, the sub webs and the web context. All
            // of them therefore inherit from the same PermissionsObject.
            final PermissionsObject currentInheritsRolesFrom =
                    WebProcessor.this.webPermissionResolver.emitAndGetRoleAssignments(ctx, webInput, web);

            // The order is lists, then sub webs, then the web itself. If the list call fails, the
            // sub webs and the web are not emitted, but any list candidates emitted before the
            // failure remain.
            fetchLists(currentInheritsRolesFrom);

            processSubWebs(currentInheritsRolesFrom);

            final WebContext context = WebContext.builder()
                    .emitter(ctx)
                    .input(webInput)
                    .web(web)
                    .currentInheritsRolesFrom(currentInheritsRolesFrom)
                    .build();

            webSharedProcessor.emitWeb(context);
        }

        /**
         * Emits each sub web as a candidate web input that inherits the roles resolved for this web.
         */
        private void processSubWebs(final PermissionsObject currentInheritsRolesFrom) {
            // Each sub web candidate starts from this web's input builder. It then takes this
            // web's resolved inheritance and its own server-relative URL, GUID and parent identity
            // set.
            web.children().forEach(subSite -> {
                final WebCrawlInput candidate = WebCrawlInput.builder(webInput)
                        .inheritsRolesFrom(currentInheritsRolesFrom.inheritsRolesFrom())
                        .inheritsRolesFromUrl(currentInheritsRolesFrom.relativeUrl())
                        .parentSiteObjectIdentities(parentSiteObjectIdentities(subSite.webObjectIdentity()))
                        .serverRelativeUrl(subSite.serverRelativeUrl)
                        .webGuid(subSite.guid())
                        .build();
                ctx.emitCandidate(candidate::toCandidate);
            });
        }

        private void fetchLists(final PermissionsObject currentInheritsRolesFrom)
                throws SharePointClientException {
            // When list fetching is disabled for the configured types, the lists are not requested
            // at all.
            if (typeValidator.shouldFetchTypeList()) {
                final SPListCollection listCollection = listClient.getListsFromSite(
                        siteCollectionUrl,
                        siteUrl);
                // One candidate is emitted per list, carrying the list's GUID and object identity
                // with this web's resolved inheritance.
                for (SPList list : listCollection.lists()) {
                    final ListCrawlInput listCrawlInput = ListCrawlInput.builder(webInput)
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
         * Builds the child's parent identity set from the child's own identity plus every identity
         * in this input's set. For example, an input holding {S} and a child W1 give {W1, S}; W1's
         * child W2 then gets {W2, W1, S}. Because it is a set, duplicate identities collapse into
         * one entry.
         */
        private Set<String> parentSiteObjectIdentities(final String childWebObjectIdentity) {
            final Set<String> parentSiteObjectIdentities = new HashSet<>();
            parentSiteObjectIdentities.add(childWebObjectIdentity);
            parentSiteObjectIdentities.addAll(webInput.parentSiteObjectIdentities());
            return parentSiteObjectIdentities;
        }

    }

}
