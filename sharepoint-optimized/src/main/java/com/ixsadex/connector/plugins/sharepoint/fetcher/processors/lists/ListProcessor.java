package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.lists;

import com.ixsadex.connector.plugins.sharepoint.client.AttachmentCheck;
import com.ixsadex.connector.plugins.sharepoint.client.SPListClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context.ListContext;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.ListPermissionResolver;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.connector.plugins.sharepoint.fetcher.validation.InputValidator;
import com.ixsadex.connector.plugins.sharepoint.fetcher.validation.ListIncludeValidator;
import com.ixsadex.connector.plugins.sharepoint.fetcher.validation.ObjectTypeValidator;
import com.ixsadex.connector.plugins.sharepoint.helper.LossReason;
import com.ixsadex.connector.plugins.sharepoint.helper.SharepointLogLines;
import com.ixsadex.connector.plugins.sharepoint.helper.SiteUrls;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.input.lists.ListCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Full list crawl. It filters the list, emits the list document and its permissions, then emits
 * one item-page candidate for each row-limit slice of item ids, counted down from the highest id.
 */
@Slf4j
public class ListProcessor extends Processor<ListCrawlInput> {

  private final SPListClient listClient;
  private final long apiQueryRowLimit;
  private final ListIncludeValidator listIncludeValidator;
  private final InputValidator inputValidator;
  private final ListSharedProcessor listSharedProcessor;
  private final ObjectTypeValidator typeValidator;
  private final ListPermissionResolver listPermissionResolver;

  @Inject
  public ListProcessor(final SharepointConfig config,
      final SPListClient listClient,
      final ListSharedProcessor listSharedProcessor,
      final ListPermissionResolver listPermissionResolver,
      final ListIncludeValidator listIncludeValidator,
      final InputValidator inputValidator,
      final ObjectTypeValidator typeValidator
  ) {
    this.listClient = listClient;
    // Narrowed through intValue, so the limit always fits an int. Math.toIntExact on it below
    // relies on that.
    this.apiQueryRowLimit = config.properties().apiQueryRowLimit().intValue();
    this.listIncludeValidator = listIncludeValidator;
    this.typeValidator = typeValidator;
    this.listSharedProcessor = listSharedProcessor;
    this.inputValidator = inputValidator;
    this.listPermissionResolver = listPermissionResolver;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final ListCrawlInput input) {
    final var inputId = input.inputId();
    log.trace("Processing input.id={}", inputId);

    // The catch order is required. The checked SharePointClientException becomes an emitted error
    // and the crawl goes on. Any other exception is logged as list loss and re-thrown unchanged.
    try {
      fetchList(ctx, input);
    } catch (SharePointClientException e) {
      logListFailed(ctx, input, e);
      log.error("Error while processing list [{}]", input, e);
      ctx.emitError(input, ErrorText.of(e));
    } catch (Exception e) {
      logListFailed(ctx, input, e);
      throw e;
    }
    return ctx.newResult();
  }

  /**
   * Log a {@code LIST_FAILED} loss line with the failure. It runs both for the
   * {@code SharePointClientException}s turned into {@code emitError} calls and for the unchecked
   * exceptions that are re-thrown.
   *
   * <p>Writing the line is isolated from the original failure: if it throws, the line is dropped
   * (logged at DEBUG) and the original failure is handled untouched.
   */
  private static void logListFailed(
      final TypedEmitter ctx,
      final ListCrawlInput input,
      final Exception failure
  ) {
    try {
      SharepointLogLines.loss(LossReason.LIST_FAILED, input.listGuid(), SiteUrls.webUrl(input))
          .runId(ctx.getJobRunId())
          .failure(failure)
          .log(log);
    } catch (RuntimeException e) {
      log.debug("Could not write the list loss line", e);
    }
  }

  /**
   * Log a {@code LIST_LAST_ID_MISSING} loss line: the last item id of the list could not be
   * found, so its items are not paged. Only written for lists that report items - an empty list
   * has no last id, so it is not loss.
   *
   * <p>If writing the line throws, it is dropped (logged at DEBUG) and the crawl goes on.
   */
  private static void logLastIdMissing(
      final TypedEmitter ctx,
      final ListCrawlInput input,
      final SPList list
  ) {
    try {
      if (list.itemCount != null && list.itemCount > 0) {
        SharepointLogLines.loss(LossReason.LIST_LAST_ID_MISSING, input.listGuid(), SiteUrls.webUrl(input))
            .runId(ctx.getJobRunId())
            .log(log);
      }
    } catch (RuntimeException e) {
      log.debug("Could not write the missing last id line", e);
    }
  }

  private void fetchList(final TypedEmitter ctx, final ListCrawlInput input) throws SharePointClientException {
    final var siteUrl = input.webInput().siteUrl();

    // pull list metadata
    final SPList list = listClient.getListMetadataForObjectIdentity(
        input.webInput().siteCollectionURL(),
        siteUrl,
        input.objectIdentity()
    );

    process(ctx, input, list, siteUrl);
  }

  public void process(
      final TypedEmitter ctx,
      final ListCrawlInput input,
      final SPList list,
      final String siteUrl
  ) throws SharePointClientException {

    // Checked first, so a list outside the regex costs no permission or item requests and emits
    // nothing.
    if (!inputValidator.isPathIncluded(input.url(list.listRelativePath()))) {
      log.info("List {} is outside of regex filter. Skipping.", input.url(list.listRelativePath()));
      return;
    }

    // Filter out ignored lists before fetching permissions
    if (!listIncludeValidator.shouldFetch(list)) {
      return;
    }

    log.info("Processing list url={} from web {}, title={}, itemCount={}.",
        list.listRelativePath(), siteUrl, list.title, list.itemCount);

    final PermissionsObject currentInheritsRolesFrom =
        listPermissionResolver.emitAndGetRoleAssignments(
            ctx,
            input,
            list
        );

    final ListContext listContext = ListContext.builder()
        .emitter(ctx)
        .input(input)
        .list(list)
        .currentInheritsRolesFrom(currentInheritsRolesFrom)
        .build();

    // The list document is emitted before the item type check, so it is indexed even when items
    // are skipped.
    listSharedProcessor.emitList(listContext);

    // Skip the list items when the item type is not fetched
    if (!typeValidator.shouldFetchTypeItem()) {
      SharepointLogLines.listSkipped(input.listGuid(), SiteUrls.webUrl(input))
          .runId(ctx.getJobRunId())
          .log(log);
      return;
    }

    // Check for attachments
    final AttachmentCheck attachmentCheck = fetchAttachments(ctx, input);

    // process pagination, starting from the last ID
    processListPagination(ctx, input, list, attachmentCheck, currentInheritsRolesFrom);
  }

  private AttachmentCheck fetchAttachments(final TypedEmitter ctx, final ListCrawlInput input) throws SharePointClientException {
    final AttachmentCheck check = listClient.hasListItemsAttachments(
        input.webInput().siteCollectionURL(),
        input.webInput().siteUrl(),
        input.objectIdentity()
    );
    if (!typeValidator.shouldFetchTypeAttachment()) {
      // Attachments are not fetched when the attachment type is excluded
      return AttachmentCheck.none();
    }
    // A failed check is logged as a loss line; the list is still crawled, without attachments.
    if (check.state() == AttachmentCheck.State.FAILED) {
      SharepointLogLines.loss(LossReason.ATTACHMENT_CHECK_FAILED, input.listGuid(), SiteUrls.webUrl(input))
          .runId(ctx.getJobRunId())
          .failure(check.failure())
          .log(log);
    }
    // Only HAS_ATTACHMENTS turns on attachment fetching for the pages. A FAILED check is still
    // returned so the start line can flag it.
    return check;
  }

  /** Number of pages the last-id walk will take for the given highest item id. */
  private static long pageCount(final long highestId, final long rowLimit) {
    // Ceiling division. For example, highest id 250 with limit 100 gives 3 pages. The result is 0
    // for a missing id or a non-positive limit.
    return highestId <= 0 || rowLimit <= 0 ? 0 : (highestId + rowLimit - 1) / rowLimit;
  }

  private void logListStart(
      final TypedEmitter ctx,
      final ListCrawlInput input,
      final SPList list,
      final long pages,
      final boolean attachmentCheckFailed
  ) {
    final var line = SharepointLogLines.listStart(input.listGuid(), SiteUrls.webUrl(input))
        .runId(ctx.getJobRunId())
        .itemCount(toInteger(list.itemCount))
        .pages(toInteger(pages))
        .limit(toInteger(apiQueryRowLimit));
    if (attachmentCheckFailed) {
      line.attachmentCheckFailed();
    }
    line.log(log);
  }

  /** The value as an int, or null when it is null or does not fit an int. */
  private static Integer toInteger(final Long value) {
    // Out-of-range values become null rather than a truncated int.
    return value != null && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? value.intValue() : null;
  }

  private void processListPagination(
      final TypedEmitter ctx,
      final ListCrawlInput input,
      final SPList list,
      final AttachmentCheck attachmentCheck,
      final PermissionsObject currentInheritsRolesFrom
  ) throws SharePointClientException {
    final var siteCollectionUrl = input.webInput().siteCollectionURL();
    final var siteUrl = input.webInput().siteUrl();

    // get last item id
    Optional<String> lastIdOptional = listClient.getLastListItemIdInList(
        siteCollectionUrl,
        siteUrl,
        input.objectIdentity()
    );

    // if list last id is not found, retry one more time
    if (lastIdOptional.isEmpty()) {
      lastIdOptional = listClient.getLastListItemIdInList(
          siteCollectionUrl,
          siteUrl,
          input.objectIdentity()
      );
    }
    // if the retry still fails, the list items are not paged below
    if (lastIdOptional.isEmpty()) {
      logLastIdMissing(ctx, input, list);
    }

    // Planned page count for the list start line
    final long plannedPages =
        pageCount(lastIdOptional.map(Long::parseLong).orElse(0L), apiQueryRowLimit);
    // Written before any candidate is emitted, and also when the last id is missing.
    logListStart(ctx, input, list, plannedPages, attachmentCheck.state() == AttachmentCheck.State.FAILED);

    if (lastIdOptional.isPresent()) {
      final long lastId = Long.parseLong(lastIdOptional.get());
      long listItemCtr = lastId;

      // loop from last item index and paginate through the list in multiple requests
      int page = 0;
      // null when the count is unknown - the candidate then carries no page progress
      final Integer pageCount = plannedPageCount(lastId, apiQueryRowLimit);
      final Integer pageLimit = pageCount == null ? null : Math.toIntExact(apiQueryRowLimit);
      // With lastId 250 and limit 100 the counter goes 150, 50, -50 and pages 0, 1, 2 are emitted.
      // That matches plannedPageCount.
      while (listItemCtr > 0) {
        listItemCtr -= apiQueryRowLimit;
        // The first logged number is the page offset, page times limit, not an item id.
        log.info("Adding list {} items page [{} of {}]",
            list.title, page * apiQueryRowLimit, lastIdOptional.get());

        final var listItemPageCrawlInput = ListItemPageCrawlInput.builder(input)
            .listInput(input)
            .page(page)
            .listObjectIdentity(list.listObjectIdentity())
            .defaultDisplayFormUrl(list.defaultDisplayFormUrl())
            .defaultViewUrl(list.defaultViewUrl())
            .listRelativePath(list.listRelativePath())
            .fetchAttachments(attachmentCheck.state() == AttachmentCheck.State.HAS_ATTACHMENTS)
            .inheritsRolesFrom(currentInheritsRolesFrom.inheritsRolesFrom())
            .inheritsRolesFromUrl(currentInheritsRolesFrom.relativeUrl())
            .parentSiteObjectIdentities(input.webInput().parentSiteObjectIdentities())
            .folderPath("")
            .pageCount(pageCount)
            .pageLimit(pageLimit)
            .build();

        // A method reference, so the candidate is built only when the emitter calls it.
        ctx.emitCandidate(listItemPageCrawlInput::toCandidate);
        page++;
      }
    }
  }

  /**
   * The planned page count for the last-id walk: ceil(lastId / rowLimit). {@code null} when the
   * last id or the row limit is below 1.
   */
  static Integer plannedPageCount(final long lastId, final long rowLimit) {
    if (lastId < 1 || rowLimit < 1) {
      return null;
    }
    // Math.toIntExact throws ArithmeticException when the page count does not fit an int.
    return Math.toIntExact((lastId + rowLimit - 1) / rowLimit);
  }
}
