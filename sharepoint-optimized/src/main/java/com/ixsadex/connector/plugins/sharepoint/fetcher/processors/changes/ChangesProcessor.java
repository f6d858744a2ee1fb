/*
 * Reads the change log of one site collection from the checkpoint's change token and turns the
 * reduced change events into delete and candidate emissions. process first asks the exclusion
 * guard whether this checkpoint is excluded; if it is, the input row is only deleted and nothing
 * is read. Otherwise processEvents pages through the changes and emits the events in batches, then
 * emits a checkpoint carrying the last token and, when ACL fetching is on, a site admin candidate.
 * A failure anywhere in these steps is reported as a site collection scope error, and the row is
 * then left in place.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes;

import com.google.common.collect.Iterables;
import com.ixsadex.connector.plugins.sharepoint.client.ChangesClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SiteCollectionErrorText;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.CheckpointExclusionGuard;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.RegexConfigFilterer;
import com.ixsadex.connector.plugins.sharepoint.helper.LossReason;
import com.ixsadex.connector.plugins.sharepoint.helper.SharepointLogLines;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.ScopeErrorInput;
import com.ixsadex.connector.plugins.sharepoint.input.acls.SiteAdminInput;
import com.ixsadex.connector.plugins.sharepoint.input.changes.ChangesInput;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPChangeType;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.event.ChangeGroup;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.event.ChangeItem;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.event.ChangeList;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.event.ChangeSite;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.event.ChangeUser;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.event.ChangeWeb;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.events.EventContext;
import com.ixsadex.connectors.components.events.EventsReducer;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChangesProcessor extends Processor<ChangesInput> {

    /**
     * Label handed to the exclusion guard, which identifies this kind of read in its decision.
     */
    private static final String CHANGE_READ = "change read";
    /**
     * Batch size for flushing: once this many change items have been counted since the last flush,
     * the reduced events are emitted and cleared instead of being held until paging ends.
     */
    private static final int EVENTS_COUNT = 50_000;

    private final ChangesClient changesClient;
    private final SharepointConfig config;
    /**
     * Computed once from the config; it gates both the filtering of group events in emitEvents and
     * the site admin candidate after the checkpoint.
     */
    private final boolean aclFetchingEnabled;
    private final CheckpointExclusionGuard exclusionGuard;

    @Inject
    public ChangesProcessor(ChangesClient changesClient,
                            SharepointConfig config,
                            RegexConfigFilterer filterer) {
        this.changesClient = changesClient;
        this.config = config;
        this.exclusionGuard = new CheckpointExclusionGuard(config, filterer);
        this.aclFetchingEnabled = SharepointUtil.isAclFetchingEnabled(config);

    }

    @Override
    public FetchResult process(TypedEmitter ctx, ChangesInput input) {
        String inputId = input.inputId();
        log.trace("Processing input.id={}", inputId);

        // An excluded checkpoint gets no new checkpoint, so its change token does not advance;
        // only the row itself is removed.
        if (exclusionGuard.shouldSkip(input.checkPointInput(), CHANGE_READ)) {
            ctx.emitDeleteSkipContent(input::deleteCurrent);
            return ctx.newResult();
        }

        processEvents(ctx, input);

        return ctx.newResult();
    }

    public void processEvents(TypedEmitter ctx, ChangesInput changesInput) {
        try {
            CheckPointInput previousCheckpoint = changesInput.checkPointInput();

            // Events are already emitted inside this call, batch by batch, before the token comes
            // back.
            String lastChangeToken = emitEventsAndGetToken(previousCheckpoint, ctx);

            // The checkpoint is written only after every page was read and emitted, so an
            // exception during paging keeps the old token and the next read starts from it again,
            // even though earlier batches may already have been emitted.
            emitCheckpointAndSiteAdmin(ctx, previousCheckpoint, lastChangeToken);
        } catch (Exception e) {
            // Returning here skips clearOwnRow, so a failed read keeps its row.
            reportFailure(ctx, changesInput, e);
            return;
        }
        // Only a successful change read clears its own row.
        clearOwnRow(ctx, changesInput);
    }

    /**
     * Deletes the processed change-check row. The delete is best-effort: a failure is logged
     * rather than rethrown.
     */
    private void clearOwnRow(TypedEmitter ctx, ChangesInput changesInput) {
        try {
            ctx.emitDeleteSkipContent(changesInput::deleteCurrent);
        } catch (Exception e) {
            log.error("Could not clear the change read row {}", changesInput.inputId(), e);
        }
    }

    /**
     * Logs the failure and emits it as an error on the site collection scope. A failure to report
     * the error is logged and swallowed.
     */
    private void reportFailure(TypedEmitter ctx, ChangesInput changesInput, Exception failure) {
        CheckPointInput checkpoint = changesInput.checkPointInput();
        // The checkpoint may be null here, in which case both identity and URL are null and the
        // error row has no scope key.
        String identity = checkpoint == null ? null : checkpoint.siteCollectionObjectIdentity();
        String url = checkpoint == null ? null : checkpoint.siteCollectionUrl();
        // The URL is preferred in the log; the object identity is the fallback when no URL is set.
        log.error("Change read of site collection {} failed", url == null ? identity : url, failure);
        try {
            // The same text is used for the error row and for the emitted error.
            String text = SiteCollectionErrorText.changeRead(url, failure);
            ctx.emitError(ScopeErrorInput.builder(changesInput)
                .stage("change-read")
                .scopeKey(identity)
                .errorMessage(text)
                .build(), text);
        } catch (Exception emitFailure) {
            log.error("Could not report the failed change read of site collection {}", url == null ? identity : url, emitFailure);
        }
    }

    private String emitEventsAndGetToken(CheckPointInput previousCheckpoint, TypedEmitter ctx) throws SharePointClientException {
        // Paging starts at the stored token; each page is requested with the token reached so far.
        String token = previousCheckpoint.changeToken();
        EventsReducer eventsReducer = EventsReducer.create();

        int eventCounter = 0;
        boolean keepPaging;
        do {
            ChangeCollection changeCollection = changesClient.getChanges(previousCheckpoint.siteCollectionUrl(), token);

            reportUnsupportedEvents(ctx, previousCheckpoint, changeCollection.changeItems());

            // The new token is the token of the last item on the page; an empty or null page keeps
            // the current token, which ends the loop below.
            String currentToken = Optional.ofNullable(changeCollection.changeItems())
                .filter(items -> !items.isEmpty())
                .map(items -> {
                    eventsReducer.reduceEvents(items);
                    return Iterables.getLast(items).changeToken.stringValue;
                })
                .orElse(token);

            // The counter counts every item on the page, including unsupported ones, not only
            // those the reducer keeps.
            eventCounter += changeCollection.changeItems().size();

            if (eventCounter >= EVENTS_COUNT) {
                emitEvents(ctx, previousCheckpoint, eventsReducer);
                // Clearing after the flush keeps the same events from being emitted again by the
                // next flush or by the final one.
                eventsReducer.relevantEvents().clear();
                eventCounter = 0;
            }

            // Paging stops on the first page that does not move the token. Example: start at token
            // A, a page ending with token B sets token to B and continues; the next page comes
            // back empty, current token stays B, and the loop ends returning B.
            keepPaging = !token.equals(currentToken);
            token = currentToken;
        }
        while (keepPaging);

        // Final flush of whatever was reduced since the last batch; it also runs when that set is
        // empty.
        emitEvents(ctx, previousCheckpoint, eventsReducer);
        return token;
    }

    /**
     * Writes a loss line for every change event of an unsupported or unknown type, since
     * {@link #emitEvents} drops such events without any line.
     */
    private void reportUnsupportedEvents(TypedEmitter ctx, CheckPointInput input, List<ChangeItemsTypes> events) {
        for (ChangeItemsTypes event : events) {
            // The try sits inside the loop, so a failure on one event still lets the remaining
            // events get their lines.
            try {
                EventContext.EventType type = event.type();
                if (type == EventContext.EventType.NO_SUPPORTED || type == EventContext.EventType.UNKNOWN) {
                    SharepointLogLines.loss(LossReason.CHANGE_EVENT_UNSUPPORTED,
                            listIdOf(event), input.siteCollectionUrl())
                        .runId(ctx.getJobRunId())
                        .code(eventCode(event))
                        .log(log);
                }
            } catch (RuntimeException e) {
                // Logging must never break the change read itself.
                log.debug("Could not write the unsupported change event line", e);
            }
        }
    }

    /** The list the event concerns, when it concerns a list or an item. */
    private static String listIdOf(ChangeItemsTypes event) {
        if (event instanceof ChangeItem) {
            return ((ChangeItem) event).listId.id().orElse(null);
        }
        if (event instanceof ChangeList) {
            return ((ChangeList) event).listId.id().orElse(null);
        }
        // Events of any other kind have no list id.
        return null;
    }

    /**
     * The code for a skipped event — {@code <kind>_<type>}, or {@code <kind>_UNKNOWN_<raw>} for a
     * change type that is not known.
     */
    private static String eventCode(ChangeItemsTypes event) {
        SPChangeType changeType = event.changeType;
        String type = String.valueOf(changeType.type());
        if (changeType.type() == SPChangeType.Type.UNKNOWN) {
            // Example: an item event whose change type is UNKNOWN gives "ITEM_UNKNOWN_" followed
            // by the raw value.
            type = type + "_" + changeType.raw();
        }
        return objectKind(event) + "_" + type;
    }

    /** The kind of object the event concerns. */
    private static String objectKind(ChangeItemsTypes event) {
        if (event instanceof ChangeItem) {
            return "ITEM";
        } else if (event instanceof ChangeList) {
            return "LIST";
        } else if (event instanceof ChangeWeb) {
            return "WEB";
        } else if (event instanceof ChangeGroup) {
            return "GROUP";
        } else if (event instanceof ChangeSite) {
            return "SITE";
        } else if (event instanceof ChangeUser) {
            return "USER";
        }
        // Any other event subtype is reported as OTHER.
        return "OTHER";
    }

    private void emitEvents(TypedEmitter ctx, CheckPointInput input, EventsReducer eventsReducer) {
        // Only deletes and candidates are emitted; anything else is dropped.
        Consumer<Identifiable> identifiableConsumer = identifiable -> {
            if (identifiable instanceof TypedDelete) {
                ctx.emitDelete(() -> (TypedDelete) identifiable);
            } else if (identifiable instanceof TypedCandidate) {
                ctx.emitCandidate(() -> (TypedCandidate) identifiable);
            }
        };

        // Logs the size of the reduced set before any of it is emitted.
        log.info("Relevant events for {} - {} - {}", input.inputId(), input.siteCollectionUrl(), eventsReducer.relevantEvents().size());

        eventsReducer.processEvents(event -> {
            ChangeItemsTypes change = (ChangeItemsTypes) event;
            
            // Skip ChangeGroup events other than deletes if ACL fetching is disabled
            if (change instanceof ChangeGroup && !aclFetchingEnabled && change.type() != EventContext.EventType.DELETE) {
                log.debug("Skipping ChangeGroup event because ACL fetching is disabled: {}", change.objectId());
                return;
            }

            // A single change can produce several identifiables, each routed through the consumer
            // above.
            change.identifiable(input, ctx.getJobRunId()).forEach(identifiable -> {
                log.info("Emitting event [{}] for object ID [{}] - [{}]", change.type(), identifiable.getId(), change.objectId());
                identifiableConsumer.accept(identifiable);
            });
        });
    }

    private void emitCheckpointAndSiteAdmin(TypedEmitter ctx, CheckPointInput checkPointInput, String changeToken) {
        // A copy of the previous checkpoint with only the change token replaced.
        CheckPointInput newCheckpoint = CheckPointInput.builder(checkPointInput)
            .changeToken(changeToken)
            .build();

        ctx.emitCheckpoint(newCheckpoint::toCheckpoint);
        
        // Only fetch site admin/ACLs if ACL fetching is enabled
        if (aclFetchingEnabled) {
            // Built from the new checkpoint, so the site admin input carries the new token.
            SiteAdminInput siteAdminInput = SiteAdminInput.builder(newCheckpoint).build();
            ctx.emitCandidate(siteAdminInput::toCandidate);
        }
    }
}
