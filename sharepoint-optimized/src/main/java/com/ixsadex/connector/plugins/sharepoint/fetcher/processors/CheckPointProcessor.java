/*
 * Handles a stored site-collection checkpoint in one of two ways, depending on the forceFullCrawl
 * setting. In a full crawl it re-stores the checkpoint and wipes the local MapDB store. It then
 * emits a delete for all ACL documents and a fresh candidate for the whole web application. In an
 * incremental crawl it first checks the exclusion guard and that a URL is present, then asks the
 * confirmation client whether the site collection still exists. The answer leads to a changes
 * crawl, a pending-deletion confirmation, or an error report. Each failure is reported as a scope
 * error under the stage "site-collection-replay", keyed by the site collection's object identity.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connector.plugins.sharepoint.client.ConfirmationClient;
import com.ixsadex.connector.plugins.sharepoint.client.ConfirmationResponse;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.CheckpointExclusionGuard;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.RegexConfigFilterer;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.ConfirmationInput;
import com.ixsadex.connector.plugins.sharepoint.input.ScopeErrorInput;
import com.ixsadex.connector.plugins.sharepoint.input.WebAppInput;
import com.ixsadex.connector.plugins.sharepoint.input.changes.ChangesInput;
import com.ixsadex.connector.plugins.sharepoint.mapdb.SharepointMapdb;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Process a {@link CheckPointInput}.
 *
 */

@Slf4j
public class CheckPointProcessor extends Processor<CheckPointInput> {
    private static final String CONFIRMING_FAILED = "Confirming site collection %s failed: %s";
    /**
     * Passed to the exclusion guard to describe the kind of crawl that a skipped checkpoint would
     * have run.
     */
    private static final String INCREMENTAL_CRAWL = "incremental crawl";

    private final SharepointConfig sharepointConfig;
    private final SharepointMapdb sharepointMapdb;
    private final ConfirmationClient confirmationClient;
    private final CheckpointExclusionGuard exclusionGuard;

    @Inject
    public CheckPointProcessor(SharepointConfig sharepointConfig,
                               SharepointMapdb sharepointMapdb,
                               ConfirmationClient confirmationClient,
                               RegexConfigFilterer filterer) {
        this.sharepointConfig = sharepointConfig;
        this.sharepointMapdb = sharepointMapdb;
        this.confirmationClient = confirmationClient;
        // Built here from the config and the filterer rather than being injected.
        this.exclusionGuard = new CheckpointExclusionGuard(sharepointConfig, filterer);
    }

    @Override
    public FetchResult process(TypedEmitter ctx, CheckPointInput input) {
        // When forceFullCrawl is set, every checkpoint takes the full-crawl path, so the exclusion
        // guard and the URL check below are not applied.
        if (sharepointConfig.properties().webApplication().forceFullCrawl()) {
            // Done first, and any failure is only logged and reported, so the full-crawl restart
            // below still proceeds when the checkpoint cannot be stored.
            storeOwnCheckpoint(ctx, input);
            try {
                log.info("This is a full crawl for {}", input.siteCollectionUrl());
                // Clears all local state before the new crawl, so nothing from the previous crawl
                // is reused.
                sharepointMapdb.clean();
                // The delete query matches every document whose _lw_document_type_s is aclDocument
                // and whose _lw_acl_doc_b flag is true.
                ctx.emitDelete(this::deleteAclCollection);

                // Starts the crawl again from the configured web application URL, with "sp" passed
                // to the builder.
                WebAppInput candidate = WebAppInput.builder("sp")
                        .webApplication(sharepointConfig.properties().webApplication().webApplicationUrl())
                        .build();
                ctx.emitCandidate(candidate::toCandidate);

            } catch (Exception e) {
                log.error("Restarting the full crawl of site collection {} failed", input.siteCollectionUrl(), e);
                reportFailure(ctx, input, String.format(
                        "Restarting the full crawl of site collection %s failed: %s",
                        input.siteCollectionUrl(), ScopeErrorInput.textOf(e)));
            }
        } else {
            // A skipped checkpoint produces an empty result, with no confirmation request and no
            // error.
            if (exclusionGuard.shouldSkip(input, INCREMENTAL_CRAWL)) {
                return ctx.newResult();
            }
            // Without a URL there is nothing to send to the confirmation client, so an error keyed
            // by the object identity is reported instead.
            if (input.siteCollectionUrl() == null) {
                log.error("The stored checkpoint of site collection {} has no site collection URL",
                        input.siteCollectionObjectIdentity());
                reportFailure(ctx, input, String.format(
                        "the stored checkpoint of site collection %s has no site collection URL, so it cannot be confirmed",
                        input.siteCollectionObjectIdentity()));
                return ctx.newResult();
            }
            incrementalCrawl(ctx, input);
        }
        return ctx.newResult();
    }

    private void incrementalCrawl(TypedEmitter ctx, CheckPointInput input) {
        // These two locals record whether a deletion confirmation was built and whether its
        // candidate went out. The catch block uses them to decide if the confirmation must still
        // be stored as a checkpoint.
        ConfirmationInput confirmationInput = null;
        boolean candidateEmitted = false;
        try {
            log.info("This is an incremental crawl for {}", input.siteCollectionUrl());
            ConfirmationResponse response = confirmationClient.confirmationRequest(input.siteCollectionUrl());
            // There are three outcomes: OK continues with a changes crawl, 404 marks the site
            // collection as possibly deleted, and any other status is reported as an error.
            if (response.isOk()) {
                ChangesInput changesInput = ChangesInput.builder(input).build();
                ctx.emitCandidate(changesInput::toCandidate);

            } else if (response.getStatus() == 404) {
                // The site was deleted
                ConfirmationInput confirmation = ConfirmationInput.builder(input)
                        .failCrawlTime(LocalDateTime.now(ZoneOffset.UTC).toEpochSecond(ZoneOffset.UTC)).build();
                // The time of this first failed confirmation is stored as failCrawlTime, in Unix
                // seconds computed in UTC. ConfirmationProcessor later passes that time to its
                // deletion validator.
                confirmationInput = confirmation;
                ctx.emitCandidate(confirmationInput::toCandidate);
                // Set only after emitCandidate returns. If emitting fails, the catch stores the
                // confirmation as a checkpoint instead, so the pending deletion is still recorded.
                candidateEmitted = true;
                // Removes this checkpoint input, because the confirmation input now tracks the
                // site collection.
                ctx.emitDelete(input::deleteCurrent);

            } else {
                log.error("Problem requesting the site-collection url {} - status={}, message={}",
                        input.siteCollectionUrl(), response.getStatus(), response.message());
                reportFailure(ctx, input, String.format(
                        CONFIRMING_FAILED, input.siteCollectionUrl(), response.message()));
            }
        } catch (Exception e) {
            log.error("Confirming site collection {} failed", input.siteCollectionUrl(), e);
            // False when the 404 branch was never reached, or when its candidate was already
            // emitted; in both cases no extra checkpoint is written.
            if (confirmationInput != null && !candidateEmitted) {
                emitConfirmationCheckpoint(ctx, confirmationInput);
            }
            reportFailure(ctx, input, String.format(
                    CONFIRMING_FAILED, input.siteCollectionUrl(), ScopeErrorInput.textOf(e)));
        }
    }

    /**
     * Re-stores this input as a checkpoint, so it is kept for later runs while the full crawl
     * restarts.
     */
    private void storeOwnCheckpoint(TypedEmitter ctx, CheckPointInput input) {
        try {
            ctx.emitCheckpoint(input::toCheckpoint);
        } catch (Exception e) {
            // Uses the object identity in log and error text when the URL is missing.
            String site = input.siteCollectionUrl() == null ? input.siteCollectionObjectIdentity() : input.siteCollectionUrl();
            log.error("Could not store the checkpoint of site collection {} before restarting the full crawl", site, e);
            // The error report is guarded too, so a second failure is logged and never breaks the
            // full-crawl restart.
            try {
                reportFailure(ctx, input, String.format(
                        "Could not store the checkpoint of site collection %s before restarting the full crawl: %s",
                        site, ScopeErrorInput.textOf(e)));
            } catch (Exception reportFailure) {
                log.error("Could not report the failed checkpoint of site collection {}", site, reportFailure);
            }
        }
    }

    /**
     * Logs a failure instead of throwing, so the caller can still report the original error.
     */
    private void emitConfirmationCheckpoint(TypedEmitter ctx, ConfirmationInput confirmationInput) {
        try {
            ctx.emitCheckpoint(confirmationInput::toCheckpoint);
        } catch (Exception e) {
            log.error("Could not emit the confirmation checkpoint {}", confirmationInput.inputId(), e);
        }
    }

    private void reportFailure(TypedEmitter ctx, CheckPointInput input, String text) {
        ctx.emitError(ScopeErrorInput.builder(input)
                .stage("site-collection-replay")
                .scopeKey(input.siteCollectionObjectIdentity())
                .errorMessage(text)
                .build(), text);
    }

    /**
     * An anonymous TypedDelete whose query selects ACL documents by type and flag rather than by a
     * single id.
     */
    private TypedDelete deleteAclCollection() {
        return new TypedDelete() {
            public Map<String, Object> query() {
                ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
                builder.put("_lw_document_type_s", "aclDocument");
                builder.put("_lw_acl_doc_b", true);
                return builder.build();
            }

            public String getId() {
                // Each call returns a new random id, since the delete is matched by its query.
                return SharePointURIs.randomId();
            }
        };
    }
}
