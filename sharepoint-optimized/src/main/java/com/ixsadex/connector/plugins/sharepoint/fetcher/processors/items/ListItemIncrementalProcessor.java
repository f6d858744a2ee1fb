/*
 * Processes one list item fetched incrementally. It reads the item's metadata, applies the regex
 * and include filters, resolves permissions, and then emits either file content, a folder document
 * with a page-crawl candidate for its contents, or an item document with attachments. process
 * drives fetchItem and then processListItem, sharing per-call state with them: a document-emitted
 * flag, the item once read, and the re-entry progress. The catch path uses that state to write a
 * loss line with the item's url and to choose what the error row retries. A folder that failed
 * after reaching re-entry but before its candidate went out gets that candidate from the error
 * path, and its retry then skips folder evaluation.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.items;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connector.plugins.sharepoint.client.SPListItemClient;
import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointItemRequestException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context.ListItemContext;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.ListItemPermissionResolver;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.connector.plugins.sharepoint.fetcher.validation.InputValidator;
import com.ixsadex.connector.plugins.sharepoint.fetcher.validation.ListItemIncludeValidator;
import com.ixsadex.connector.plugins.sharepoint.helper.LossReason;
import com.ixsadex.connector.plugins.sharepoint.helper.SharepointLogLines;
import com.ixsadex.connector.plugins.sharepoint.helper.SiteUrls;
import com.ixsadex.connector.plugins.sharepoint.helper.SkipReason;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemIncrementalInput;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.input.items.error.ListItemErrorInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor for a single list item fetched incrementally.
 */
public class ListItemIncrementalProcessor extends Processor<ListItemIncrementalInput> {

    private static final Logger logger = LoggerFactory.getLogger(ListItemIncrementalProcessor.class);

    /**
     * Reads the item's metadata; an empty result means the item is missing or unreadable.
     */
    private final SPListItemClient listItemClient;

    private final ListItemIncludeValidator listItemIncludeValidator;
    private final ListItemContentProcessor itemContentProcessor;
    private final ListItemDocumentProcessor itemDocumentProcessor;
    private final InputValidator inputValidator;
    private final ListItemPermissionResolver itemPermissionResolver;
    private final ListItemSharedProcessor itemSharedProcessor;

    /**
     * Only stores the injected collaborators; no remote call happens at construction.
     */
    @Inject
    public ListItemIncrementalProcessor(SPListItemClient listItemClient, ListItemSharedProcessor itemSharedProcessor,
                                        ListItemIncludeValidator listItemIncludeValidator,
                                        ListItemContentProcessor itemContentProcessor,
                                        ListItemDocumentProcessor itemDocumentProcessor,
                                        ListItemPermissionResolver itemPermissionResolver,
                                        InputValidator inputValidator) {
        this.itemSharedProcessor = itemSharedProcessor;
        this.listItemClient = listItemClient;
        this.listItemIncludeValidator = listItemIncludeValidator;
        this.itemContentProcessor = itemContentProcessor;
        this.itemDocumentProcessor = itemDocumentProcessor;
        this.inputValidator = inputValidator;
        this.itemPermissionResolver = itemPermissionResolver;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, final ListItemIncrementalInput input) {
        String inputId = input.inputId();
        logger.trace("Processing input.id={}", inputId);

        // Handed to ListItemContext; its value at the moment of failure is reported on the loss
        // line.
        AtomicBoolean documentEmitted = new AtomicBoolean();
        // Holds the metadata once fetchItem has read it, so the error path can derive the url and
        // folder path; stays null if the metadata read itself threw.
        AtomicReference<ListItem> itemRead = new AtomicReference<>();
        ReentryProgress reentry = new ReentryProgress();
        try {
            // Every exception is caught here and none is rethrown, so a failing item yields error
            // rows rather than aborting the fetch.
            fetchItem(ctx, input, documentEmitted, itemRead, reentry);
        } catch (Exception e) {
            // The loss line is written before the retry target is chosen, and it uses the original
            // input.
            logItemLoss(ctx, input, itemRead.get(), e, documentEmitted.get());
            // One error is emitted per failed item, carrying the input to retry.
            ListItemIncrementalInput errorTarget = retryInput(ctx, input, itemRead.get(), reentry);
            // The row carries either the original input or the folder variant with evaluation
            // turned off, which retryInput chooses.
            ListItemErrorInput errorInput = emitItemError(ctx, errorTarget, ErrorText.of(e));
            logger.error("Error while processing list-item incremental [{}]", errorInput, e);
        }

        // Returned on both paths; failures travel in the emitted error rows, not in the result.
        return ctx.newResult();
    }

    /**
     * Whether this item reached a folder's re-entry and whether the folder's page-crawl candidate
     * has been emitted yet.
     */
    private static final class ReentryProgress {
        /**
         * Set once the item is a folder to be entered, before permission resolution, so any later
         * failure counts as a reached re-entry.
         */
        private final AtomicBoolean reached = new AtomicBoolean();
        /**
         * Set only after emitCandidate returns, so a throwing emit leaves the candidate owed.
         */
        private final AtomicBoolean candidateEmitted = new AtomicBoolean();

        /**
         * True only between reaching re-entry and a successful candidate emit; for example, a
         * folder whose permission resolution throws has reached=true and candidateEmitted=false,
         * so the candidate is owed.
         */
        boolean candidateOwed() {
            return reached.get() && !candidateEmitted.get();
        }
    }

    /**
     * The input a per-item error row retries through. When this item is a folder whose page-crawl
     * candidate is still owed, the candidate is emitted here and the row is retried without folder
     * evaluation. Every other failure, including a failed candidate emit, keeps the item itself as
     * the target.
     */
    private static ListItemIncrementalInput retryInput(TypedEmitter ctx, ListItemIncrementalInput input,
                                                       ListItem listItem, ReentryProgress reentry) {
        // A null item means the metadata read failed, so there is no folder path to crawl and the
        // item itself is retried.
        if (listItem == null || !reentry.candidateOwed()) {
            return input;
        }
        try {
            emitReentryCandidate(ctx, input, listItem, reentry);
        } catch (RuntimeException e) {
            // The original input is kept as the target so a later run can still enter the folder.
            logger.debug("Could not emit the page candidate of the folder after its failure", e);
            return input;
        }
        // Same page input and item id, but with evaluateFolder false: on retry the folder takes
        // the plain folder-document branch and is not entered again, so the candidate emitted just
        // above is not duplicated.
        return ListItemIncrementalInput.builder(input.listPageInput()).itemId(input.itemId())
                .evaluateFolder(false).build();
    }

    private static void emitReentryCandidate(TypedEmitter ctx, ListItemIncrementalInput input,
                                             ListItem listItem, ReentryProgress reentry) {
        // Copies the list's page-crawl input and points folderPath at the item's FileRef, so the
        // page crawl lists that folder's contents.
        ListItemPageCrawlInput listItemPageCrawlInput = input.listPageInput().toBuilder()
                .folderPath(listItem.getFileRef()).build();
        ctx.emitCandidate(listItemPageCrawlInput::toCandidate);
        // Marked only after emitCandidate returns; if it throws, candidateOwed stays true.
        reentry.candidateEmitted.set(true);
    }

    /**
     * The loss line for a failed item. Identifies the item by id and, when the item metadata was already
     * fetched, by url.
     */
    private static void logItemLoss(TypedEmitter ctx, ListItemIncrementalInput input, ListItem listItem,
                                    Exception failure, boolean documentEmitted) {
        // Logging is guarded so that a failure while building the line cannot disturb the error
        // row that process emits next.
        try {
            SharepointLogLines.Loss line = SharepointLogLines.loss(LossReason.ITEM_PROCESSING_FAILED,
                            input.listGuid(), SiteUrls.webUrl(input)).runId(ctx.getJobRunId())
                    .item(String.valueOf(input.itemId())).failure(failure);
            // Marks that a document for this item was already emitted before the failure.
            if (documentEmitted) {
                line.docEmitted();
            }
            // The url is null when the metadata was never read or cannot be derived.
            line.url(itemUrl(input, listItem)).log(logger);
        } catch (RuntimeException e) {
            logger.debug("Could not write the item loss line", e);
        }
    }

    /** The skipped line for an item the crawl excludes. */
    private static void skipped(TypedEmitter ctx, ListItemIncrementalInput input, ListItem listItem,
                                SkipReason reason) {
        // Guarded like the loss line, so a logging failure never turns a skip into an item error.
        try {
            SharepointLogLines.itemSkipped(reason, input.listGuid(), SiteUrls.webUrl(input))
                    .runId(ctx.getJobRunId()).item(String.valueOf(input.itemId()))
                    .url(itemUrl(input, listItem)).log(logger);
        } catch (RuntimeException e) {
            logger.debug("Could not write the item skipped line", e);
        }
    }

    /**
     * The loss line for a folder that was to be crawled by re-entry but is itself excluded.
     */
    private static void folderReentrySkipped(TypedEmitter ctx, ListItemIncrementalInput input, ListItem listItem) {
        // Called only after a successful metadata read, so listItem is non-null and its FileRef
        // names the folder whose contents go uncrawled.
        try {
            SharepointLogLines.loss(LossReason.FOLDER_REENTRY_SKIPPED, input.listGuid(), SiteUrls.webUrl(input))
                    .runId(ctx.getJobRunId()).item(String.valueOf(input.itemId()))
                    .folder(listItem.getFileRef()).log(logger);
        } catch (RuntimeException e) {
            logger.debug("Could not write the folder re-entry loss line", e);
        }
    }

    /** The item's url when it is known and still derivable, otherwise null. */
    private static String itemUrl(ListItemIncrementalInput input, ListItem listItem) {
        if (listItem == null) {
            return null;
        }
        // Deriving the url can throw; null is returned instead, so the log line is still written.
        try {
            return input.url(listItem);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Builds the error input from the given target, which is either the original input or the
     * folder retry variant, and emits it with the text; the row is returned so the caller can log
     * it.
     */
    private ListItemErrorInput emitItemError(TypedEmitter ctx, ListItemIncrementalInput input, String text) {
        ListItemErrorInput errorInput = ListItemErrorInput.builder(input)
                .errorMessage(text)
                .build();
        ctx.emitError(errorInput, text);

        return errorInput;
    }

    /**
     * The error row's text for an item that no longer exists, or that the crawl account cannot see.
     */
    static String notFoundText(ListItemIncrementalInput input) {
        // Names the item id, list GUID and site URL, so the row identifies exactly which item to
        // check.
        return String.format("Item %s in list %s of site %s was not found: it was deleted, or the crawl "
                        + "account cannot read it. It is retried on every run. If the item was deleted, "
                        + "this row stays until the crawl state is cleared.",
                input.itemId(), input.listGuid(), input.webInput().siteUrl());
    }

    private void fetchItem(TypedEmitter ctx, ListItemIncrementalInput input, AtomicBoolean documentEmitted,
                           AtomicReference<ListItem> itemRead, ReentryProgress reentry)
            throws SharePointClientException, SharepointItemRequestException {

        // Looked up by site collection URL, site URL, list GUID and item id.
        Optional<ListItem> item = listItemClient.getListItemMetadata(input.webInput().siteCollectionURL(),
                input.webInput().siteUrl(), input.listGuid(), input.itemId());
        if (!item.isPresent()) {
            // The item was deleted or cannot be read: report it as an error row.
            String text = notFoundText(input);
            // The error row is emitted without throwing, so process writes no loss line and
            // retryInput is not consulted.
            emitItemError(ctx, input, text);
            logger.warn("{}", text);
            return;
        }

        // Stored before processing, so every failure from here on can report the url and folder
        // path.
        itemRead.set(item.get());
        processListItem(ctx, input, item.get(), documentEmitted, reentry);
    }

    private void processListItem(TypedEmitter context, ListItemIncrementalInput input, ListItem listItem,
                                 AtomicBoolean documentEmitted, ReentryProgress reentry)
            throws SharePointClientException, SharepointItemRequestException {
        // Skipped items return before anything is emitted, so no document, permission or delete is
        // sent.
        if (!inputValidator.isPathIncluded(input.url(listItem))) {
            logger.info("ListItem {} is outside of regex filter. Skipping.", input.url(listItem));
            skipped(context, input, listItem, SkipReason.REGEX);
            return;
        }

        // An empty Optional means the item is included; otherwise the reason labels the skip line.
        Optional<SkipReason> skipReason = listItemIncludeValidator.skipReason(listItem);
        if (skipReason.isPresent()) {
            // Skipped, not processed; an item under moderation is also removed from the index.
            skipped(context, input, listItem, skipReason.get());
            // A folder that was meant to be entered but is excluded also gets a loss line, because
            // its contents will not be crawled through it.
            if (skipReason.get() == SkipReason.FOLDER && input.evaluateFolder()) {
                folderReentrySkipped(context, input, listItem);
            }
            if (skipReason.get() == SkipReason.MODERATION) {
                // The delete is emitted lazily through deleteListItem and matches on list GUID and
                // numeric item id.
                context.emitDelete(() -> deleteListItem(input));
            }
            return;
        }

        // Only folders with evaluation requested are entered; retry inputs built by retryInput
        // have it turned off.
        boolean enterFolder = listItem.isFolder() && input.evaluateFolder();
        if (enterFolder) {
            // Recorded before permission resolution, so an exception there or later leaves the
            // candidate owed for the error path.
            reentry.reached.set(true);
        }
        // Emits the item's role assignments and returns what it inherits from, which is then
        // carried in the item context.
        PermissionsObject currentInheritsRolesFrom = itemPermissionResolver
                .emitAngGetRoleAssignments(context, input.listPageInput(), listItem);

        ListItemContext itemContext = ListItemContext.builder()
                .emitter(context)
                .listItem(listItem)
                .currentInheritsRolesFrom(currentInheritsRolesFrom)
                .input(input.listPageInput())
                .documentEmitted(documentEmitted)
                .build();

        logger.info("Emitting item - url={}", input.url(listItem));
        itemSharedProcessor.expandTaxonomy(input.webInput().siteCollectionURL(), listItem);
        // The same parent list is passed to every emission branch below.
        List<String> parents = itemSharedProcessor.getParentItems(context, input.listPageInput(), listItem);

        if (enterFolder) {
            // Folder to be listed: emit the folder document and a page-crawl candidate for its contents.
            itemDocumentProcessor.emitListItemDocument(itemContext, parents);
            // Emitted after the folder document, so a failure in the document emit leaves the
            // candidate owed, and retryInput then emits it.
            emitReentryCandidate(context, input, listItem, reentry);
            return;
        }

        // Items with a file go through content processing, even when they are folders that are not
        // being entered.
        if (listItem.hasFile()) {           //has a file  -> it gets processed as a file.
            itemContentProcessor.emitListItemContent(itemContext, parents);
        } else if (listItem.isFolder()) {   //no file and is folder -> skip re-entry, it will be done via page search
            //need to reindex the folder item and after page search is performed re-indexing of items within that folder will be triggered as well
            itemDocumentProcessor.emitListItemDocument(itemContext, parents);
        } else {                             //no file and not folder -> not need to crawl, done here.
            // Attachments are listed before any emission, so a failure here emits neither the
            // delete nor the document.
            List<String> attachments = itemDocumentProcessor.listAttachments(itemContext);
            // The delete goes out before the new document and matches on the formatted list-item
            // GUID plus the web and site GUIDs.
            context.emitDelete(() -> delete(input)); // delete existing item just in case
            itemDocumentProcessor.emitListItemDocument(itemContext, parents, attachments);
        }
    }

    /**
     * Matches on the list-item GUID formatted from the list GUID and item id, narrowed by web and
     * site GUID.
     */
    private TypedDelete delete(ListItemIncrementalInput input) {
        return new TypedDelete() {
            public Map<String, Object> query() {
                String listItemGuid = SharepointUtil.formatListItemObjectGUID(input.listGuid(), input.itemId());
                return ImmutableMap.<String, Object>builder()
                        .put("_lw_sharepoint_listitem_guid_ss", listItemGuid)
                        .put("_lw_web_guid_s", input.webInput().webGuid())
                        .put("_lw_site_guid_s", input.webInput().siteGuid())
                        .build();
            }

            public String getId() {
                // A fresh random id is produced on each call, not derived from the item.
                return SharePointURIs.randomId();
            }
        };
    }

    /**
     * Matches on site, web and list GUID plus the numeric item id, unlike delete, which uses the
     * formatted list-item GUID.
     */
    private TypedDelete deleteListItem(ListItemIncrementalInput input) {
        return new TypedDelete() {
            public Map<String, Object> query() {
                return ImmutableMap.<String, Object>builder()
                        .put("_lw_site_guid_s", input.webInput().siteGuid())
                        .put("_lw_web_guid_s", input.webInput().webGuid())
                        .put("_lw_list_guid_s", input.listInput().listGuid())
                        .put("_lw_item_id_d", input.itemId())
                        .build();
            }

            // Random on each call, like delete's id.
            public String getId() {
                return SharePointURIs.randomId();
            }
        };
    }
}
