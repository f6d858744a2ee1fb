/*
 * Turns one list item from a page crawl into index output. processListItem is the entry point and
 * guards fetchListItem. It turns any exception into a ListItemErrorInput built from an incremental
 * input for that item, with evaluateFolder false. fetchListItem skips items that fail the path
 * regex, the include check or the moderation check, emitting nothing for them. It then resolves
 * role assignments, expands taxonomy, collects parent items and hands a ListItemContext to the
 * content processor for items with a file, or to the document processor otherwise.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.items;

import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.context.ListItemContext;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.ListItemPermissionResolver;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation.InputValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation.ListItemIncludeValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemIncrementalInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.error.ListItemErrorInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItem;

import java.util.List;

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
      final ListItemContentProcessor itemContentProcessor,
      final ListItemDocumentProcessor itemDocumentProcessor,
      final ListItemSharedProcessor itemSharedProcessor,
      final ListItemPermissionResolver itemPermissionResolver,
      final ListItemIncludeValidator listItemIncludeValidator,
      final InputValidator inputValidator) {

    this.listItemIncludeValidator = listItemIncludeValidator;
    this.itemContentProcessor = itemContentProcessor;
    this.itemDocumentProcessor = itemDocumentProcessor;
    this.inputValidator = inputValidator;
    this.itemPermissionResolver = itemPermissionResolver;
    this.itemSharedProcessor = itemSharedProcessor;
  }

  /**
   * Called once per item by ListItemPageProcessor; the catch confines a failure to this item so
   * the page continues.
   */
  public void processListItem(TypedEmitter ctx, ListItemPageCrawlInput listInput, final ListItem listItem) {
    try {
      fetchListItem(ctx, listInput, listItem);
    } catch (Exception e) {
      log.error("Error while processing ListItem url={}, id={}", listInput.url(listItem),
          listInput.buildDocumentId(listItem.spId()), e);

      // The error input carries the item's SharePoint id and evaluateFolder false. In
      // ListItemIncrementalProcessor, that flag means a folder is emitted as a document rather
      // than queued as a folder crawl.
      ListItemIncrementalInput input = ListItemIncrementalInput.builder(listInput).itemId(listItem.spId()).evaluateFolder(false).build();

      ListItemErrorInput errorInput = ListItemErrorInput.builder(input).errorMessage(e.getMessage()).build();
      ctx.emitError(errorInput, e.getMessage());
    }
  }

  private void fetchListItem(TypedEmitter ctx, ListItemPageCrawlInput listInput, final ListItem listItem)
      throws SharePointClientException {

    if (!this.inputValidator.isPathIncluded(listInput.url(listItem))) {
      log.info("List {} is outside of regex filter. Skipping.", listInput.url(listItem));
      return;
    }

    if (!listItemIncludeValidator.shouldFetch(listItem)) {
      return;
    }

    // Unlike the incremental path, an item hit by the moderation check is only skipped here; no
    // delete is emitted.
    if (listItemIncludeValidator.excludeModerationStatus(listItem)) {
      return;
    }

    // Permissions are resolved before anything is emitted for the item, and the returned
    // inheritance object travels in the context.
    final PermissionsObject currentInheritsRolesFrom = itemPermissionResolver.emitAngGetRoleAssignments(ctx, listInput, listItem);

    itemSharedProcessor.expandTaxonomy(listInput.webInput().siteCollectionURL(), listItem);

    ListItemContext itemContext =
        ListItemContext.builder().emitter(ctx).listItem(listItem).currentInheritsRolesFrom(currentInheritsRolesFrom)
            .input(listInput).build();

    final List<String> parents = itemSharedProcessor.getParentItems(listInput, listItem);

    log.info("Emitting item - url={}", listInput.url(listItem));

    // Folders and other items without a file both go to the document emitter with flag false.
    // There is no folder recursion and no delete on this path, in contrast to the incremental
    // processor.
    if (listItem.hasFile()) {
      itemContentProcessor.emitListItemContent(itemContext, parents);
    } else {
      itemDocumentProcessor.emitListItemDocument(itemContext, parents, false);
    }
  }
}
