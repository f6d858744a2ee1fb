package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.items;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.sharepoint.client.SPListItemClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.FolderReadFailure;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointItemRequestException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.exception.VroomFieldFailure;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.helper.LossReason;
import com.ixsadex.connector.plugins.sharepoint.helper.SharepointLogLines;
import com.ixsadex.connector.plugins.sharepoint.helper.SiteUrls;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.request.PaginatedListItemsRequest;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItemCollection;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.connectors.components.processor.model.TypedError;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListItemPageProcessor extends Processor<ListItemPageCrawlInput> {

    private static final Logger logger = LoggerFactory.getLogger(ListItemPageProcessor.class);

    private static final String FOLDER_WINDOW_LINE_FAILED =
        "Could not write the folder window full line";

    // Upper bound on the rows a chain of folder pages may page through; it only stops an
    // endless paging answer.
    private static final long CHAIN_ROW_BACKSTOP = 30_000_000L;

    private final SharepointConfig config;
    private final long apiQueryRowLimit;

    // Once a list is known to not have Vroom fields, keep this property to
    // use when getting subsequent pages for the same list.
    private final Map<String, Boolean> listHasVroomField = new ConcurrentHashMap<>();
    private final SPListItemClient itemClient;
    private final AuthChecker authChecker;
    private final ListItemProcessor listItemProcessor;

    @Inject
    public ListItemPageProcessor(
        final SharepointConfig config,
        final SPListItemClient itemClient,
        final ListItemProcessor listItemProcessor,
        final AuthChecker authChecker
    ) {
        this.config              = config;
        // Read once here, so every page this instance handles uses the same row limit.
        this.apiQueryRowLimit = this.config.properties().apiQueryRowLimit();

        this.itemClient = itemClient;
        this.listItemProcessor = listItemProcessor;
        this.authChecker = authChecker;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, ListItemPageCrawlInput input) {
        final String inputId = input.inputId();
        logger.trace("Processing input.id={}", inputId);
        final var counts = new PageCounts();
        try {
            try {
                fetchListItems(ctx, input, counts);
                // Remove the input crumb from the queue now that it's not needed anymore.
                ctx.emitDeleteSkipContent(input::deleteCurrent);
                // Clear a leftover error row from a page that was retried and succeeded.
                ctx.emitDeleteSkipContent(() -> deleteById(errorRowId(input)));
                // Set by fetchListItems before any request, so it holds even when the scoped read
                // produced no rows.
                if (counts.isScopedFolder()) {
                    // A scoped folder read writes its own folder outcome line.
                    counts.writeFolderLine();
                } else {
                    // Only a legacy folder read or a list-wide read gets here; the latter returns
                    // early in the callee.
                    logFolderWindowFull(ctx, input, counts);
                }
            } catch (Exception e) {
                // Marked failed before the loss line, whose reason depends on whether any rows had
                // already been received.
                counts.failed();
                logPageLoss(ctx, input, counts, e);
                logger.error("Error while processing list-item-page [{}]", input, e);
                // Remove the input crumb from the queue now that it's not needed anymore.
                ctx.emitDeleteSkipContent(input::deleteCurrent);
                // Write the error row for this page.
                ctx.emitError(() -> pageError(input, e));
            }
            // Reached on success and on a handled failure. It is skipped only if the failure
            // handling itself throws.
            counts.completed();
            return ctx.newResult();
        } finally {
            // The summary line is written even when the page fails.
            logPageSummary(ctx, input, counts);
        }
    }

    private static void logPageLoss(TypedEmitter ctx, ListItemPageCrawlInput input, PageCounts counts,
                                    Exception failure) {
        try {
            SharepointLogLines
                .loss(
                    counts.rowsReceived()
                        ? LossReason.PAGE_ABORTED
                        : LossReason.PAGE_FETCH_FAILED,
                    input.listInput().listGuid(),
                    SiteUrls.webUrl(input)
                )
                .runId(ctx.getJobRunId())
                .page(input.page())
                .failure(failure)
                .log(logger);
        } catch (RuntimeException e) {
            logger.debug("Could not write the page loss line", e);
        }
    }

    private void logFolderWindowFull(TypedEmitter ctx, ListItemPageCrawlInput input, PageCounts counts) {
        // A folder page whose rows fill the whole paging window may have left rows unread, so it
        // is logged as a loss. List-wide pages stay quiet.
        try {
            if (Strings.isNullOrEmpty(input.folderPath())) {
                return;
            }
            // This is the most the requests could return, not the window itself: a window of 5000
            // with a limit of 2000 gives 3 × 2000 = 6000, so only a page that received exactly
            // 6000 rows (after repeated ids are dropped) is logged.
            final var requested = requestCount(input.pageLimit(), apiQueryRowLimit)
                * rowLimit(input.pageLimit(), apiQueryRowLimit);
            if (counts.received() != requested) {
                return;
            }
            SharepointLogLines
                .loss(
                    LossReason.FOLDER_REENTRY_WINDOW_FULL,
                    input.listInput().listGuid(),
                    SiteUrls.webUrl(input)
                )
                .runId(ctx.getJobRunId())
                .page(input.page())
                .folder(input.folderPath())
                .log(logger);
        } catch (RuntimeException e) {
            // RuntimeException, never Exception: logging must not fail the page it only describes.
            logger.debug(FOLDER_WINDOW_LINE_FAILED, e);
        }
    }

    private void logPageSummary(TypedEmitter ctx, ListItemPageCrawlInput input, PageCounts counts) {
        try {
            final var window = windowSize(input.pageLimit(), apiQueryRowLimit);
            // The limit field is omitted when the window size does not fit in an int.
            final var line = SharepointLogLines
                .pageSummary(input.listInput().listGuid(), SiteUrls.webUrl(input))
                .runId(ctx.getJobRunId())
                .page(input.page(), input.pageCount())
                .limit(window > Integer.MAX_VALUE ? null : (int) window)
                .received(counts.received())
                .inWindow(counts.inWindow())
                .beyond(counts.beyond())
                .emitted(counts.emittedCount())
                .skipped(counts.skippedCount(), counts.skippedByReason())
                .outsideFolder(counts.outsideFolderCount())
                .errored(counts.erroredCount())
                .aborted(counts.aborted() ? 1 : 0);
            // A list-wide page omits the folder field instead of writing an empty one.
            if (!Strings.isNullOrEmpty(input.folderPath())) {
                line.folder(input.folderPath());
            }
            line.log(logger);
        } catch (RuntimeException e) {
            logger.debug("Could not write the page summary line", e);
        }
    }

    static String errorRowId(ListItemPageCrawlInput input) {
        // Owned by the one page input that failed; stable across retries, so a retry that succeeds
        // deletes the row the earlier attempt wrote and a retry that fails writes the same one over.
        return "error-" + input.inputId();
    }

    private static TypedDelete deleteById(String id) {
        return new TypedDelete() {
            @Override
            public Map<String, Object> query() {
                // An empty query leaves the row id as the only thing the delete matches.
                return Collections.emptyMap();
            }

            @Override
            public String getId() {
                return id;
            }
        };
    }

    private static TypedError pageError(ListItemPageCrawlInput input, Exception failure) {
        final String text = ErrorText.of(failure);
        // Falls back to the exception's class name so the error row never carries a null message.
        final String error = text != null ? text : failure.getClass().getName();
        return new TypedError() {
            @Override
            public String error() {
                return error;
            }

            @Override
            public Consumer<MapBuilder> metadata() {
                return input.toItemMetadata();
            }

            @Override
            public String getId() {
                return errorRowId(input);
            }
        };
    }

    public void fetchListItems(
        final TypedEmitter results,
        final ListItemPageCrawlInput listPageInput,
        final PageCounts counts
    ) throws SharepointItemRequestException {
        if (isScopedFolderPage(listPageInput)) {
            counts.scopedFolder();
            fetchFolderPage(results, listPageInput, counts);
            return;
        }
        fetchListItems(results, listPageInput, counts, null);
    }

    private void fetchListItems(
        final TypedEmitter results,
        final ListItemPageCrawlInput listPageInput,
        final PageCounts counts,
        final Boolean vroomFieldAnswer
    ) throws SharepointItemRequestException {
        // An explicit answer from the retry overrides the recorded value.
        final Boolean recorded = vroomFieldAnswer != null
            ? vroomFieldAnswer
            : recordedVroomField(listPageInput.listObjectIdentity());
        // Off SharePoint Online, Vroom fields are never requested and nothing is recorded.
        final boolean needToDetermineVroomField = authChecker.isSharepointOnline() && recorded == null;
        final boolean includeVroomFields = authChecker.isSharepointOnline()
            && (recorded == null || recorded);
        final String siteCollectionUrl = listPageInput.webInput().siteCollectionURL();
        final String siteUrl = listPageInput.webInput().siteUrl();

        // The fetched window may be wider than one request may ask for; page through it rather
        // than asking the server to return more than it agreed to.
        final var requests = requestCount(listPageInput.pageLimit(), apiQueryRowLimit);
        // Throws ArithmeticException only if the configured limit does not fit in an int, since
        // the row limit never exceeds it.
        final int rowLimit = Math.toIntExact(rowLimit(listPageInput.pageLimit(), apiQueryRowLimit));

        String nextPage = pagingInfo(listPageInput, 0);
        logger.info("Processing list page: serverRelativeUrl={}, pageNumber={}, includeVroomFields={}, pageQuery={}",
            listPageInput.defaultViewUrl(),
            listPageInput.page(), includeVroomFields, nextPage);
        List<ListItem> listItems = new ArrayList<>();
        try {
            final String listUrl = listPageInput.defaultDisplayFormUrl() != null
                ? listPageInput.defaultDisplayFormUrl()
                : listPageInput.webInput().serverRelativeUrl();

            if (!Strings.isNullOrEmpty(listPageInput.folderPath())) {
                logger.info("Fetching Items from List {} - folderPath {}", listPageInput.defaultViewUrl(),
                    listPageInput.folderPath());
            }
            // We get subset of list rows/items in this query but we are still filtering list items by folder
            // path because SP returns all items if folder does not exists which is not probable at this point
            final List<ListItem> fetched = new ArrayList<>();
            for (long j = 0; j < requests; j++) {
                nextPage = pagingInfo(listPageInput, j);
                fetched.addAll(itemClient.getListItems(PaginatedListItemsRequest.builder()
                    .siteCollectionUrl(siteCollectionUrl)
                    .listObjectIdentity(listPageInput.listObjectIdentity())
                    .listDefaultDisplayFormUrl(listUrl)
                    .pagingInfo(nextPage)
                    .siteUrl(siteUrl)
                    .includeVroomFields(includeVroomFields)
                    .fetchAttachments(listPageInput.fetchAttachments())
                    .build(), rowLimit).listItems());
            }
            // Requests across one window can return a row twice; the first occurrence wins,
            // in request order.
            listItems = requests > 1 ? withoutRepeatedIds(fetched) : fetched;

            if (authChecker.isSharepointOnline()) {
                recordVroomField(listPageInput.listObjectIdentity(), includeVroomFields);
            }
        } catch (Exception e) {
            if (needToDetermineVroomField && VroomFieldFailure.isMissingVroomField(e)) {
                // Remember to not use vroom fields for this list
                recordVroomField(listPageInput.listObjectIdentity(), false);
                logger.debug(
                    "Could not get Vroom properties for list. Will try again. listObjectIdentity={}, siteUrl={}",
                    listPageInput.listObjectIdentity(),
                    siteUrl,
                    e);
                // Passing false makes needToDetermineVroomField false on the second pass, so this
                // retry happens at most once.
                fetchListItems(results, listPageInput, counts, false);
                return;
            }

            if (e instanceof SharepointItemRequestException) {
                throw (SharepointItemRequestException) e;
            } else {
                throw new SharepointRuntimeException("Could not get page of list item page. List=" +
                                                     listPageInput.defaultDisplayFormUrl() + ", oid= " +
                                                     listPageInput.listObjectIdentity() +
                                                     ", " + nextPage,
                    e);
            }
        }

        // Count the fetched rows against the window this page covers.
        final long window = windowSize(listPageInput.pageLimit(), apiQueryRowLimit);
        // The bounds of this page's window: page 3 with a window of 1000 counts rows against 3000
        // to 4000. Folder reads in this path always use 0 to the window size.
        counts.receive(listItems, windowPage(listPageInput) * window, (windowPage(listPageInput) + 1) * window);

        logger.info("Consume items from list item page. List={}, oid={}, page={} - {} - {}",
            listPageInput.defaultDisplayFormUrl(), listPageInput.listObjectIdentity(),
            listPageInput.page(), listItems.size(), listPageInput.folderPath());
        listItems.stream()
            .filter(item -> {
                boolean inFolder = validateItemInFolder(item, listPageInput.folderPath());
                if (!inFolder) {
                    counts.outsideFolder();
                }
                return inFolder;
            })
            .forEach(item -> listItemProcessor.processListItem(results, listPageInput, item, counts));
    }

    /**
     * Folder reads always start from 0, so a folder input's page number never shifts its paging
     * offset.
     */
    private static int windowPage(ListItemPageCrawlInput input) {
        // Folder reads page from the start of the list; list-wide reads use the page ordinal.
        return Strings.isNullOrEmpty(input.folderPath()) ? input.page() : 0;
    }

    /**
     * A null legacy setting counts as off, so any input with a folder path takes the scoped path
     * unless the setting is explicitly true.
     */
    private boolean isScopedFolderPage(ListItemPageCrawlInput input) {
        return !Strings.isNullOrEmpty(input.folderPath())
            && !Boolean.TRUE.equals(config.properties().legacyFolderReread());
    }

    private void fetchFolderPage(
        final TypedEmitter results,
        final ListItemPageCrawlInput input,
        final PageCounts counts
    ) throws SharepointItemRequestException {
        // An empty position is treated like none, so such an input starts its folder from the
        // first page.
        final var position = Strings.emptyToNull(input.folderPosition());
        if (position == null) {
            fetchFirstFolderPage(results, input, counts);
        } else {
            fetchLaterFolderPage(results, input, counts, position);
        }
    }

    private void fetchFirstFolderPage(
        final TypedEmitter results,
        final ListItemPageCrawlInput input,
        final PageCounts counts
    ) throws SharepointItemRequestException {
        final ListItemCollection answer;
        try {
            answer = readRequest(input, input.folderPath(), "0", false);
        } catch (Exception failure) {
            // Checked before the window read, because that read can throw and then its own failure
            // leaves instead of this one.
            final var retry = FolderReadFailure.isTransient(failure);
            readWindowInstead(results, input, counts, failure);
            if (retry) {
                // A transient failure is rethrown so the page is retried; a permanent one is not,
                // because the window read already did the page's work.
                throw rethrow(failure);
            }
            return;
        }
        final var rows = answer.listItems();
        // A null row or any row outside the folder rejects the whole scoped answer.
        if (!rows.isEmpty() && rows.stream().allMatch(item -> item != null && isInFolder(item.fileRef, input.folderPath()))) {
            processFolderAnswer(results, input, counts, answer, null);
            return;
        }
        // A row is outside the folder, a row is missing, or there were no rows to vouch for the
        // scope at all, so the window is read instead.
        readWindowInstead(results, input, counts, null);
    }

    private void fetchLaterFolderPage(
        final TypedEmitter results,
        final ListItemPageCrawlInput input,
        final PageCounts counts,
        final String position
    ) throws SharepointItemRequestException {
        // A later page has no window to fall back to; a permanent failure drops the page.
        final ListItemCollection answer;
        try {
            answer = readRequest(input, input.folderPath(), position, false);
        } catch (Exception failure) {
            if (FolderReadFailure.isTransient(failure)) {
                throw rethrow(failure);
            }
            // Records an empty receipt so the summary line reflects a page that read nothing.
            counts.receive(Collections.emptyList(), 0, Long.MAX_VALUE);
            logScopeUnusable(results, input, failure);
            return;
        }
        processFolderAnswer(results, input, counts, answer, position);
    }

    private void processFolderAnswer(
        final TypedEmitter results,
        final ListItemPageCrawlInput input,
        final PageCounts counts,
        final ListItemCollection answer,
        final String positionUsed
    ) {
        final var rows = answer.listItems();
        // Scoped answers are not placed in a row window, so every row counts as inside it.
        counts.receive(rows, 0, Long.MAX_VALUE);
        final var dropped = processRowsInFolder(results, input, counts, rows);

        final var next = answer.nextPosition();
        final long ordinal = input.page();
        final var allRowsKept = !rows.isEmpty() && dropped == 0;
        // A next position equal to the one just used would emit the same page again, so only a
        // position that moved continues the chain.
        final var positionMoved = next.isPresent() && !next.get().equals(positionUsed);
        // Stops the chain near the backstop: with a limit of 5000, (ordinal + 1) × 5000 must stay
        // below 30,000,000, so ordinal 5998 is the last page that may emit a successor.
        final var belowBackstop = (ordinal + 1) * apiQueryRowLimit < CHAIN_ROW_BACKSTOP;

        // A successor is emitted only when every row was kept. The loss lines are handed to counts
        // instead of logged here, and process writes them only after the page has succeeded. An
        // empty or short page ends the chain with no line.
        if (allRowsKept && positionMoved && belowBackstop) {
            // Each following page of the folder is its own input.
            final var successor =
                input.toBuilder().page(input.page() + 1).folderPosition(next.get()).build();
            results.emitCandidate(successor::toCandidate);
        } else if (dropped > 0) {
            // A row outside the folder means the server did not enforce the scope.
            counts.folderLine(() -> logScopeUnusable(results, input, null));
        } else if (rows.size() == apiQueryRowLimit) {
            // The chain stopped while the server still returned a full page, so rows may be left unread.
            counts.folderLine(() -> logWindowFull(results, input));
        }
    }

    private void readWindowInstead(
        final TypedEmitter results,
        final ListItemPageCrawlInput input,
        final PageCounts counts,
        final Exception scopedFailure
    ) throws SharepointItemRequestException {
        final ListItemCollection window;
        try {
            // List-wide read from the start of the list, and an empty answer still records the
            // Vroom field choice.
            window = readRequest(input, null, "0", true);
        } catch (Exception failure) {
            // The scoped failure is named in the log when there was one, but the window read's own
            // failure is what is thrown.
            logScopeUnusable(results, input, scopedFailure != null ? scopedFailure : failure);
            throw rethrow(failure);
        }
        final var rows = window.listItems();
        // The window read starts at row 0 and returns at most one request's worth, so it is
        // counted against 0 to the configured limit.
        counts.receive(rows, 0, apiQueryRowLimit);
        processRowsInFolder(results, input, counts, rows);
        if (rows.size() == apiQueryRowLimit) {
            // A full window may have left rows of the folder unread.
            logScopeUnusable(results, input, scopedFailure);
        }
    }

    private int processRowsInFolder(
        final TypedEmitter results,
        final ListItemPageCrawlInput input,
        final PageCounts counts,
        final List<ListItem> rows
    ) {
        var dropped = 0;
        for (var item : rows) {
            if (item != null && isInFolder(item.fileRef, input.folderPath())) {
                listItemProcessor.processListItem(results, input, item, counts);
            } else {
                counts.outsideFolder();
                dropped++;
            }
        }
        return dropped;
    }

    private ListItemCollection readRequest(
        final ListItemPageCrawlInput input,
        final String folder,
        final String paging,
        final boolean recordWhenEmpty
    ) throws SharepointItemRequestException {
        final Boolean recorded = recordedVroomField(input.listObjectIdentity());
        final boolean online = authChecker.isSharepointOnline();
        final boolean needToDetermineVroomField = online && recorded == null;
        final boolean includeVroomFields = online && (recorded == null || recorded);
        try {
            return requestRows(input, folder, paging, includeVroomFields, online, recordWhenEmpty);
        } catch (Exception e) {
            if (needToDetermineVroomField && VroomFieldFailure.isMissingVroomField(e)) {
                // Remember to not use vroom fields for this list, then retry once.
                recordVroomField(input.listObjectIdentity(), false);
                logger.debug(
                    "Could not get Vroom properties for list. Will try again. listObjectIdentity={}",
                    input.listObjectIdentity(),
                    e);
                try {
                    // A second failure is not retried; it leaves as a request failure.
                    return requestRows(input, folder, paging, false, online, recordWhenEmpty);
                } catch (Exception again) {
                    throw requestFailure(input, again, paging);
                }
            }
            throw requestFailure(input, e, paging);
        }
    }

    private ListItemCollection requestRows(
        final ListItemPageCrawlInput input,
        final String folder,
        final String paging,
        final boolean includeVroomFields,
        final boolean online,
        final boolean recordWhenEmpty
    ) throws SharepointItemRequestException {
        final String listUrl = input.defaultDisplayFormUrl() != null
            ? input.defaultDisplayFormUrl()
            : input.webInput().serverRelativeUrl();
        // The same int conversion applies: a configured limit beyond int range fails the request.
        final var answer = itemClient.getListItems(PaginatedListItemsRequest.builder()
            .siteCollectionUrl(input.webInput().siteCollectionURL())
            .listObjectIdentity(input.listObjectIdentity())
            .listDefaultDisplayFormUrl(listUrl)
            .pagingInfo(paging)
            .siteUrl(input.webInput().siteUrl())
            .includeVroomFields(includeVroomFields)
            .fetchAttachments(input.fetchAttachments())
            .folderServerRelativeUrl(folder)
            .build(), Math.toIntExact(apiQueryRowLimit));
        // An empty answer records the field set only when the caller asks for it.
        if (online && (recordWhenEmpty || !answer.listItems().isEmpty())) {
            recordVroomField(input.listObjectIdentity(), includeVroomFields);
        }
        return answer;
    }

    private static SharepointItemRequestException requestFailure(
        final ListItemPageCrawlInput input,
        final Exception e,
        final String paging
    ) {
        if (e instanceof SharepointItemRequestException) {
            return (SharepointItemRequestException) e;
        }
        // Never returns for other exceptions; callers write "throw requestFailure(...)" so both
        // outcomes leave the caller.
        throw new SharepointRuntimeException(
            "Could not get page of list item page. List=" +
            input.defaultDisplayFormUrl() + ", oid= " +
            input.listObjectIdentity() +
            ", " + paging,
            e);
    }

    /**
     * Returns only the checked exception, for the caller to throw. Runtime exceptions are thrown
     * unchanged and other checked ones are wrapped.
     */
    private static SharepointItemRequestException rethrow(final Exception failure)
        throws SharepointItemRequestException {
        if (failure instanceof SharepointItemRequestException) {
            return (SharepointItemRequestException) failure;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        throw new SharepointRuntimeException("Could not read the folder", failure);
    }

    private void logScopeUnusable(
        final TypedEmitter results,
        final ListItemPageCrawlInput input,
        final Throwable failure
    ) {
        try {
            final SharepointLogLines.Loss line = SharepointLogLines
                .loss(
                    LossReason.FOLDER_REENTRY_SCOPE_UNUSABLE,
                    input.listInput().listGuid(),
                    SiteUrls.webUrl(input)
                )
                .runId(results.getJobRunId())
                .page(input.page());
            if (failure != null) {
                line.failure(failure);
            }
            line.folder(input.folderPath()).log(logger);
        } catch (RuntimeException e) {
            logger.debug("Could not write the folder scope unusable line", e);
        }
    }

    private void logWindowFull(
        final TypedEmitter results,
        final ListItemPageCrawlInput input
    ) {
        // The server had more rows for the folder than this page read, so the loss is logged
        // with the folder named.
        try {
            SharepointLogLines
                .loss(
                    LossReason.FOLDER_REENTRY_WINDOW_FULL,
                    input.listInput().listGuid(),
                    SiteUrls.webUrl(input)
                )
                .runId(results.getJobRunId())
                .page(input.page())
                .folder(input.folderPath())
                .log(logger);
        } catch (RuntimeException e) {
            logger.debug(FOLDER_WINDOW_LINE_FAILED, e);
        }
    }

    Boolean recordedVroomField(final String listObjectIdentity) {
        // ConcurrentHashMap rejects null keys, so a null identity reads as unknown and is never
        // stored. Such a list is asked for Vroom fields on every page.
        return listObjectIdentity == null ? null : listHasVroomField.get(listObjectIdentity);
    }

    void recordVroomField(final String listObjectIdentity, final boolean includeVroomFields) {
        if (listObjectIdentity != null) {
            listHasVroomField.put(listObjectIdentity, includeVroomFields);
        }
    }

    /**
     * A stored limit of null or below 1 falls back to the configured limit: a stored limit of 0
     * with a configured 2000 gives 2000.
     */
    private static long windowSize(final Integer storedLimit, final long configuredLimit) {
        // The stored page limit when it is set, otherwise the configured row limit.
        return storedLimit != null && storedLimit >= 1 ? storedLimit : configuredLimit;
    }

    static long requestCount(final Integer storedLimit, final long configuredLimit) {
        final var window = windowSize(storedLimit, configuredLimit);
        if (configuredLimit < 1 || window <= configuredLimit) {
            return 1;
        }
        // Ceiling division: a window of 5000 with a configured limit of 2000 gives (5000 + 1999) /
        // 2000 = 3 requests. A configured limit below 1 always gives one request.
        return (window + configuredLimit - 1) / configuredLimit;
    }

    /**
     * A window of 500 with a configured limit of 2000 gives 500; a window of 5000 gives 2000.
     */
    static long rowLimit(final Integer storedLimit, final long configuredLimit) {
        // The size of one request, which never exceeds the configured limit.
        return Math.min(windowSize(storedLimit, configuredLimit), configuredLimit);
    }

    private String pagingInfo(final ListItemPageCrawlInput listPageInput, final long index) {
        if (windowPage(listPageInput) == 0 && index == 0) {
            // First page
            return "0";
        } else {
            // Offset of the window plus the requests already made within it.
            final var id = windowPage(listPageInput) * windowSize(listPageInput.pageLimit(), apiQueryRowLimit)
                + (index * apiQueryRowLimit);
            // With page 2, a window of 5000 and a configured limit of 2000, the second request
            // (index 1) asks from 2 × 5000 + 1 × 2000 = 12000.
            return String.format("Paged=TRUE&p_ID=%d", id);
        }
    }

    private static List<ListItem> withoutRepeatedIds(final List<ListItem> items) {
        // Ids are compared as Double values, so only rows whose spId is equal count as repeats.
        final Set<Double> seen = new HashSet<>();
        final List<ListItem> kept = new ArrayList<>();
        for (var item : items) {
            final Double id = item.spId();
            // A row with no id has nothing to repeat against, so it is kept.
            if (id == null || seen.add(id)) {
                kept.add(item);
            }
        }
        return kept;
    }

    // Validate that the list item has same folder as the folderPath that has been given in input
    private boolean validateItemInFolder(final ListItem item, final String folderPath) {
        // With no folder path every row passes; otherwise the row must be inside the folder.
        return Strings.isNullOrEmpty(folderPath) || isInFolder(item.fileRef, folderPath);
    }

    static boolean isInFolder(final String fileRef, final String folderPath) {
        // Requires the row to sit inside the folder at a path-segment boundary, so that
        // "/.../Configuration/shared" does not match row paths under "/.../Configuration/shared2/...".
        if (fileRef == null || folderPath == null) {
            return false;
        }
        int end = folderPath.length();
        // Trailing slashes are ignored, so "/a/b/" compares as "/a/b". A path of only slashes
        // matches every row path that is empty or starts with '/'.
        while (end > 0 && folderPath.charAt(end - 1) == '/') {
            end--;
        }
        // The prefix is compared case-insensitively.
        return fileRef.length() >= end
            && fileRef.regionMatches(true, 0, folderPath, 0, end)
            && (fileRef.length() == end || fileRef.charAt(end) == '/');
    }
}
