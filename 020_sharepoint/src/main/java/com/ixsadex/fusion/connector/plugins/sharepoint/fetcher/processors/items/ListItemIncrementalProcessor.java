/*
 * Re-fetches a single SharePoint list item by site collection, site, list GUID and item id, and
 * decides what to emit for it. process wraps the whole run, so any exception becomes a
 * ListItemErrorInput emitted on the context, and a result is still returned. processListItem
 * applies the path regex, the include check and the moderation check in that order. It then emits
 * a delete, queues a folder crawl, or resolves permissions and passes a ListItemContext and the
 * parent list to the content or document processor. The two TypedDelete builders describe index
 * deletions by field query.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.items;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SPListItemClient;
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
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ListItemIncrementalProcessor extends Processor<ListItemIncrementalInput> {

  private final SPListItemClient listItemClient;
  private final ListItemIncludeValidator listItemIncludeValidator;
  private final ListItemContentProcessor itemContentProcessor;
  private final ListItemDocumentProcessor itemDocumentProcessor;
  private final InputValidator inputValidator;
  private final ListItemPermissionResolver itemPermissionResolver;
  private final ListItemSharedProcessor itemSharedProcessor;

  @Inject public ListItemIncrementalProcessor(
      final SPListItemClient listItemClient,
      final ListItemSharedProcessor itemSharedProcessor,
      final ListItemIncludeValidator listItemIncludeValidator,
      final ListItemContentProcessor itemContentProcessor,
      final ListItemDocumentProcessor itemDocumentProcessor,
      final ListItemPermissionResolver itemPermissionResolver,
      final InputValidator inputValidator) {

    this.itemSharedProcessor = itemSharedProcessor;
    this.listItemClient = listItemClient;
    this.listItemIncludeValidator = listItemIncludeValidator;
    this.itemContentProcessor = itemContentProcessor;
    this.itemDocumentProcessor = itemDocumentProcessor;
    this.inputValidator = inputValidator;
    this.itemPermissionResolver = itemPermissionResolver;
  }

  /**
   * Catches every Exception, not only client failures, so one bad item never aborts the fetch; the
   * error input is built from the original input plus the exception message.
   */
  @Override public FetchResult process(TypedEmitter ctx, ListItemIncrementalInput input) {

    final String inputId = input.inputId();
    log.trace("Processing input.id={}", inputId);

    try {
      fetchItem(ctx, input);
    } catch (Exception e) {
      ListItemErrorInput errorInput = ListItemErrorInput.builder(input).errorMessage(e.getMessage()).build();
      log.error("Error while processing list-item incremental [{}]", errorInput, e);
      ctx.emitError(errorInput, e.getMessage());
    }

    return ctx.newResult();
  }

  /**
   * Reads the item's metadata using the site collection URL, site URL, list GUID and item id
   * carried by the input, then processes that single item.
   */
  private void fetchItem(TypedEmitter ctx, ListItemIncrementalInput input)
      throws SharePointClientException {

    final Optional<ListItem> item =
        this.listItemClient.getListItemMetadata(input.webInput().siteCollectionURL(),
            input.webInput().siteUrl(), input.listGuid(), input.itemId());
    processListItem(ctx, input, item.get());
  }

  /**
   * The early checks run in a fixed order. A path outside the regex, or an item rejected by
   * shouldFetch, is skipped with nothing emitted. An item hit by the moderation check gets a
   * delete emitted, unlike in ListItemProcessor, where it is only skipped.
   */
  private void processListItem(TypedEmitter context, ListItemIncrementalInput input,
                               final ListItem listItem)
      throws SharePointClientException {

    if (!this.inputValidator.isPathIncluded(input.url(listItem))) {
      log.info("ListItem {} is outside of regex filter. Skipping.", input.url(listItem));
      return;
    }

    if (!this.listItemIncludeValidator.shouldFetch(listItem)) {
      return;
    }
    if (listItemIncludeValidator.excludeModerationStatus(listItem)) {
      context.emitDelete(() -> deleteListItem(input));
      return;
    }

    // With evaluateFolder set, the folder is not indexed here. The page-crawl input is copied with
    // folderPath set to the folder's fileRef and emitted as a candidate, so ListItemPageProcessor
    // keeps only the items under that folder.
    if (listItem.isFolder() && input.evaluateFolder()) {
      ListItemPageCrawlInput listItemPageCrawlInput = input.listPageInput().toBuilder().folderPath(listItem.getFileRef()).build();
      context.emitCandidate(listItemPageCrawlInput::toCandidate);
      return;
    }

    // Role assignments are resolved against the page input carried inside the incremental input,
    // and the returned inheritance object goes into the context that both emitters receive.
    final PermissionsObject currentInheritsRolesFrom =
        itemPermissionResolver.emitAngGetRoleAssignments(context, input.listPageInput(), listItem);

    ListItemContext itemContext =
        ListItemContext.builder().emitter(context).listItem(listItem).currentInheritsRolesFrom(currentInheritsRolesFrom)
            .input(input.listPageInput()).build();

    log.info("Emitting item - url={}", input.url(listItem));
    // Runs before the emitters below, which read the same listItem object.
    itemSharedProcessor.expandTaxonomy(input.webInput().siteCollectionURL(), listItem);
    final List<String> parents = itemSharedProcessor.getParentItems(input.listPageInput(), listItem);

    // There are three outcomes. An item with a file goes to the content processor, and a folder
    // without a file becomes a document with flag false. Any other item first gets a delete
    // matching its list-item GUID within this web and site, then a document with flag true.
    if (listItem.hasFile()) {
      itemContentProcessor.emitListItemContent(itemContext, parents);
    } else {
      if (listItem.isFolder()) {
        itemDocumentProcessor.emitListItemDocument(itemContext, parents, false);
      } else {
        context.emitDelete(() -> delete(input));
        itemDocumentProcessor.emitListItemDocument(itemContext, parents, true);
      }
    }
  }

  /**
   * Builds a delete whose query matches the list-item object GUID, formatted from the list GUID
   * and item id, together with the web and site GUIDs. getId returns a fresh random id on every
   * call, so the id is not tied to the item.
   */
  private TypedDelete delete(ListItemIncrementalInput input) {
    return new TypedDelete() {
      @Override public Map<String, Object> query() {
        String listItemGuid = SharepointUtil.formatListItemObjectGUID(input.listGuid(), input.itemId());
        return ImmutableMap.<String, Object>builder()
            .put("_lw_sharepoint_listitem_guid_ss", listItemGuid)
            .put("_lw_web_guid_s", input.webInput().webGuid())
            .put("_lw_site_guid_s", input.webInput().siteGuid()).build();
      }

      @Override public String getId() {
        return SharePointURIs.randomId();
      }
    };
  }

  /**
   * Deletes by raw identifiers instead: site GUID, web GUID, the list GUID from listInput and the
   * numeric item id. Used only when the moderation check excludes the item.
   */
  private TypedDelete deleteListItem(ListItemIncrementalInput input) {
    return new TypedDelete() {
      @Override public Map<String, Object> query() {
        return ImmutableMap.<String, Object>builder().put("_lw_site_guid_s", input.webInput().siteGuid())
            .put("_lw_web_guid_s", input.webInput().webGuid())
            .put("_lw_list_guid_s", input.listInput().listGuid())
            .put("_lw_item_id_d", input.itemId()).build();
      }

      @Override
      public String getId() {
        return SharePointURIs.randomId();
      }
    };
  }
}
