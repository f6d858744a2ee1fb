/*
 * Processes one site-collection crawl input. Collections on another host, or flagged as not
 * indexed, are skipped; otherwise the collection's metadata is loaded and handed to
 * InnerProcessor. InnerProcessor resolves the object identity and site GUID up front. Its
 * process() optionally exports taxonomies, emits user and group page candidates and role
 * definitions, then emits a web candidate for the collection's own web when sites are included. It
 * ends with a checkpoint when the metadata carries a change token. Client failures become an error
 * emission, and a result is still returned.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.sites;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SOAPContent;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SPWebClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.sites.inner.RoleDefinitionInnerProcessor;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.sites.inner.TaxonomyInnerProcessor;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.acls.GroupPageCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.acls.UserPageCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteCollectionProcessor extends Processor<SiteCollectionCrawlInput> {
    private static final Logger logger = LoggerFactory.getLogger(SiteCollectionProcessor.class);
    private final SharepointConfig sharepointConfig;
    private final SPWebClient webClient;
    private final RoleDefinitionInnerProcessor permissionsHandler;
    private final SOAPContent soapClient;
    private final TaxonomyInnerProcessor taxonomyInnerProcessor;

    @Inject
    public SiteCollectionProcessor(SharepointConfig sharepointConfig,
                                   SPWebClient webClient,
                                   SOAPContent soapClient,
                                   TaxonomyInnerProcessor taxonomyInnerProcessor,
                                   RoleDefinitionInnerProcessor permissionsHandler) {

        this.sharepointConfig = sharepointConfig;
        this.permissionsHandler = permissionsHandler;
        this.webClient = webClient;
        this.soapClient = soapClient;
        this.taxonomyInnerProcessor = taxonomyInnerProcessor;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, SiteCollectionCrawlInput input) {
        String inputId = input.inputId();

        logger.trace("Processing input.id={}", inputId);

        // Only SharePointClientException is caught; a SharepointRuntimeException from
        // InnerProcessor's constructor, or any other runtime failure, leaves this method without
        // emitting an error.
        try {
            fetchSite(ctx, input);
        } catch (SharePointClientException e) {
            logger.error("Error while processing site collection {}", input.siteCollectionURL(), e);
            ctx.emitError(input, e.getMessage());
        }

        // Returned after both success and a handled failure, so a failed collection still yields a
        // result next to its emitted error.
        return ctx.newResult();
    }

    private void fetchSite(TypedEmitter ctx, SiteCollectionCrawlInput input) throws SharePointClientException {
        // Checked before any SharePoint client call; the skip is logged at info and emits no
        // error.
        if (!input.onSameHost()) {
            logger.info("Site collection {} is not within web application {}. Ignoring.", input.siteCollectionURL(), input.webApplication());
            return;
        }

        // A collection flagged by siteHasNoIndex is skipped entirely, including its users, groups,
        // role definitions and checkpoint.
        if (soapClient.siteHasNoIndex(input.siteCollectionURL())) {
            logger.info("SiteCollection {} it not searchable. This will not be fetched", input.siteCollectionURL());
            return;
        }

        innerProcessor(ctx, input).process();
    }

    private InnerProcessor innerProcessor(TypedEmitter ctx, SiteCollectionCrawlInput input) throws SharePointClientException {
        // Metadata is fetched once and shared by every emission in InnerProcessor; a failure here
        // reaches process as a client exception.
        Web siteCollection = webClient.getSiteCollectionMetadata(input.siteCollectionURL());
        return new InnerProcessor(ctx, input, siteCollection);
    }

    /**
     * Non-static inner class, so it reads the outer processor's config and collaborators; one
     * instance per process call holds that call's state.
     */
    class InnerProcessor {

        private final TypedEmitter ctx;
        private final SiteCollectionCrawlInput input;
        private final Web siteCollection;
        private final String objectIdentity;
        private final Set<SharepointObjectType> includedObjectTypes;
        private final String siteGuid;


        InnerProcessor(TypedEmitter ctx,
                       SiteCollectionCrawlInput input,
                       Web siteCollection) {

            this.ctx = ctx;
            this.input = input;
            this.siteCollection = siteCollection;
            // Both identity parts must be present; an absent id or site GUID aborts construction
            // with SharepointRuntimeException before anything is emitted.
            this.objectIdentity = siteCollection.objectIdentity.id()
                    .orElseThrow(() -> new SharepointRuntimeException("Invalid objectIdentity"));
            this.siteGuid = siteCollection.objectIdentity.siteGuid()
                    .orElseThrow(() -> new SharepointRuntimeException("Invalid siteGuid"));
            // Computed once per input from config; an unknown type name throws here, also before
            // anything is emitted.
            this.includedObjectTypes = getIncludedTypes();
        }

        void process() {
            String siteCollectionUrl = input.siteCollectionURL();
            String webApplicationUrl = input.webApplication();

            // Taxonomy export runs before any candidate is emitted, and only when the
            // fetchTaxonomies property is enabled.
            if (sharepointConfig.properties().fetchTaxonomies()) {
                taxonomyInnerProcessor.exportTaxonomies(siteCollectionUrl);
            }
            UserPageCrawlInput userPageCrawlInput = UserPageCrawlInput.builder(input)
                                                        .siteCollectionObjectIdentity(objectIdentity)
                                                        .siteGuid(siteGuid)
                                                        .build();

            GroupPageCrawlInput groupPageCrawlInput = GroupPageCrawlInput.builder(input)
                                                        .siteCollectionObjectIdentity(objectIdentity)
                                                        .siteGuid(siteGuid)
                                                        .build();

            // User and group page candidates are emitted regardless of the included object types.
            ctx.emitCandidate(userPageCrawlInput::toCandidate);
            ctx.emitCandidate(groupPageCrawlInput::toCandidate);
            // Role definitions are taken from the already loaded metadata and keyed by the
            // site-collection identity.
            permissionsHandler.emitRoleDefinition(ctx, objectIdentity, siteCollection.roleDefinitions());

            // An empty filter counts as including every type; for example a configured "site"
            // upper-cases to SITE and passes, while a list naming only other types skips the web
            // candidate.
            if (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.SITE)) {
                String inheritRolesFrom = objectIdentity;

                // The collection's own web starts with the collection as its role source, its only
                // parent identity and its inherited URL, the collection path.
                WebCrawlInput candidate = WebCrawlInput.builder(input)
                        .inheritsRolesFrom(inheritRolesFrom)
                        .inheritsRolesFromUrl(input.siteCollectionPath())
                        .parentSiteObjectIdentities(Set.of(objectIdentity))
                        .siteCollectionPath(input.siteCollectionPath())
                        .serverRelativeUrl(siteCollection.serverRelativeUrl)
                        .siteCollectionObjectIdentity(objectIdentity)
                        .webGuid(siteCollection.guid())
                        .siteGuid(siteGuid)
                        .build();
                ctx.emitCandidate(candidate::toCandidate);
            }

            // The checkpoint bundles the change token with the collection and web-application
            // URLs, the identity and the site GUID; without a token none is emitted.
            siteCollection.objectIdentity.changedToken().ifPresent(t -> {
                CheckPointInput checkpoint = CheckPointInput.builder(input)
                        .changeToken(t)
                        .siteCollectionUrl(siteCollectionUrl)
                        .siteCollectionObjectIdentity(objectIdentity)
                        .webApplicationUrl(webApplicationUrl)
                        .siteGuid(siteGuid)
                        .build();
                logger.info("Emitting checkpoint.id={} of site-collection={}", checkpoint.inputId(), siteCollectionUrl);
                ctx.emitCheckpoint(checkpoint::toCheckpoint);
            });

        }

        private Set<SharepointObjectType> getIncludedTypes() {
            // A null includedObjectTypes property is treated as an empty list, which process reads
            // as no filter.
            List<String> included = sharepointConfig.properties().includedObjectTypes() == null?
                                        Collections.emptyList():
                                        sharepointConfig.properties().includedObjectTypes();
            // Names are upper-cased before the enum lookup, so "site" maps to SITE; an unknown
            // name makes valueOf throw IllegalArgumentException, and duplicates collapse in the
            // set.
            return included.stream()
                    .map(include -> SharepointObjectType.valueOf(StringUtils.upperCase(include)))
                    .collect(Collectors.toSet());
        }

    }


}
