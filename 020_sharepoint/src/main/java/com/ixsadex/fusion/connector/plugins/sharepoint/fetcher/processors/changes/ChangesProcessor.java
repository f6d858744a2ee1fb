/*
 * Reads the change log of one site collection, starting at the checkpoint's change token and
 * paging through ChangesClient until a page yields no newer token. Entries go through an
 * EventsReducer and are emitted in batches once the running count reaches 50000, with the rest
 * emitted at the end. A new checkpoint holding the last token is emitted only after all pages
 * succeed, together with a site-admin candidate. A SharePointClientException instead emits an
 * error and no checkpoint, so the next run reads again from the previous token.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.changes;

import com.google.common.collect.Iterables;
import com.ixsadex.connectors.components.events.EventsReducer;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.ChangesClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.acls.SiteAdminInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.changes.ChangesInput;

import java.util.Optional;
import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChangesProcessor extends Processor<ChangesInput> {

    /**
     * Flush threshold, counted in raw page entries before reduction; reaching it emits and clears
     * what the reducer holds.
     */
    private static final int EVENTS_COUNT = 50000;
    private final ChangesClient changesClient;

    @Inject
    public ChangesProcessor(ChangesClient changesClient) {
        this.changesClient = changesClient;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, ChangesInput input) {

        String inputId = input.inputId();
        log.trace("Processing input.id={}", inputId);

        processEvents(ctx, input);
        return ctx.newResult();
    }

    public void processEvents(TypedEmitter ctx, ChangesInput changesInput) {
        CheckPointInput previousCheckpoint = changesInput.checkPointInput();
        try {
            String lastChangeToken = emitEventsAndGetToken(previousCheckpoint, ctx);
            emitCheckpointAndSiteAdmin(ctx, previousCheckpoint, lastChangeToken);
        } catch (SharePointClientException e) {
            log.error("Error while processing processQueryGetChanges with url [{}]", previousCheckpoint.siteCollectionUrl(), e);
            ctx.emitError(changesInput, e.getMessage());
        }
    }

    private String emitEventsAndGetToken(CheckPointInput previousCheckpoint, TypedEmitter ctx) throws SharePointClientException {
        String token = previousCheckpoint.changeToken();
        EventsReducer eventsReducer = EventsReducer.create();
        int eventCounter = 0;
        boolean keepPaging;
        do {
            ChangeCollection changeCollection = changesClient.getChanges(previousCheckpoint.siteCollectionUrl(), token);
            // The token sent next is the one on the page's last entry; an empty page keeps the
            // current token, which ends the loop below.
            String currentToken = Optional.ofNullable(changeCollection.changeItems())
                    .filter(items -> !items.isEmpty())
                    .map(items -> {
                        eventsReducer.reduceEvents(items);
                        return Iterables.getLast(items).changeToken.stringValue;
                    })
                    .orElse(token);

            eventCounter = eventCounter + changeCollection.changeItems().size();

            // Counts add up across pages, so with pages of 5000 entries the tenth page brings the
            // count to 50000 and triggers a flush.
            if (eventCounter >= EVENTS_COUNT) {
                emitEvents(ctx, previousCheckpoint, eventsReducer);
                // Clearing the reducer's collection stops the batch just emitted from being
                // emitted again by the final call after the loop.
                eventsReducer.relevantEvents().clear();
                eventCounter = 0;
            }

            // Example: with start token A, a page ending at B continues with B; if the next page
            // comes back empty, the token stays B and paging stops with B returned.
            keepPaging = !token.equals(currentToken);
            token = currentToken;
        } while (keepPaging);

        emitEvents(ctx, previousCheckpoint, eventsReducer);

        return token;
    }

    private void emitEvents(TypedEmitter ctx, final CheckPointInput input, EventsReducer eventsReducer) {
        Consumer<Identifiable> identifiableConsumer = identifiable -> {
            if (identifiable instanceof TypedDelete) {
                ctx.emitDelete(() -> (TypedDelete) identifiable);
            } else if (identifiable instanceof TypedCandidate) {
                ctx.emitCandidate(() -> (TypedCandidate) identifiable);
            }
        };
        log.info("Relevant events for {} - {} - {}", input.inputId(), input.siteCollectionUrl(), eventsReducer.relevantEvents().size());
        eventsReducer.processEvents(event -> {
            // The cast holds because the reducer was fed ChangeCollection entries, which are
            // ChangeItemsTypes.
            ChangeItemsTypes change = (ChangeItemsTypes) event;
            change.identifiable(input, ctx.getJobRunId()).forEach(identifiable -> {
                log.info("Emitting event [{}] for object ID [{}] - [{}]", change.type(), identifiable.getId(), change.objectId());
                identifiableConsumer.accept(identifiable);
            });
        });
    }

    /**
     * The new checkpoint copies the old one with only the change token replaced, so the next run
     * resumes after the last change read here.
     */
    private void emitCheckpointAndSiteAdmin(TypedEmitter ctx, CheckPointInput checkPointInput, String changeToken) {

        CheckPointInput newCheckpoint = CheckPointInput.builder(checkPointInput)
                .changeToken(changeToken)
                .build();

        ctx.emitCheckpoint(newCheckpoint::toCheckpoint);

        // Add a site collection admin input as a candidate
        SiteAdminInput siteAdminInput = SiteAdminInput.builder(newCheckpoint).build();

        ctx.emitCandidate(siteAdminInput::toCandidate);
    }
}
