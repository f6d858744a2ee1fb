/*
 * Decides, for each checkpoint of a site collection, whether to start a full crawl again or to
 * continue incrementally. When the configured force-full-crawl flag is set, it clears the local
 * map store, emits a delete for ACL documents and emits a web-application candidate, so the crawl
 * starts again from the configured web application URL. Otherwise it sends a confirmation request
 * for the site collection URL. A success emits a changes candidate, a 404 hands the site
 * collection to ConfirmationProcessor through a ConfirmationInput, and any other status emits an
 * error.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.ConfirmationClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.ConfirmationResponse;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.ConfirmationInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.WebAppInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.changes.ChangesInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.mapdb.SharepointMapdb;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckPointProcessor extends Processor<CheckPointInput> {

    private final SharepointConfig sharepointConfig;
    private final SharepointMapdb sharepointMapdb;
    private final ConfirmationClient confirmationClient;

    @Inject
    public CheckPointProcessor(SharepointConfig sharepointConfig, SharepointMapdb sharepointMapdb, ConfirmationClient confirmationClient) {
        this.sharepointConfig = sharepointConfig;
        this.sharepointMapdb = sharepointMapdb;
        this.confirmationClient = confirmationClient;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, CheckPointInput input) {
        // The flag is read on every call, so every checkpoint processed while it is set takes the
        // full-crawl branch.
        if(sharepointConfig.properties().webApplication().forceFullCrawl()) {
            log.info("This is a full crawl for {}", input.siteCollectionUrl());
            // The local store is cleared before the candidate is emitted, so the new crawl does
            // not start from state kept by earlier crawls.
            sharepointMapdb.clean();
            // The delete matches documents whose type is aclDocument and whose ACL flag is true,
            // not documents of one site collection.
            ctx.emitDelete(this::deleteAclCollection);
            WebAppInput candidate = WebAppInput.builder("sp")
                    .webApplication(sharepointConfig.properties().webApplication().webApplicationUrl())
                    .build();
            ctx.emitCandidate(candidate::toCandidate);
        } else {
            log.info("This is an incremental crawl for {}", input.siteCollectionUrl());
            ConfirmationResponse response = confirmationClient.confirmationRequest(input.siteCollectionUrl());
            if(response.isOk()) {
                ChangesInput changesInput = ChangesInput.builder(input).build();
                ctx.emitCandidate(changesInput::toCandidate);
            } else if (response.getStatus() == 404) {
                ctx.emitDelete(input::deleteCurrent);
                // Seconds since the epoch, taken by reading the local wall-clock time as if it
                // were UTC.
                ConfirmationInput confirmationInput = ConfirmationInput.builder(input)
                        .failCrawlTime(LocalDateTime.now().toEpochSecond(ZoneOffset.UTC))
                        .build();
                ctx.emitCandidate(confirmationInput::toCandidate);
            } else {
                log.error("Problem requesting the site-collection url {} - status={}, message={}",
                        input.siteCollectionUrl(), response.getStatus(), response.message());
                ctx.emitError(input, response.message());
            }
        }

        return ctx.newResult();
    }

    private TypedDelete deleteAclCollection() {
        return new TypedDelete() {
            @Override
            public Map<String, Object> query() {
                return ImmutableMap.<String, Object>builder()
                        .put("_lw_document_type_s", "aclDocument")
                        .put("_lw_acl_doc_b", true).build();
            }

            @Override
            public String getId() {
                // A new random id is made for each call, so each ACL delete request gets a
                // distinct id.
                return SharePointURIs.randomId();
            }
        };
    }
}
