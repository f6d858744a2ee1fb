/*
 * Checks again a site collection whose confirmation request failed, and decides whether to remove
 * it. process() first sends a fresh confirmation request. It then hands the emitter, the input and
 * the response to an InnerProcessor, which makes one decision. If the request fails and
 * DeletionValidator agrees, the indexed content of the site collection is deleted by its object
 * identity. If the request fails and the validator does not agree, the confirmation is
 * checkpointed again for a later retry. If the request succeeds, the site collection goes back to
 * the normal CheckPointInput flow.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.ConfirmationClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.ConfirmationResponse;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.DeletionValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.ConfirmationInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConfirmationProcessor extends Processor<ConfirmationInput> {

    private final ConfirmationClient confirmationClient;
    private final DeletionValidator deletionValidator;

    @Inject
    public ConfirmationProcessor(ConfirmationClient confirmationClient, DeletionValidator deletionValidator) {
        this.confirmationClient = confirmationClient;
        this.deletionValidator = deletionValidator;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, ConfirmationInput input) {
        innerProcessor(ctx, input).process();

        return ctx.newResult();
    }

    private InnerProcessor innerProcessor(TypedEmitter ctx, ConfirmationInput input) {
        // The request is sent before InnerProcessor is built, so every branch of process() works
        // from this one response.
        ConfirmationResponse response = confirmationClient.confirmationRequest(input.checkPointInput().siteCollectionUrl());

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
            // Because of short-circuit evaluation, shouldDelete is only asked when the request
            // failed.
            if(!response.isOk() && deletionValidator.shouldDelete(input)) {
                log.info("Deleting site-collection {} - first failCrawlTime {}", input.checkPointInput().siteCollectionUrl(), input.failCrawlTime());
                // The delete for the whole site collection is emitted before the delete of the
                // confirmation item itself.
                deleteInCascade();
                ctx.emitDelete(input::deleteCurrent);
            } else {
                if(response.isOk()) emitCheckpointCandidate();
                else updateConfirmationCheckpoint();
            }
        }

        private void deleteInCascade() {
            // Matches every document that carries the object identity of this site collection.
            ctx.emitDelete(() -> new TypedDelete() {
                @Override
                public String getId() {
                    // The random suffix gives each cascade delete a distinct id.
                    return String.format("delete-site-collection-%s", SharepointUtil.randomId());
                }

                @Override
                public Map<String, Object> query() {
                    Map<String, Object> query = new HashMap<>();
                    query.put("_lw_sharepoint_site_collection_oi_s", input.checkPointInput().siteCollectionObjectIdentity());
                    return query;
                }
            });
        }

        private void updateConfirmationCheckpoint() {
            log.info("Emitting confirmation checkpoint for {}", input.inputId());
            // No field is set beyond what builder(input) carries over, so this step does not stamp
            // a new failure time.
            ConfirmationInput updatedInput = ConfirmationInput.builder(input).build();
            ctx.emitCheckpoint(updatedInput::toCheckpoint);
        }

        private void emitCheckpointCandidate() {
            // The confirmation item is deleted before its replacement CheckPointInput candidate is
            // emitted, so only one of the two stays for this site collection.
            ctx.emitDelete(input::deleteCurrent);
            CheckPointInput checkPointInput = CheckPointInput.builder(input).build();
            ctx.emitCandidate(checkPointInput::toCandidate);
        }
    }

}
