/*
 * Runs one list item from a crawled page through filtering, permission emission and emission as
 * either content or a document. fetchListItem checks the path regex and the include rules, then
 * emits role assignments and expands taxonomy fields. It then builds a ListItemContext, resolves
 * the parent folder ids, and picks the content or document processor by whether the item has a
 * file. processListItem wraps that path so any exception becomes a loss log line, an errored tally
 * on the shared PageCounts and an emitted error input. An AtomicBoolean carried in the context
 * lets that loss line say whether a document had already gone out before the failure.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.items;

import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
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
import com.ixsadex.connectors.components.processor.TypedEmitter;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ListItemProcessor {

    private final ListItemIncludeValidator listItemIncludeValidator;
    private final InputValidator inputValidator;
    private final ListItemContentProcessor itemContentProcessor;
    private final ListItemDocumentProcessor itemDocumentProcessor;
    private final ListItemPermissionResolver itemPermissionResolver;
    private final ListItemSharedProcessor itemSharedProcessor;

    @Inject
    public ListItemProcessor(
        ListItemContentProcessor itemContentProcessor,
        ListItemDocumentProcessor itemDocumentProcessor,
        ListItemSharedProcessor itemSharedProcessor,
        ListItemPermissionResolver itemPermissionResolver,
        ListItemIncludeValidator listItemIncludeValidator,
        InputValidator inputValidator
    ) {
        this.listItemIncludeValidator = listItemIncludeValidator;
        this.itemContentProcessor = itemContentProcessor;
        this.itemDocumentProcessor = itemDocumentProcessor;
        this.inputValidator = inputValidator;
        this.itemPermissionResolver = itemPermissionResolver;
        this.itemSharedProcessor = itemSharedProcessor;
    }

    /**
     * Exceptions from the whole fetch path stop here and are not rethrown. The item is recorded as
     * errored and an error input is emitted, so one bad item does not end the page.
     */
    public void processListItem(
        TypedEmitter ctx,
        ListItemPageCrawlInput listInput,
        ListItem listItem,
        PageCounts counts
    ) {
        // tells the loss line whether a document was already emitted for this item
        AtomicBoolean documentEmitted = new AtomicBoolean();
        try {
            fetchListItem(ctx, listInput, listItem, counts, documentEmitted);
        } catch (Exception e) {
            logItemLoss(ctx, listInput, listItem, e, documentEmitted.get());
            counts.errored();
            // The id may be null. The log then shows a null document id and the error input is
            // built without an item id. Otherwise the Double is cut to a long, so 42.0 becomes 42.
            Double id = listItem.spId();
            log.error(
                "Error while processing ListItem url={}, id={}",
                itemUrl(listInput, listItem), id == null ? null : listInput.buildDocumentId(id.longValue()), e
            );
            // evaluateFolder(false): the error input must not trigger a folder re-fetch
            var inputBuilder = ListItemIncrementalInput.builder(listInput);
            if (id != null) {
                inputBuilder = inputBuilder.itemId(id.longValue());
            }
            ListItemIncrementalInput input = inputBuilder
                .evaluateFolder(false)
                .build();
            ListItemErrorInput errorInput = ListItemErrorInput.builder(input)
                .errorMessage(ErrorText.of(e))
                .build();
            // The same ErrorText.of(e) text goes both into the error input's message and into the
            // emitted error.
            ctx.emitError(errorInput, ErrorText.of(e));
        }
    }

    /**
     * Builds an ITEM_PROCESSING_FAILED loss line keyed by list GUID and web url, with the run id,
     * the item id as a whole number (17.0 gives "17") and the failure.
     */
    private static void logItemLoss(
        TypedEmitter ctx, ListItemPageCrawlInput listInput, ListItem listItem, Exception failure, boolean documentEmitted
    ) {
        try {
            Double id = listItem.spId();
            var line = SharepointLogLines.loss(LossReason.ITEM_PROCESSING_FAILED,
                    listInput.listInput().listGuid(), SiteUrls.webUrl(listInput))
                .runId(ctx.getJobRunId())
                .item(id == null ? null : String.valueOf(id.longValue()))
                .failure(failure);
            // The doc-emitted mark is only added when the content or document processor had
            // already set the shared flag before the exception.
            if (documentEmitted) {
                line.docEmitted();
            }
            // itemUrl returns null when the url cannot be rebuilt, so the line is still written,
            // just without a url.
            line.url(itemUrl(listInput, listItem)).log(log);
        } catch (RuntimeException e) {
            // the line must never replace the real failure it is reporting
            log.debug("Could not write the item loss line", e);
        }
    }

    /**
     * The tally is updated before the guarded logging, so the skip is counted even if its log line
     * cannot be written.
     */
    private static void skipped(
        TypedEmitter ctx, ListItemPageCrawlInput listInput, ListItem listItem, SkipReason reason, PageCounts counts
    ) {
        // counted with its reason
        counts.skipped(reason);
        try {
            Double id = listItem.spId();
            SharepointLogLines.itemSkipped(reason, listInput.listInput().listGuid(),
                    SiteUrls.webUrl(listInput))
                .runId(ctx.getJobRunId())
                .item(id == null ? null : String.valueOf(id.longValue()))
                // url() may throw: guarded
                .url(itemUrl(listInput, listItem))
                .log(log);
        } catch (RuntimeException e) {
            log.debug("Could not write the item skipped line", e);
        }
    }

    // the url is regenerated on the spot and that may throw: the line then goes out without it
    private static String itemUrl(ListItemPageCrawlInput listInput, ListItem listItem) {
        try {
            return listInput.url(listItem);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void fetchListItem(
        TypedEmitter ctx,
        ListItemPageCrawlInput listInput,
        ListItem listItem,
        PageCounts counts,
        AtomicBoolean documentEmitted
    ) throws SharePointClientException {

        // listInput.url is called unguarded here and again on the next line. If it throws,
        // processListItem records the item as errored instead of skipped.
        if (!inputValidator.isPathIncluded(listInput.url(listItem))) {
            log.info("List {} is outside of regex filter. Skipping.", listInput.url(listItem));
            skipped(ctx, listInput, listItem, SkipReason.REGEX, counts);
            return;
        }

        // An empty Optional means the include rules keep the item; any reason given is both
        // counted and logged.
        Optional<SkipReason> skipReason = listItemIncludeValidator.skipReason(listItem);
        if (skipReason.isPresent()) {
            skipped(ctx, listInput, listItem, skipReason.get(), counts);
            return;
        }

        // Role assignments are emitted before the item itself. The returned object rides in the
        // context, and its relative url later becomes _lw_inherits_from_relative_url in
        // buildFields.
        PermissionsObject currentInheritsRolesFrom = itemPermissionResolver
            .emitAngGetRoleAssignments(ctx, listInput, listItem);

        // Runs before the context is built, so any fields the resolver expands are present when
        // the item's fields are assembled; it does nothing when taxonomy fetching is off in
        // config.
        itemSharedProcessor.expandTaxonomy(listInput.webInput().siteCollectionURL(), listItem);

        ListItemContext itemContext = ListItemContext.builder()
            .emitter(ctx)
            .listItem(listItem)
            .currentInheritsRolesFrom(currentInheritsRolesFrom)
            .input(listInput)
            .documentEmitted(documentEmitted)
            .build();

        // Empty for an item at the list root; otherwise the formatted GUIDs of the ancestor
        // folders the walk found.
        final List<String> parents = itemSharedProcessor.getParentItems(ctx, listInput, listItem);

        log.info("Emitting item - url={}", listInput.url(listItem));

        // Items with a file go down the content path; all others are emitted as plain documents.
        if (listItem.hasFile()) {
            itemContentProcessor.emitListItemContent(itemContext, parents);
        } else {
            itemDocumentProcessor.emitListItemDocument(itemContext, parents);
        }
        // Reached only when the emit call returned normally. An exception thrown after a partial
        // emit counts the item as errored, not emitted.
        counts.emitted();
    }
}
