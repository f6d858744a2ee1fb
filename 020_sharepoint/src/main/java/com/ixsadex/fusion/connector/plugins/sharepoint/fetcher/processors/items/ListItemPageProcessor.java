/*
 * Fetches one page of items from a SharePoint list, optionally limited to a folder, and passes
 * each kept item to ListItemProcessor. On SharePoint Online it first asks for the extra Vroom
 * fields and caches, per list identity, whether the list supports them. If the server reports the
 * VroomDriveID field missing, the cache is set to false and the same page is fetched again without
 * those fields. The paging marker comes from the page number and the configured row limit, and
 * client errors become an error emission for the page input.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.items;

import com.google.common.base.Strings;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SPListItemClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.PaginatedListItemsRequest;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ListItemPageProcessor extends Processor<ListItemPageCrawlInput> {

  /**
   * Items per page, from configuration; multiplied by the page number to build the p_ID paging
   * marker.
   */
  private final long apiQueryRowLimit;
  /**
   * Per-instance cache keyed by list object identity: true once a Vroom request succeeded, false
   * after the field was reported missing. Written only on SharePoint Online, and entries are never
   * removed.
   */
  private final Map<String, Boolean> listHasVroomField = new HashMap<>();
  private final SPListItemClient itemClient;
  private final AuthChecker authChecker;
  private final ListItemProcessor listItemProcessor;

  @Inject public ListItemPageProcessor(
      final SharepointConfig config, final SPListItemClient itemClient,
      final ListItemProcessor listItemProcessor,
      final AuthChecker authChecker) {

    this.apiQueryRowLimit = config.properties().apiQueryRowLimit().intValue();
    this.itemClient = itemClient;
    this.listItemProcessor = listItemProcessor;
    this.authChecker = authChecker;
  }

  /**
   * Only SharePointClientException is turned into an error for this page input; a
   * SharepointRuntimeException thrown by fetchListItems propagates to the caller.
   */
  @Override public FetchResult process(TypedEmitter ctx, ListItemPageCrawlInput input) {

    final String inputId = input.inputId();
    log.trace("Processing input.id={}", inputId);

    try {
      fetchListItems(ctx, input);
    } catch (SharePointClientException e) {
      log.error("Error while processing list-item-page [{}]", input, e);
      ctx.emitError(input, e.getMessage());
    }

    return ctx.newResult();
  }

  public void fetchListItems(TypedEmitter ctx,
                             final ListItemPageCrawlInput listPageInput)
      throws SharePointClientException {

    // On SharePoint Online, a list with no cached entry is probed: Vroom fields are requested and
    // the outcome fills the cache. Off Online both flags are false and the map is never read, so
    // the get below never unboxes a missing entry.
    final boolean needToDetermineVroomField =
        authChecker.isSharepointOnline() && !listHasVroomField.containsKey(listPageInput.listObjectIdentity());

    final boolean includeVroomFields = authChecker.isSharepointOnline() && (needToDetermineVroomField
                                                                            || listHasVroomField.get(
        listPageInput.listObjectIdentity()));
    final String siteCollectionUrl = listPageInput.webInput().siteCollectionURL();
    final String siteUrl = listPageInput.webInput().siteUrl();
    // generate page query
    final String nextPage =
        (listPageInput.page() == 0) ? "0"
            : String.format("Paged=TRUE&p_ID=%d", (listPageInput.page() * this.apiQueryRowLimit));

    log.info("Processing list page: serverRelativeUrl={}, pageNumber={}, includeVroomFields={}, pageQuery={}",
        listPageInput.defaultViewUrl(), listPageInput.page(), includeVroomFields, nextPage);

    List<ListItem> listItems = new ArrayList<>();

    try {
      // Uses the list's default display form URL when present, else the web's server-relative URL.
      String listUrl = listPageInput.defaultDisplayFormUrl() != null ? listPageInput.defaultDisplayFormUrl() :
          listPageInput.webInput().serverRelativeUrl();
      if (!Strings.isNullOrEmpty(listPageInput.folderPath())) {
        log.info("Fetching Items from List {} - folderPath {}", listPageInput.defaultViewUrl(), listPageInput.folderPath());
      }

      listItems =
          this.itemClient.getListItems(PaginatedListItemsRequest.builder()
              .siteCollectionUrl(siteCollectionUrl)
              .listObjectIdentity(listPageInput.listObjectIdentity())
              .listDefaultDisplayFormUrl(listUrl)
              .pagingInfo(nextPage)
              .siteUrl(siteUrl)
              .includeVroomFields(includeVroomFields)
              .fetchAttachments(listPageInput.fetchAttachments())
              .build()).listItems();

      // Reaching this line means the request succeeded, so the flag that was actually used is
      // cached for the list.
      if (authChecker.isSharepointOnline()) {
        listHasVroomField.put(listPageInput.listObjectIdentity(), includeVroomFields);
      }
    } catch (final Exception e) {
      // A retry happens only while probing and only for the VroomDriveID message. By then the
      // cache holds false, so the recursive call neither probes nor requests Vroom fields, and a
      // second failure is rethrown instead of recursing. The recursive call emits the items
      // itself, which leaves this call's list empty.
      if (needToDetermineVroomField && StringUtils.containsIgnoreCase(e.getMessage(),
        "The field or property 'VroomDriveID' does not exist.")) {
        // Remember the list has no Vroom fields and retry without them
        listHasVroomField.put(listPageInput.listObjectIdentity(), false);

        log.debug(
            "Could not get Vroom properties for list. Will try again. listObjectIdentity={}, siteUrl={}",
            listPageInput.listObjectIdentity(), siteUrl, e);
        fetchListItems(ctx, listPageInput);
      } else {
        // Client exceptions keep their type so process can report them; anything else is wrapped
        // with the list URL, object identity and page query in the message.
        if (e instanceof SharePointClientException) {
          throw (SharePointClientException) e;
        } else {
          throw new SharepointRuntimeException("Could not get page of list item page. List=" + listPageInput.defaultDisplayFormUrl() + ", " +
                                               "oid= " + listPageInput.listObjectIdentity() + ", " + nextPage, e);
        }
      }
    }

    log.info("Consume items from list item page. List={}, oid={}, page={} - {} - {}",
        listPageInput.defaultDisplayFormUrl(), listPageInput.listObjectIdentity(), listPageInput.page(),
        listItems.size(), listPageInput.folderPath());

    // Items are filtered to the requested folder and processed one by one. ListItemProcessor
    // catches each item's failure, so one bad item does not stop the rest of the page.
    listItems.stream()
        .filter(listItem -> validateItemInFolder(listItem, listPageInput.folderPath()))
        .forEach(listItem -> listItemProcessor.processListItem(ctx, listPageInput, listItem));
  }

  /**
   * A null or empty folderPath keeps every item. Otherwise it keeps the folder itself and any item
   * whose fileRef lies under the path.
   */
  private boolean validateItemInFolder(final ListItem listItem, String folderPath) {
    // Example: with folderPath /s/Docs/A, both /s/Docs/A and /s/Docs/A/f.txt are kept but
    // /s/Docs/AB is not, because the prefix is given a trailing slash.
    return Strings.isNullOrEmpty(folderPath) ||
            listItem.fileRef.equals(folderPath) ||
            listItem.fileRef.startsWith(folderPath.endsWith("/") ? folderPath : folderPath + "/");
  }

}
