package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.sites;

import com.ixsadex.connector.plugins.sharepoint.client.SOAPContent;
import com.ixsadex.connector.plugins.sharepoint.client.SPWebClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.exception.SiteCollectionErrorText;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.sites.inner.RoleDefinitionInnerProcessor;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.sites.inner.TaxonomyInnerProcessor;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.SiteCollectionScopeCheck;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.ScopeErrorInput;
import com.ixsadex.connector.plugins.sharepoint.input.acls.GroupPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.input.acls.UserPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crawls one SharePoint site collection.
 * <p>
 * The processor resolves the site collection metadata, emits the user and group crawls and the role
 * definitions of the collection when ACL fetching is enabled, emits a crawl input for the root web
 * and stores the change token of the collection as a checkpoint.
 * <p>
 * A site collection that was fetched has its stored row cleared; a failure stores the input for a
 * retry and reports the error.
 */
public class SiteCollectionProcessor extends Processor<SiteCollectionCrawlInput> {

    private static final Logger logger = LoggerFactory.getLogger(SiteCollectionProcessor.class);

    private static final String SITE_COLLECTION_FAILED_LOG = "Error while processing site collection {}: {}";

    @Inject
    public SiteCollectionProcessor(final SharepointConfig sharepointConfig,
                                   final SPWebClient webClient,
                                   final SOAPContent soapClient,
                                   final TaxonomyInnerProcessor taxonomyInnerProcessor,
                                   final RoleDefinitionInnerProcessor permissionsHandler) {
        this.sharepointConfig = sharepointConfig;
        // The ACL setting is read once, so every input this instance handles follows the same
        // choice, including whether user, group and role definition inputs are emitted.
        this.aclFetchingEnabled = SharepointUtil.isAclFetchingEnabled(sharepointConfig);
        this.permissionsHandler = permissionsHandler;
        this.webClient = webClient;
        this.soapClient = soapClient;
        this.taxonomyInnerProcessor = taxonomyInnerProcessor;
        this.scopeCheck = new SiteCollectionScopeCheck(sharepointConfig);
    }

    private final SharepointConfig sharepointConfig;
    private final boolean aclFetchingEnabled;
    private final SPWebClient webClient;
    private final RoleDefinitionInnerProcessor permissionsHandler;
    private final SOAPContent soapClient;
    private final TaxonomyInnerProcessor taxonomyInnerProcessor;
    private final SiteCollectionScopeCheck scopeCheck;

    @Override
    public FetchResult process(final TypedEmitter ctx, final SiteCollectionCrawlInput input) {
        // An input of a site collection that the current configuration no longer crawls is obsolete:
        // its stored row is cleared and nothing is crawled.
        Optional<String> outOfScope = scopeCheck.outOfScopeReason(input);
        if (outOfScope.isPresent()) {
            logger.warn("Site collection {} is out of scope ({}); its stored row is cleared and nothing is crawled.",
                    input.siteCollectionPath(), outOfScope.get());
            // An out-of-scope input only has its row cleared: no checkpoint is stored and no error
            // is reported, so it is not retried.
            ctx.emitDeleteSkipContent(input::deleteCurrent);
            return ctx.newResult();
        }

        final String inputId = input.inputId();
        logger.trace("Processing input.id={}", inputId);
        // This stays false when fetchSite throws, so a failed collection keeps its row and is
        // stored for a retry by the catch block instead.
        boolean finished = false;
        try {
            finished = fetchSite(ctx, input);
        } catch (Exception e) {
            logger.error("Error while processing site collection {}", input.siteCollectionURL(), e);
            // The text is built only when the report is emitted, inside the guarded block of
            // storeAndReport, so a failure while formatting it cannot escape this handler.
            storeAndReport(ctx, input, () -> SiteCollectionErrorText.siteCollection(input.siteCollectionURL(), e));
        }
        // The row is cleared outside the try block, and clearOwnRow catches its own failures, so a
        // failed delete is never reported as a failed crawl.
        if (finished) {
            clearOwnRow(ctx, input);
        }
        return ctx.newResult();
    }

    private void clearOwnRow(TypedEmitter ctx, SiteCollectionCrawlInput input) {
        try {
            ctx.emitDeleteSkipContent(input::deleteCurrent);
        } catch (Exception e) {
            // Only the exception type is logged; the row stays in place and the result is still
            // returned.
            logger.error("Could not clear the row of site collection {} ({})",
                    input.siteCollectionURL(), e.getClass().getSimpleName());
        }
    }

    // Stores the input for a retry and reports the failure; failures of either step are logged by exception type only.
    private void storeAndReport(TypedEmitter ctx, SiteCollectionCrawlInput input, Supplier<String> text) {
        try {
            // Storing and reporting sit in separate try blocks, so a failed store still lets the
            // error be reported, and the reverse.
            ctx.emitCheckpoint(input::toCheckpoint);
        } catch (Exception e) {
            logger.error("Could not store the input of site collection {} for a retry ({})",
                    input.siteCollectionURL(), e.getClass().getSimpleName());
        }
        try {
            // The same text goes into the stored error input and into the emitted message.
            final String reportText = text.get();
            ctx.emitError(
                    ScopeErrorInput.builder(input)
                            .stage("site-collection-crawl")
                            .scopeKey(input.siteCollectionURL())
                            .errorMessage(reportText)
                            .build(),
                    reportText);
        } catch (Exception e) {
            logger.error("Could not report the failure of site collection {} ({})",
                    input.siteCollectionURL(), e.getClass().getSimpleName());
        }
    }

    /**
     * @return {@code true} if the site collection was fetched and its stored row can be cleared,
     *         {@code false} if it was not fetched (foreign host, protected by the NoIndex marker,
     *         failed metadata call) and its stored row must be kept.
     */
    private boolean fetchSite(final TypedEmitter ctx,
                              final SiteCollectionCrawlInput input) throws SharePointClientException {
        // Ignore the site collection not belonging to the current web application.
        if (!input.onSameHost()) {
            logger.info("Site collection {} is not within web application {}. Ignoring.",
                    input.siteCollectionURL(), input.webApplication());
            // A collection on another host keeps its row but is neither stored for a retry nor
            // reported as an error.
            return false;
        }

        // A site collection protected by the NoIndex marker is not searchable and is ignored.
        if (soapClient.siteHasNoIndex(input.siteCollectionURL())) {
            logger.info("SiteCollection {} it not searchable. This will not be fetched", input.siteCollectionURL());
            return false;
        }

        final Optional<InnerProcessor> inner = innerProcessor(ctx, input);
        // On an empty result innerProcessor has already stored and reported the failure, so
        // returning false adds no second report.
        if (inner.isEmpty()) {
            return false;
        }

        // Exceptions from the emitters propagate to the catch block in process, which stores the
        // input for a retry and reports it.
        inner.get().process();

        return true;
    }

    /**
     * Creates the inner processor of the site collection.
     * <p>
     * Any failure of the underlying call or of the answer stops the crawl of the site collection at
     * this point: without the metadata of the site collection neither its webs nor its permissions
     * can be fetched, so an incomplete answer is reported instead of crawling with missing identities.
     *
     * @return {@link Optional#empty()} if the site collection could not be crawled and its stored row
     *         must be kept, the inner processor otherwise.
     */
    private Optional<InnerProcessor> innerProcessor(final TypedEmitter ctx, final SiteCollectionCrawlInput input) {
        final Web siteCollection;
        try {
            // This call is guarded here rather than in process, so a metadata failure is reported
            // with its own text and ends the crawl without reaching the identity check.
            siteCollection = webClient.getSiteCollectionMetadata(input.siteCollectionURL());
        } catch (Exception e) {
            logger.error(SITE_COLLECTION_FAILED_LOG,
                    input.siteCollectionURL(), SiteCollectionErrorText.siteCollection(input.siteCollectionURL(), e));
            // The stack trace is logged only at debug level; the error line above carries the text
            // alone.
            logger.debug("Failure of the site collection metadata call", e);
            storeAndReport(ctx, input, () -> SiteCollectionErrorText.siteCollection(input.siteCollectionURL(), e));
            return Optional.empty();
        }

        // Checking before construction keeps the orElseThrow calls in InnerProcessor from firing
        // for an answer that passed here.
        final Optional<String> missing = missingIdentity(siteCollection);
        if (missing.isPresent()) {
            final String text = SiteCollectionErrorText.metadataAnswer(input.siteCollectionURL(), missing.get());
            logger.error(SITE_COLLECTION_FAILED_LOG, input.siteCollectionURL(), text);
            storeAndReport(ctx, input, () -> text);
            return Optional.empty();
        }

        // A failure inside the constructor, such as an unknown included type name, is not caught
        // here and reaches the catch block in process.
        return Optional.of(new InnerProcessor(ctx, input, siteCollection));
    }

    /**
     * @return the name of the identity part the answer of the site collection is missing, or
     *         {@link Optional#empty()} if the answer is complete.
     */
    private static Optional<String> missingIdentity(final Web siteCollection) {
        // The null checks come first so the later checks can dereference objectIdentity.
        if (siteCollection == null || siteCollection.objectIdentity == null) {
            return Optional.of("site collection identity");
        }
        if (siteCollection.objectIdentity.id().isEmpty()) {
            return Optional.of("object identity id");
        }
        if (siteCollection.objectIdentity.siteGuid().isEmpty()) {
            return Optional.of("site GUID");
        }
        return Optional.empty();
    }

    class InnerProcessor {

        private final TypedEmitter ctx;
        private final SiteCollectionCrawlInput input;
        private final Web siteCollection;
        private final String objectIdentity;
        private final Set<SharepointObjectType> includedObjectTypes;
        private final String siteGuid;

        InnerProcessor(final TypedEmitter ctx,
                       final SiteCollectionCrawlInput input,
                       final Web siteCollection) {
            this.ctx = ctx;
            this.input = input;
            this.siteCollection = siteCollection;
            // This throw cannot fire after missingIdentity accepted the answer; it only guards
            // direct construction.
            this.objectIdentity = siteCollection.objectIdentity.id()
                    .orElseThrow(() -> new SharepointRuntimeException("Invalid objectIdentity"));
            this.siteGuid = siteCollection.objectIdentity.siteGuid()
                    .orElseThrow(() -> new SharepointRuntimeException("Invalid siteGuid"));
            // Included types are resolved once per site collection from the current configuration.
            this.includedObjectTypes = getIncludedTypes();
        }

        void process() {
            final String siteCollectionUrl = input.siteCollectionURL();
            final String webApplicationUrl = input.webApplication();

            // A term store failure is reported by exportTaxonomies but does not stop the crawl of
            // the collection.
            if (sharepointConfig.properties().fetchTaxonomies()) {
                exportTaxonomies(siteCollectionUrl);
            }

            // User and group crawls and the role definitions are emitted once per site collection.
            if (aclFetchingEnabled) {
                final UserPageCrawlInput userPageCrawlInput = UserPageCrawlInput.builder(input)
                        .siteCollectionObjectIdentity(objectIdentity)
                        .siteGuid(siteGuid)
                        .build();
                final GroupPageCrawlInput groupPageCrawlInput = GroupPageCrawlInput.builder(input)
                        .siteCollectionObjectIdentity(objectIdentity)
                        .siteGuid(siteGuid)
                        .build();
                ctx.emitCandidate(userPageCrawlInput::toCandidate);
                // User and group inputs carry the collection identity and site GUID that they need
                // later to resolve users and groups.
                ctx.emitCandidate(groupPageCrawlInput::toCandidate);
                permissionsHandler.emitRoleDefinition(ctx, objectIdentity,
                        siteCollection.roleDefinitions());
            }

            // The root web inherits its roles from the site collection.
            if (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.SITE)) {
                final String inheritRolesFrom = objectIdentity;
                final WebCrawlInput candidate = WebCrawlInput.builder(input)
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

            // Checkpoint the collection after its candidate inputs were emitted.
            siteCollection.objectIdentity.changedToken().ifPresent(t -> {
                final CheckPointInput checkpoint = CheckPointInput.builder(input)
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

        private void exportTaxonomies(final String siteCollectionUrl) {
            try {
                taxonomyInnerProcessor.exportTaxonomies(siteCollectionUrl);
            } catch (Exception e) {
                logger.error("Error exporting the term store of site collection {}", siteCollectionUrl, e);
                // This error uses the term-store stage and does not store the collection input for
                // a retry, unlike a site collection failure.
                final String text = SiteCollectionErrorText.termStore(siteCollectionUrl, e);
                ctx.emitError(
                        ScopeErrorInput.builder(input)
                                .stage("term-store")
                                .scopeKey(siteCollectionUrl)
                                .errorMessage(text)
                                .build(),
                        text);
            }
        }

        private Set<SharepointObjectType> getIncludedTypes() {
            // A null list counts as empty; names are upper-cased before the lookup, so "site"
            // matches SITE, and a name that is not an enum constant throws.
            final List<String> included = sharepointConfig.properties().includedObjectTypes() == null ?
                    Collections.emptyList() :
                    sharepointConfig.properties().includedObjectTypes();
            return included.stream()
                    .map(include -> SharepointObjectType.valueOf(StringUtils.upperCase(include)))
                    .collect(Collectors.toSet());
        }

    }

}
