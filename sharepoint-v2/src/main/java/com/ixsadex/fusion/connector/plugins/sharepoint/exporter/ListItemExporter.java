/*
 * Exports SharePoint list items and their attachments, either page by page during a full crawl or
 * one at a time from incremental change events. Both paths end in fetchListItem, which applies the
 * regex, extension and size filters, settles which object the item inherits permissions from,
 * stores the item under a sequential index and writes a CSV line. It also updates the shared
 * export statistics. The parent exporter supplies the map store, stats, client, filter maps and
 * configuration, which this class reads but does not own. Attachments are filtered and stored as
 * one JSON list per list item GUID.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.plugin.api.validation.common.ExtensionPatternValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListItemEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointAttachment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListItemExporter {

  private static final Logger logger = LoggerFactory.getLogger(ListItemExporter.class);

  private final SharepointExporter exporter;
  private final SharepointMapdb sharepointMapdb;
  private final ExportStats stats;
  private final SharepointClient sharepointClient;
  private final Set<SharepointObjectType> includedObjectTypes;
  /**
   * Item cap from configuration; null or any negative value disables the limit, and 0 stops list
   * item fetching before the first item.
   */
  private final Integer maxItems;
  /**
   * Rows per page requested from the API; page numbers are multiplied by this to build the p_ID
   * paging query.
   */
  private long apiQueryRowLimit;
  /**
   * Last index handed out by addListItem; starts at 0, so the first stored item gets index 1.
   */
  private long listItemIndex = 0;

  public ListItemExporter(final SharepointExporter exporter) {

    this.exporter = exporter;
    this.sharepointMapdb = exporter.sharepointMapdb;
    this.stats = exporter.stats;
    this.sharepointClient = exporter.sharepointClient;
    this.includedObjectTypes = exporter.includedObjectTypes;
    this.maxItems = exporter.config.properties().maximumItemLimitConfig().maxItems();
    this.apiQueryRowLimit = exporter.config.properties().apiQueryRowLimit().intValue();
  }

  /**
   * Handles one incremental change by resolving its web from the web GUID and its list from the
   * list GUID, then refetching the item, deleting it, or ignoring it depending on the change type;
   * a web or list that cannot be resolved ends the call after logging.
   */
  public void export(final ToFetchListItemChange listItemChangeToFetch) {

    final SharepointExporterChangeToken sharepointExporterChangeToken = listItemChangeToFetch.changeToken;
    final SharepointChangeListItemEvent c = listItemChangeToFetch.change;
    final String siteCollectionUrl = sharepointExporterChangeToken.getSiteCollectionUrl();
    final Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getWebId());
    if (!site.isPresent()) {
      logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
      return;
    }

    final String siteUrl = sharepointExporterChangeToken.getWebApplicationUrl() + site.get().getServerRelativeUrl();
    final Optional<SharepointList> list = sharepointClient.getListMetadataForGuid(siteCollectionUrl, siteUrl, c.getListId());
    if (!list.isPresent()) {
      logger.info("Ignoring an incremental list item change {} but cannot find list with matching guid. SiteCollectionUrl={}, SiteUrl={}, ListGuid={}", c, siteCollectionUrl,
        siteUrl, c.getListId());
      return;
    }

    //skip import if this is a hidden or catalog list
    if (list.get().getHidden() || list.get().getCatalog()) {
      return;
    }

    //import attachment or acl for add content, rename (same id), move away, move into, restore and update.
    boolean contentUpdate = c.getChangeType().equals(SharepointChangeType.ADD) ||
      c.getChangeType().equals(SharepointChangeType.RESTORE) ||
      c.getChangeType().equals(SharepointChangeType.RENAME) ||
      c.getChangeType().equals(SharepointChangeType.MOVE_AWAY) ||
      c.getChangeType().equals(SharepointChangeType.MOVE_INTO) ||
      c.getChangeType().equals(SharepointChangeType.UPDATE);

    // Permission assignment changes go through the same refetch path as content changes, because
    // fetchListItem records an ACL update for every incremental item.
    boolean aclUpdate = c.getChangeType().equals(SharepointChangeType.ASSIGNMENT_ADD) ||
      c.getChangeType().equals(SharepointChangeType.ASSIGNMENT_DELETE);

    if (contentUpdate || aclUpdate) {
      final Optional<SharepointListItem> listItemOptional = getSharepointListItem(c, siteCollectionUrl, siteUrl, list);
      // getSharepointListItem signals a missing item with null rather than an empty Optional, so
      // this null check is what stops the get() below.
      if (listItemOptional == null) {
        logger.warn("Got an incremental update for a list item {} but it is no longer available", c.getItemId());
        return;
      }

      final List<String> parentGuid = Lists.newArrayList();
      // determine whether item is located on a subsite (vs. root web)
      if (!siteCollectionUrl.equalsIgnoreCase(siteUrl)) {
        // determine parent guid for the top-level parent
        sharepointClient.getTopParentSites(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl, site.get().getServerRelativeUrl(), parentGuid);
        // append the current web to the parent guid list
        parentGuid.add(site.get().getObjectIdentity());
      }

      final SharepointListItem listItem = listItemOptional.get();

      fetchListItem(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl, sharepointExporterChangeToken.getSiteCollectionObjectIdentity(), siteUrl,
        list.get(), parentGuid, listItem, true, listItemChangeToFetch.whenChanged);

      // Runs after fetchListItem has stored the refreshed item and its freshly fetched
      // attachments.
      exporter.deleteListItemAttachmentsFromIndex(listItem);

    } else if (c.getChangeType().equals(SharepointChangeType.SYSTEM_UPDATE)) {
      //ignore it
    } else if (c.getChangeType().equals(SharepointChangeType.DELETED_OBJECT)) {
      // Deletes need no metadata lookup; the CSV line and index key are built from the event's
      // list, item and web IDs alone.
      deleteListItem(c);
    }
  }

  /**
   * Fetches one page of a list during a full crawl; the client hands the items to the callback,
   * and each is stamped with list identity before being passed to fetchListItem without
   * incremental ACL handling.
   */
  public void export(final ToFetchListPage listPageToFetch) {

    exporter.stats.listPagesFetched.incrementAndGet();
    final String webApplicationUrl = listPageToFetch.toFetchList.webApplicationUrl;
    final String siteCollectionUrl = listPageToFetch.toFetchList.siteCollectionUrl;
    final String siteCollectionObjectIdentity = listPageToFetch.toFetchList.siteCollectionObjectIdentity;
    final String siteUrl = listPageToFetch.toFetchList.siteUrl;
    final SharepointList list = listPageToFetch.list;
    // Page 0 sends "0"; otherwise the query starts after row page times limit, e.g. page 2 with a
    // limit of 500 gives "Paged=TRUE&p_ID=1000".
    final String nextPage = listPageToFetch.page == 0 ? "0" : String.format("Paged=TRUE&p_ID=%d", listPageToFetch.page * apiQueryRowLimit);

    //check if we have reached max item limit for list items...
    if (this.maxItems != null && maxItems > -1 && stats.numListItems.get() >= maxItems) {
      logger.info("Reached max items of {}. Will not fetch any more list items.", maxItems);
      return;
    }

    logger.info("Processing list: serverRelativeUrl=\"{}\", pageNumber={}, pageQuery={}", listPageToFetch.list.getServerRelativeUrl(), listPageToFetch.page, nextPage);

    sharepointClient.getListItems(siteCollectionUrl, siteUrl, list.getObjectIdentity(), list.getDefaultDisplayFormUrl(), nextPage, listItems -> {
      for (SharepointListItem listItem : listItems) {

        listItem.setSiteCollectionObjectIdentity(list.getSiteCollectionObjectIdentity());
        listItem.setListGuid(list.getGuid());

        //check if we have reached max item limit for list items...
        if (this.maxItems != null && maxItems > -1 && stats.numListItems.get() >= maxItems) {
          logger.info("Reached max items of {}. Will not fetch any more list items.", maxItems);
          // This return only leaves the current callback invocation, so the rest of the items in
          // that batch are skipped.
          return;
        }
        fetchListItem(webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity, siteUrl, list,
          listPageToFetch.list.getParentSiteObjectIdentities(), listItem, false, null);
      }
    }, Optional.empty());
  }

  /**
   * Filters, enriches, counts and stores one list item; exclusion happens before the counter is
   * incremented, so excluded items never count toward maxItems.
   */
  private void fetchListItem(final String webApplicationUrl, final String siteCollectionUrl, final String siteCollectionGuid,
                             final String siteUrl, final SharepointList list, List<String> parentSiteObjectIdentities,
                             final SharepointListItem listItem, final boolean incrementalUpdate, final Long whenChanged) {

    if (checkIsExcluded(webApplicationUrl, listItem)) return;

    listItem.setParentSiteObjectIdentities(parentSiteObjectIdentities);
    listItem.setListGuid(list.getGuid());
    listItem.setParentUrl(list.getId());

    // GUID built from the list GUID and item ID; it keys role assignments, ACL updates and the
    // attachment map.
    final String listItemGuid = SharepointUtil.formatListItemObjectGUID(list.getGuid(), listItem.getItemId());

    final int currentNumListItems = stats.numListItems.incrementAndGet();
    // Progress is logged on every 1000th counted item, e.g. at 1000, 2000, 3000.
    if (currentNumListItems % 1000 == 0) {
      logger.info("Fetched {} list items so far...", currentNumListItems);
    }

    // If the list item has unique permissions, fetch them
    if (listItem.getHasUniqueRoleAssignments()) {
      final List<SharepointRoleAssignment> roleAssignments = sharepointClient.getListItemRoleAssignments(siteUrl, listItem.getObjectIdentity());
      listItem.setInheritsRolesFrom(Optional.of(listItemGuid));
      exporter.saveRoleAssignments(listItem.getSiteCollectionObjectIdentity(), listItemGuid, roleAssignments);
    } else if (list.getInheritsRolesFrom().isPresent()) {
      listItem.setInheritsRolesFrom(Optional.of(list.getInheritsRolesFrom().get()));
    } else {
      listItem.setInheritsRolesFrom(Optional.of(list.getGuid()));
    }

    logger.debug("List item {} incrementalAclUpdate={}", listItem.getId(), incrementalUpdate);

    // For incremental changes the inheritance source is recomputed from stored state, and the
    // prior and new values are kept together in an ACL update keyed by the item GUID.
    if (incrementalUpdate) {
      final Optional<String> previouslyInheritsRoleFrom = exporter.getCurrentInheritsRoleFrom(listItem.getId());
      final String inheritedRoles = getNewInheritedRolesFromForIncremental(siteUrl, list, listItem, previouslyInheritsRoleFrom);
      listItem.setInheritsRolesFrom(Optional.of(inheritedRoles));

      logger.info("Creating an acl update for list item guid={}, url={}, hasUniqueRoles={}, inheritsRolesFrom={}, previouslyInheritedRolesFrom={}",
        listItemGuid, listItem.getId(), listItem.getHasUniqueRoleAssignments(), inheritedRoles, previouslyInheritsRoleFrom);

      sharepointMapdb.aclUpdates.put(listItemGuid, new RolesUpdate(listItemGuid, listItem.getHasUniqueRoleAssignments(), previouslyInheritsRoleFrom, Optional.of(inheritedRoles), whenChanged, SharepointObjectType.LIST_ITEM));
    }

    // Attachments are refetched only for incremental changes, and only when attachment export is
    // enabled, where an empty included-types set means every type is included.
    if (incrementalUpdate && (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.ATTACHMENT)) && listItem.hasAttachments()) {
      // The stale entry is removed first; if every new attachment is filtered out,
      // fetchAttachments stores nothing and the item is left with no entry.
      sharepointMapdb.listItemAttachments.remove(listItemGuid);
      fetchAttachments(webApplicationUrl, siteCollectionGuid, list, parentSiteObjectIdentities, sharepointClient.getListItemAttachments(siteCollectionUrl, siteUrl, list.getServerRelativeUrl(),
        listItem.getItemId()).stream().map(attachmentId -> new SharepointAttachment.Builder() {{
          this.id = attachmentId;
          this.listItemGuid = SharepointUtil.formatListItemObjectGUID(list.getGuid(), listItem.getItemId());
        }}.create()).collect(Collectors.toList()));
    }

    // The index returned here ties together the stored item, the queued file download and the CSV
    // line.
    final long nextListItemIndex = addListItem(listItem);

    // With -downloadFiles the item's file is saved as file-export/<index> and its attachments as
    // file-export/<index>_attachment_<n>, which the export viewer serves.
    if (exporter.exporterMain.isDownloadFiles() && (listItem.getHasFile() || listItem.hasAttachments())) {
      exporter.fetchQueue.add(new ToFetchFile(nextListItemIndex, listItem.getHasFile(), listItem.getId(), listItem.hasAttachments()
          ? sharepointClient.getListItemAttachments(siteCollectionUrl, siteUrl, list.getServerRelativeUrl(), listItem.getItemId())
          : Collections.emptyList()));
    }

    try {
      // Tab-separated line of item ID, ADD, object type name and storage index, e.g. an item
      // stored as index 42 ends with "\t42\n"; a write failure is logged and the remaining
      // statistics are still updated.
      exporter.writeToCsv(String.format("%s\t%s\t%s\t%d\n", listItem.getId(), "ADD", SharepointObjectType.LIST_ITEM.getName(), nextListItemIndex));
    } catch (IOException e) {
      logger.error("Couldn't write the list item to csv", e);
    }

    if (StringUtils.isNotBlank(listItem.getContentTypeName())) {
      // Per content type counter; the first occurrence stores 1, later ones add 1.
      stats.contentTypes.compute(listItem.getContentTypeName(), (key, value) -> value == null ? 1 : value + 1);
    }

    stats.fieldNames.addAll(listItem.getAdditionalFields().keySet());

    if (listItem.getHasFile()) {
      stats.numListItemsWithFiles.incrementAndGet();
      stats.totalFileSize.addAndGet(listItem.getSize());

      // Extensions are lower-cased so ".PDF" and ".pdf" count together.
      final String ext = StringUtils.lowerCase(FilenameUtils.getExtension(listItem.getFileRef()));
      stats.fileExtensions.compute(ext, (key, value) -> value == null ? 1 : value + 1);
    }

    if (listItem.isFolder()) {
      stats.numFolders.incrementAndGet();
    }

    if (StringUtils.isNotBlank(listItem.getFileType())) {
      stats.fileTypes.add(listItem.getFileType());
    }
  }

  /**
   * Returns true and counts one exclusion when the first failing filter is found: the regex on the
   * item ID for all items, then for items with a file the extension, maximum and minimum size
   * checks. A size limit of 0 or less is treated as unset. A checker and validator must be
   * registered for the web application URL.
   */
  private boolean checkIsExcluded(String webApplicationUrl, SharepointListItem listItem) {
    final RegexChecker regexChecker = exporter.regexCheckerMap.get(webApplicationUrl);
    if (regexChecker.apply(listItem::getId).failed()) {
      logger.info("List item {} is outside of regex filter. Skipping.", listItem.getId());
      stats.numExcludedListItems.incrementAndGet();
      return true;
    }

    if (listItem.getHasFile()) {

      final ExtensionPatternValidator extensionPatternValidator = exporter.extensionCheckerMap.get(webApplicationUrl);
      if (!extensionPatternValidator.validate(listItem.getId()).isValid()) {
        logger.info("List item {} is outside of file extension filter. Skipping.", listItem.getId());
        stats.numExcludedListItems.incrementAndGet();
        return true;
      }

      if (exporter.exporterMain.getMaxFileSize() > 0 && listItem.getSize() > exporter.exporterMain.getMaxFileSize()) {
        logger.info("List item {} is {} bytes which is bigger than max size of {}", listItem.getId(), listItem.getSize(), exporter.exporterMain.getMaxFileSize());
        stats.numExcludedListItems.incrementAndGet();
        return true;
      }

      if (exporter.exporterMain.getMinFileSize() > 0 && listItem.getSize() < exporter.exporterMain.getMinFileSize()) {
        logger.info("List item {} is {} bytes which is less than min size of {}", listItem.getId(), listItem.getSize(), exporter.exporterMain.getMinFileSize());
        stats.numExcludedListItems.incrementAndGet();
        return true;
      }
    }
    return false;
  }

  /**
   * Chooses the inheritance source for an incremental item in priority order: the item's own GUID
   * if it has unique roles, the previously stored value, the stored value for the list, the stored
   * value for the site URL, the list's inheritance, and finally the list GUID. For example, with
   * nothing stored and a list that inherits from nothing, the list GUID is returned.
   */
  private String getNewInheritedRolesFromForIncremental(final String siteUrl, final SharepointList list, final SharepointListItem listItem, final Optional<String> previousInheritedRolesFrom) {
    // if the list item has unique permissions the inheritedRolesGuid will be its own guid
    final String inheritedRolesGuid;
    if (listItem.getHasUniqueRoleAssignments()) {
      inheritedRolesGuid = listItem.getGuid();
    } else {
      // if the list item doesn't have unique permissions then we need to get the inheritedRolesGuid
      // either from the previously stored value, otherwise from the list, otherwise from the site url,
      // otherwise from the list metadata
      Optional<String> irs = previousInheritedRolesFrom;
      if (irs.isPresent()) {
        inheritedRolesGuid = irs.get();
      } else {
        irs = exporter.getCurrentInheritsRoleFrom(list.getId());
        if (irs.isPresent()) {
          inheritedRolesGuid = irs.get();
        } else {
          irs = exporter.getCurrentInheritsRoleFrom(siteUrl);
          if (irs.isPresent()) {
            inheritedRolesGuid = irs.get();
          } else {
            irs = list.getInheritsRolesFrom();
            if (irs.isPresent()) {
              inheritedRolesGuid = irs.get();
            } else {
              inheritedRolesGuid = list.getGuid();
            }
          }
        }
      }
    }
    return inheritedRolesGuid;
  }

  /**
   * Synchronized so that incrementing the shared index and storing under it happen together,
   * giving each item a distinct index across concurrent callers on this instance.
   */
  synchronized public long addListItem(final SharepointListItem listItem) {
    listItemIndex = listItemIndex + 1;
    sharepointMapdb.addListItem(listItemIndex, SharepointExporter.GSON.toJson(listItem));
    if (listItem.isFolder()) {
      // Folders are also stored by file reference, and a later folder with the same reference
      // replaces the earlier JSON.
      sharepointMapdb.folders.put(listItem.getFileRef(), SharepointExporter.GSON.toJson(listItem));
    }
    return listItemIndex;
  }

  private @Nullable Optional<SharepointListItem> getSharepointListItem(final SharepointChangeListItemEvent c, final String siteCollectionUrl, final String siteUrl, final Optional<SharepointList> list) {
    // Uses list.get() without a check; callers pass a list already confirmed present.
    final Optional<SharepointListItem> listItem = sharepointClient.getListItemMetadata(siteCollectionUrl, siteUrl, list.get().getDefaultDisplayFormUrl(), list.get().getObjectIdentity(), c.getItemId());
    if (!listItem.isPresent()) {
      logger.error("Got an incremental list item change {} but cannot find list item with matching id.", c);
      return null;
    }
    return listItem;
  }

  private void deleteListItem(final SharepointChangeListItemEvent c) {
    try {
      // Delete lines carry only the item GUID, DELETE and the object type, with no storage index
      // field.
      exporter.writeToCsv(String.format("%s\t%s\t%s\n", SharepointUtil.formatListItemObjectGUID(c.getListId(), c.getItemId()), "DELETE", SharepointObjectType.LIST_ITEM));
    } catch (IOException e) {
      logger.error("Could not write incremental delete to csv", e);
    }

    exporter.deleteFileRefFromIndex(new ContentDeletionKey(c.getWebId(), c.getListId(), SharepointUtil.formatListItemObjectGUID(c.getListId(), c.getItemId())));
  }

  /**
   * Full-crawl counterpart for attachments: fetches one page of a list's attachments with the same
   * paging query and item cap check, and passes each non-empty batch to fetchAttachments.
   */
  public void export(ToFetchListAttachmentPage listAttachmentPageToFetch) {

    exporter.stats.listPagesFetched.incrementAndGet();
    final String webApplicationUrl = listAttachmentPageToFetch.toFetchList.webApplicationUrl;
    final String siteCollectionUrl = listAttachmentPageToFetch.toFetchList.siteCollectionUrl;
    final String siteCollectionObjectIdentity = listAttachmentPageToFetch.toFetchList.siteCollectionObjectIdentity;
    final String siteUrl = listAttachmentPageToFetch.toFetchList.siteUrl;
    final SharepointList list = listAttachmentPageToFetch.list;
    final String nextPage = listAttachmentPageToFetch.page == 0 ? "0" : String.format("Paged=TRUE&p_ID=%d", listAttachmentPageToFetch.page * apiQueryRowLimit);

    //check if we have reached max item limit for list items...
    if (this.maxItems != null && maxItems > -1 && stats.numListItems.get() >= maxItems) {
      logger.info("Reached max items of {}. Will not fetch any more list items.", maxItems);
      return;
    }

    logger.info("Processing list attachments: serverRelativeUrl=\"{}\", pageNumber={}, pageQuery={}", listAttachmentPageToFetch.list.getServerRelativeUrl(), listAttachmentPageToFetch.page, nextPage);

    sharepointClient.getListItemsAttachments(siteCollectionUrl, siteUrl, list.getObjectIdentity(), list.getDefaultDisplayFormUrl(), nextPage, attachments -> {
      if (attachments.isEmpty()) {
        return;
      }
      fetchAttachments(webApplicationUrl, siteCollectionObjectIdentity, list, listAttachmentPageToFetch.list.getParentSiteObjectIdentities(), attachments);
    });
  }

  /**
   * Removes attachments that fail the regex or extension filter from the given list in place,
   * counts the survivors, stamps them with list, site collection, parent site and web application
   * identity, and stores them as one JSON array.
   */
  private void fetchAttachments(String webApplicationUrl, String siteCollectionObjectIdentity, SharepointList list, List<String> parentSiteObjectIdentities, List<SharepointAttachment> attachments) {
    final RegexChecker regexChecker = exporter.regexCheckerMap.get(webApplicationUrl);
    attachments.removeIf(attachment -> regexChecker.apply(attachment::getId).failed());

    final ExtensionPatternValidator extensionPatternValidator = exporter.extensionCheckerMap.get(webApplicationUrl);
    attachments.removeIf(attachment -> !extensionPatternValidator.validate(attachment.getId()).isValid());

    stats.numListItemAttachments.addAndGet(attachments.size());

    // nothing left to store once every attachment has been filtered out
    if (attachments.isEmpty()) {
      return;
    }

    // The whole remaining batch is stored under the item GUID of its first attachment, so each
    // batch is treated as belonging to a single list item; a later put for the same GUID replaces
    // the earlier array.
    final String listItemGuid = attachments.stream().findFirst().get().getListItemGuid();
    attachments.forEach(attachment -> {
      final String ext = StringUtils.lowerCase(FilenameUtils.getExtension(attachment.getId()));
      stats.fileExtensions.compute(ext, (key, value) -> value == null ? 1 : value + 1);
      attachment.setListGuid(list.getGuid());
      attachment.setSiteCollectionObjectIdentity(siteCollectionObjectIdentity);
      attachment.setParentSiteObjectIdentities(parentSiteObjectIdentities);
      attachment.setWebApplicationUrl(webApplicationUrl);
    });
    sharepointMapdb.listItemAttachments.put(listItemGuid, SharepointExporter.GSON.toJson(attachments));
  }
}
