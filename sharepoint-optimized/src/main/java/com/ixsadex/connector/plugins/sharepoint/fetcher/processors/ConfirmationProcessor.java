/*
 * Re-checks a site collection that an earlier confirmation request answered with 404, deciding
 * whether to restore it, keep waiting, or delete its documents. process sends a confirmation
 * request for the stored checkpoint's URL and passes the response to an InnerProcessor, which acts
 * on the status. On OK the site is back, so the checkpoint input is restored and this confirmation
 * is removed. On 404 the deletion validator decides between emitting the site collection deletes
 * and storing the confirmation again. Any other status, or any exception, stores the confirmation
 * again and reports a scope error keyed by the site collection's object identity.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors;

import com.ixsadex.connector.plugins.sharepoint.client.ConfirmationClient;
import com.ixsadex.connector.plugins.sharepoint.client.ConfirmationResponse;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.DeletionValidator;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.SiteCollectionDeletes;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.ConfirmationInput;
import com.ixsadex.connector.plugins.sharepoint.input.ScopeErrorInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.List;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import static java.lang.String.format;

/**
 * Process a {@link ConfirmationInput}.
 *
 */

@Slf4j
public class ConfirmationProcessor extends Processor<ConfirmationInput> {
    private static final String CONFIRMING_FAILED = "Confirming site collection %s failed: %s";

    private final ConfirmationClient confirmationClient;
    private final DeletionValidator deletionValidator;

    @Inject
    public ConfirmationProcessor(ConfirmationClient confirmationClient,
                                 DeletionValidator deletionValidator) {
        this.confirmationClient = confirmationClient;
        this.deletionValidator = deletionValidator;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, ConfirmationInput input) {
        try {
            innerProcessor(ctx, input).process();

        } catch (Exception e) {
            // Catches failures of the request and of every status branch, including a null
            // checkPointInput, which makes innerProcessor throw.
            reportFailure(ctx, input, e);
        }
        return ctx.newResult();
    }

    private void reportFailure(TypedEmitter ctx, ConfirmationInput input, Exception e) {
        CheckPointInput checkPoint = input.checkPointInput();
        // With no checkpoint, both identity and site are null, so the error text says null and the
        // scope key is null.
        String identity = checkPoint == null ? null : checkPoint.siteCollectionObjectIdentity();
        String site = checkPoint == null || checkPoint.siteCollectionUrl() == null ? identity : checkPoint.siteCollectionUrl();
        log.error("Confirming site collection {} failed", site, e);
        String text = format(CONFIRMING_FAILED, site, ScopeErrorInput.textOf(e));
        // The confirmation is stored again only when it still holds a checkpoint, so a later run
        // can retry it; a failed emit is only logged, and the error report below still goes out.
        if (checkPoint != null) {
            try {
                ConfirmationInput updatedInput = ConfirmationInput.builder(input).build();
                ctx.emitCheckpoint(updatedInput::toCheckpoint);
            } catch (Exception emitFailure) {
                log.error("Could not emit the confirmation checkpoint {}", input.inputId(), emitFailure);
            }
        }
        emitReport(ctx, input, identity, text);
    }

    private static void emitReport(TypedEmitter ctx, ConfirmationInput input, String identity, String text) {
        ctx.emitError(ScopeErrorInput.builder(input)
                .stage("site-collection-replay")
                .scopeKey(identity)
                .errorMessage(text)
                .build(), text);
    }

    /**
     * The request is sent here, before InnerProcessor exists, so a failed request never reaches
     * the status handling.
     */
    private InnerProcessor innerProcessor(TypedEmitter ctx, ConfirmationInput input) {
        ConfirmationResponse response = confirmationClient
                .confirmationRequest(input.checkPointInput().siteCollectionUrl());
        return new InnerProcessor(ctx, input, response);
    }

    class InnerProcessor {
        private final TypedEmitter ctx;
        private final ConfirmationInput input;
        private final ConfirmationResponse response;

        InnerProcessor(TypedEmitter ctx, ConfirmationInput input, ConfirmationResponse response) {
            this.ctx = ctx;
            this.input = input;
            this.response = response;
        }

        public void process() {
            // OK means the site collection answers again, so the pending deletion is dropped.
            if (response.isOk()) {
                emitRecoveredCheckpoint();

            } else if (response.getStatus() == 404) {
                // The validator decides from this input, which carries the failCrawlTime of the
                // first 404, whether the site collection is treated as gone; if not, the
                // confirmation waits for another round.
                if (deletionValidator.shouldDelete(input)) {
                    List<TypedDelete> deletes = SiteCollectionDeletes.of(
                            input.checkPointInput().siteCollectionObjectIdentity());
                    log.info("Deleting site-collection {} - first failCrawlTime {}",
                            input.checkPointInput().siteCollectionUrl(), input.failCrawlTime());
                    // Each delete from SiteCollectionDeletes is emitted on its own, before the
                    // confirmation input itself is removed.
                    deletes.forEach(delete -> ctx.emitDelete(() -> delete));
                    ctx.emitDelete(input::deleteCurrent);
                } else {
                    updateConfirmationCheckpoint();
                }

            } else {
                // The checkpoint is stored before the report, so the confirmation is kept for a
                // retry even if emitting the error fails.
                updateConfirmationCheckpoint();
                reportStatus();
            }
        }

        private void reportStatus() {
            CheckPointInput checkPoint = input.checkPointInput();
            String text = format(CONFIRMING_FAILED, checkPoint.siteCollectionUrl(), response.message());
            log.error("Confirming site collection {} failed with status {}: {}",
                    checkPoint.siteCollectionUrl(), response.getStatus(), response.message());
            emitReport(ctx, input, checkPoint.siteCollectionObjectIdentity(), text);
        }

        private void updateConfirmationCheckpoint() {
            log.info("Emitting confirmation checkpoint for {}", input.inputId());
            ConfirmationInput updatedInput = ConfirmationInput.builder(input).build();
            ctx.emitCheckpoint(updatedInput::toCheckpoint);
        }

        private void emitRecoveredCheckpoint() {
            // The confirmation is turned back into a CheckPointInput and stored, and the
            // confirmation itself is deleted, so the next run returns to normal incremental
            // crawling.
            CheckPointInput checkPointInput = CheckPointInput.builder(input).build();
            ctx.emitCheckpoint(checkPointInput::toCheckpoint);
            ctx.emitDelete(input::deleteCurrent);
        }
    }
}
