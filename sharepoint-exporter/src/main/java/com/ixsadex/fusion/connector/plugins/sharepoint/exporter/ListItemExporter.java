/*
 * Exports SharePoint list items and their attachments into the exporter's MapDB store, its CSV
 * change log and its run statistics, both for full crawls and for incremental change events. The
 * three export overloads are the entry points. A list page sends each returned item to
 * fetchListItem. A change event resolves the web, list and item metadata and then calls
 * fetchListItem in incremental mode, or it emits a delete query instead. An attachment page goes
 * to fetchAttachments. fetchListItem runs the exclusion filters, works out where the item's roles
 * come from, stores the item under a sequential index from addListItem, writes an ADD row and
 * updates the counters. The shared state is the numListItems counter in stats, which drives the
 * max-items cutoff, the listItemIndex counter and the per-list cache of whether the Vroom fields
 * can be requested.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListItemEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointAttachment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointEventType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the store, stats, client, included types and limits from the SharepointExporter it is
 * built from. Each instance keeps its own index counter and field cache, so only items indexed
 * through the same instance get consecutive indexes.
 */
public class ListItemExporter {
  private static final Logger logger = LoggerFactory.getLogger(ListItemExporter.class);

  /**
   * Key into a list item's additional fields; checkIsExcluded reads it to apply the configured
   * moderationStatusFilter to file items.
   */
  public static final String MODERATION_STATUS = "_ModerationStatus___Int32";
  private final SharepointExporter exporter;
  private final SharepointMapdb sharepointMapdb;
  private final SharepointExportStats stats;
  private final SharepointClient sharepointClient;
  private final Set<SharepointObjectType> includedObjectTypes;
  /**
   * A null or negative value disables the cap. Every check uses "numListItems > maxItems", so with
   * maxItems 100 fetching stops only once the counter has reached 101.
   */
  private final Integer maxItems;
  /**
   * Multiplies the page number to build the p_ID paging query. For example, page 3 with a limit of
   * 5000 gives p_ID=15000.
   */
  private final long apiQueryRowLimit;
  /**
   * The last index handed out by addListItem. It starts at 0, so the first stored item gets index
   * 1.
   */
  private long listItemIndex = 0;
  /**
   * Keyed by list object identity. A missing key means it is not yet known whether the list
   * accepts the Vroom fields; true or false is stored after a page fetch succeeds or fails on
   * VroomDriveID. The cache is only consulted for SharePoint Online.
   */
  private final Map<String, Boolean> listHasVroomField = new HashMap<>();


  public ListItemExporter(SharepointExporter exporter) {
    this.exporter = exporter;
    this.sharepointMapdb = exporter.sharepointMapdb;
    this.stats = exporter.stats;
    this.sharepointClient = exporter.sharepointClient;
    this.includedObjectTypes = exporter.includedObjectTypes;
    this.maxItems = exporter.config.properties().maximumItemLimitConfig().maxItems();
    this.apiQueryRowLimit = exporter.config.properties().apiQueryRowLimit();
  }

  /**
   * Handles one incremental change. Hidden lists, catalog lists and lists outside the included
   * base types end the call early. ADD, RESTORE, moves and UPDATE count as content updates, and
   * ASSIGNMENT_ADD or ASSIGNMENT_DELETE count as ACL updates; both kinds refetch the whole item.
   * DELETED_OBJECT emits a delete, and every other change type is ignored.
   */
  public void export(ToFetchListItemChange listItemChangeToFetch) {
    SharepointExporterChangeToken sharepointExporterChangeToken = listItemChangeToFetch.changeToken;
    SharepointChangeListItemEvent c = listItemChangeToFetch.change;
    String siteCollectionUrl = sharepointExporterChangeToken.getSiteCollectionUrl();
    Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getWebId());
    if (!site.isPresent()) {
      logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
      return;
    }
    String siteUrl = sharepointExporterChangeToken.getWebApplicationUrl() + site.get().getServerRelativeUrl();
    Optional<SharepointList> list = sharepointClient.getListMetadataForGuid(siteCollectionUrl, siteUrl, c.getListId());
    if (!list.isPresent()) {
      logger.info("Ignoring an incremental list item change {} because cannot find list with matching guid. SiteCollectionUrl={}, SiteUrl={}, ListGuid={}",
        c, siteCollectionUrl, siteUrl, c.getListId());
      return;
    }
    // Hidden and catalog lists are dropped without any log line, unlike the other skip cases.
    if (list.get().getHidden() || list.get().getCatalog()) {
      return;
    }
    if (!exporter.isIncludedListBaseType(list.get()))
    {
      logger.info("Ignoring an incremental list item change {} because it comes from a list that is not in the included list base type. SiteCollectionUrl={}, SiteUrl={}, ListGuid={}",
        c, siteCollectionUrl, siteUrl, c.getListId());
      return;
    }
    boolean contentUpdate = c.getChangeType().equals(SharepointChangeType.ADD)
        || c.getChangeType().equals(SharepointChangeType.RESTORE)
        || isMoveChangeType(c)
        || c.getChangeType().equals(SharepointChangeType.UPDATE);
    boolean aclUpdate = c.getChangeType().equals(SharepointChangeType.ASSIGNMENT_ADD)
        || c.getChangeType().equals(SharepointChangeType.ASSIGNMENT_DELETE);
    if (contentUpdate || aclUpdate) {
      // getSharepointListItem signals a missing item with null rather than an empty Optional, so
      // this null check is what makes the later get() calls succeed.
      Optional<SharepointListItem> listItemOptional = getSharepointListItem(c, siteCollectionUrl, siteUrl, list);
      if (listItemOptional == null) {
        logger.warn("Got an incremental update for a list item {} but it is no longer available", c.getItemId());
        return;
      }
      // For a move or rename, a folder re-queues its children under their new path, while a file
      // has its old entry deleted. In both cases the item itself is still refetched below, so its
      // new location gets an ADD row.
      if (isMoveChangeType(c)) {
        if (listItemOptional.get().isFolder()) {
          handleFolderRename(sharepointExporterChangeToken, c, site.get().getObjectIdentity());
        } else {
          deleteListItem(c);
        }
      }
      // For a subsite, getTopParentSites fills this list with the ancestor identities, and then
      // the site's own identity is appended. For the collection's root web, where siteUrl equals
      // siteCollectionUrl ignoring case, the list stays empty.
      List<String> parentGuid = Lists.newArrayList();
      if (!siteCollectionUrl.equalsIgnoreCase(siteUrl)) {
        sharepointClient.getTopParentSites(
            sharepointExporterChangeToken.getWebApplicationUrl(),
            siteCollectionUrl,
            site.get().getServerRelativeUrl(),
            parentGuid
        );
        parentGuid.add(site.get().getObjectIdentity());
      }
      SharepointListItem listItem = listItemOptional.get();
      // Passing true makes fetchListItem compare the item's role inheritance with the stored state
      // and refetch its attachments. whenChanged becomes the time on any RoleInheritanceChange
      // that is recorded.
      fetchListItem(
          sharepointExporterChangeToken.getWebApplicationUrl(),
          siteCollectionUrl,
          sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
          siteUrl,
          site.get().getGuid(),
          list.get(),
          parentGuid,
          listItem,
          true,
          listItemChangeToFetch.whenChanged);
      exporter.deleteListItemAttachmentsFromIndex(listItem);
    } else if (!c.getChangeType().equals(SharepointChangeType.SYSTEM_UPDATE)
        && c.getChangeType().equals(SharepointChangeType.DELETED_OBJECT)) {
      // Deletion goes by a query on the item's list-item guid, not by document id.
      deleteListItem(c);
    }
  }

  /**
   * For each child of the renamed folder, writes a DELETE row for the child's old id and queues a
   * synthetic ADD change for the child's item id. Each child is then refetched later through
   * export(ToFetchListItemChange) with its new path. The event carries the current date, but
   * whenChanged keeps the original change time.
   */
  private void handleFolderRename(
      SharepointExporterChangeToken changeToken,
      SharepointChangeListItemEvent c,
      String siteObjectIdentity) {
    exporter.processChildItems(siteObjectIdentity, c.getListId(), SharepointUtil.formatListItemObjectGUID(c.getListId(), c.getItemId().intValue()),
        (folderRename) -> {
          try {
            // Row layout is id, DELETE and the literal "id", tab separated. If the write fails,
            // the error is logged and the child is still queued.
            exporter.writeToCsv(String.format("%s\t%s\t%s\n", folderRename.getId(), "DELETE", "id"));
          } catch (IOException e) {
            logger.error("Could not write incremental delete to csv", e);
          }
          ToFetchListItemChange itemChange = new ToFetchListItemChange(
            changeToken,
            new SharepointChangeListItemEvent(
              SharepointEventType.ITEM,
              SharepointChangeType.ADD,
              c.getChangeToken(),
              new Date(),
              c.getSiteId(),
              c.getWebId(),
              c.getListId(),
              folderRename.getListItemid()),
            c.getTime().getTime());
          exporter.fetchQueue.add(itemChange);
        });
  }

  private boolean isMoveChangeType(SharepointChangeListItemEvent c) {
    return c.getChangeType().equals(SharepointChangeType.RENAME)
        || c.getChangeType().equals(SharepointChangeType.MOVE_AWAY)
        || c.getChangeType().equals(SharepointChangeType.MOVE_INTO);
  }

  /**
   * Fetches one page of a list during a full crawl. On SharePoint Online, the first page of a list
   * whose Vroom support is unknown asks for the Vroom fields. If the server answers that
   * VroomDriveID does not exist, false is cached and the page is fetched again without those
   * fields.
   */
  public void export(ToFetchListPage listPageToFetch) {
    final boolean spOnline = exporter.exporterMain.getSharepointOnline();
    // Trace: online with no cache entry gives need=true and include=true. Online with a cached
    // false gives need=false and include=false. Not online gives both false, and the short circuit
    // means the map get is never evaluated, so a missing key cannot unbox null.
    final boolean needToDetermineVroomField = spOnline
        && !listHasVroomField.containsKey(listPageToFetch.toFetchList.listWithoutMetadata.getObjectIdentity());
    final boolean includeVroomFields = spOnline && (needToDetermineVroomField
        || listHasVroomField.get(listPageToFetch.toFetchList.listWithoutMetadata.getObjectIdentity()));
    stats.inc("listPagesFetched");
    final String webApplicationUrl = listPageToFetch.toFetchList.webApplicationUrl;
    final String siteCollectionUrl = listPageToFetch.toFetchList.siteCollectionUrl;
    final String siteCollectionObjectIdentity = listPageToFetch.toFetchList.siteCollectionObjectIdentity;
    final String siteUrl = listPageToFetch.toFetchList.siteUrl;
    final SharepointList list = listPageToFetch.list;
    // Page 0 sends "0". Page 2 with a limit of 5000 sends Paged=TRUE&p_ID=10000.
    final String nextPage = listPageToFetch.page == 0 ? "0" : String.format("Paged=TRUE&p_ID=%d", listPageToFetch.page * apiQueryRowLimit);
    // Checked before any request, so once the cap is passed, queued pages cost no calls.
    if (maxItems != null && maxItems > -1 && stats.get("numListItems") > maxItems) {
      logger.info("Reached max items of {}. Will not fetch any more list items.", maxItems);
      return;
    }
    logger.info("Processing list page: serverRelativeUrl={}, pageNumber={}, includeVroomFields={}, pageQuery={}",
      listPageToFetch.list.getServerRelativeUrl(), listPageToFetch.page, includeVroomFields, nextPage);
    try {
      sharepointClient.getListItems(
          siteCollectionUrl,
          siteUrl,
          list.getObjectIdentity(),
          list.getDefaultDisplayFormUrl(),
          nextPage,
          (listItems) -> {
            for (final SharepointListItem listItem : listItems) {
              listItem.setSiteCollectionObjectIdentity(list.getSiteCollectionObjectIdentity());
              listItem.setListGuid(list.getGuid());
              // This return only leaves the current batch callback. If the client delivers further
              // batches, each one hits the same check again.
              if (maxItems != null && maxItems > -1 && stats.get("numListItems") > maxItems) {
                logger.info("Reached max items of {}. Will not fetch any more list items.", maxItems);
                return;
              }
              fetchListItem(
                  webApplicationUrl,
                  siteCollectionUrl,
                  siteCollectionObjectIdentity,
                  siteUrl,
                  listPageToFetch.toFetchList.siteObjectIdentity,
                  list,
                  listPageToFetch.list.getParentSiteObjectIdentities(),
                  listItem,
                  false,
                  null);
            }
          },
          Optional.empty(),
          includeVroomFields);
      // Stored only after a successful fetch, so later pages of the list reuse the setting that
      // worked.
      if (spOnline) {
        listHasVroomField.put(list.getObjectIdentity(), includeVroomFields);
      }
    } catch (Exception e) {
      // Caching false before the recursive call makes the retry run with need and include both
      // false. A second failure therefore reaches the else branch and is rethrown instead of
      // recursing again.
      if (needToDetermineVroomField
        && StringUtils.containsIgnoreCase(e.getMessage(), "The field or property 'VroomDriveID' does not exist.")) {
        listHasVroomField.put(list.getObjectIdentity(), false);
        logger.debug("Could not get Vroom properties for list. Will try again. listObjectIdentity={}, siteUrl={}", list.getObjectIdentity(), siteUrl, e);
        this.export(listPageToFetch);
      } else {
        // Any other failure is recorded as fatal for this datasource and then rethrown to the
        // caller.
        FatalErrors.putFatalError(exporter.datasourceId, new Exception("Could not get page of list item page. List=" +list.getDefaultDisplayFormUrl()
          + ", oid= " + list.getObjectIdentity() + ", " + nextPage, e));
        throw e;
      }
    }
  }

  /**
   * Processes one item end to end. The exclusion check runs before the counter is incremented, so
   * excluded items do not count toward maxItems. The inheritance source is settled before the item
   * is serialized by addListItem and before saveInheritsRolesFrom runs at the end.
   */
  private void fetchListItem(
      String webApplicationUrl,
      String siteCollectionUrl,
      String siteCollectionGuid,
      String siteUrl,
      String siteGuid,
      SharepointList list,
      List<String> parentSiteObjectIdentities,
      SharepointListItem listItem,
      boolean incrementalUpdate,
      Long whenChanged) {
    if (checkIsExcluded(webApplicationUrl, listItem)) return;
    listItem.setParentSiteObjectIdentities(parentSiteObjectIdentities);
    listItem.setListGuid(list.getGuid());
    listItem.setParentUrl(list.getId());
    final String listItemGuid = SharepointUtil.formatListItemObjectGUID(list.getGuid(), listItem.getItemId());
    // This counter is the one the max-items checks read. The progress log fires at 1000, 2000 and
    // so on.
    int currentNumListItems = (int) stats.inc("numListItems");
    if (currentNumListItems % 1000 == 0) {
      logger.info("Fetched {} list items so far...", currentNumListItems);
    }
    // Boolean.TRUE.equals treats a null flag as false.
    final boolean hasUniqueRoleAssignments = Boolean.TRUE.equals(listItem.getHasUniqueRoleAssignments());
    // An item with unique assignments inherits from itself and has its assignments saved.
    // Otherwise it takes the list's source, or the list guid when the list has none.
    if (hasUniqueRoleAssignments) {
      List<SharepointRoleAssignment> roleAssignments = sharepointClient.getListItemRoleAssignments(
          siteUrl,
          listItem.getObjectIdentity());
      listItem.setInheritsRolesFrom(Optional.of(listItemGuid));
      exporter.saveRoleAssignments(listItem.getSiteCollectionObjectIdentity(), listItemGuid, roleAssignments, SharepointObjectType.LIST_ITEM, listItem.getFileRef());
    } else if (list.getInheritsRolesFrom().isPresent()) {
      listItem.setInheritsRolesFrom(Optional.of(list.getInheritsRolesFrom().get()));
    } else {
      // fallback when the list has no inheritsRolesFrom set
      listItem.setInheritsRolesFrom(Optional.of(list.getGuid()));
    }
    logger.debug("List item {} incrementalAclUpdate={}", listItem.getId(), incrementalUpdate);
    // The incremental path replaces the value chosen above with the stored-state lookup. It also
    // compares the previously stored unique flag with the current one, and a difference is
    // recorded as a RoleInheritanceChange keyed by the item guid, overwriting any earlier entry
    // for the same item.
    if (incrementalUpdate) {
      Optional<String> previouslyInheritedRoleFrom = exporter.getCurrentInheritsRoleFrom(listItemGuid);
      String inheritedRoles = getNewInheritedRolesFromForIncremental(siteGuid, list, listItem, previouslyInheritedRoleFrom);
      listItem.setInheritsRolesFrom(Optional.of(inheritedRoles));
      // This reads the flag before the update at the end of the method, so it still holds the
      // state from the previous export of this item.
      final boolean previouslyHadUniqueRoleAssignments = Boolean.TRUE.equals(sharepointMapdb.uniqueRoleAssignments.treeMap.get(listItemGuid));
      if (previouslyHadUniqueRoleAssignments != hasUniqueRoleAssignments) {
        sharepointMapdb.roleInheritanceChanges.treeMap.put(listItemGuid,
            new RoleInheritanceChange(listItemGuid, hasUniqueRoleAssignments, previouslyInheritedRoleFrom, whenChanged, SharepointObjectType.LIST_ITEM, list.getSiteCollectionObjectIdentity()));
      }
    }
    // Attachments are refetched here only on the incremental path, and only when attachments are
    // included, where an empty included set counts as including every type. The stored entry is
    // removed first so the new put replaces it. If the filters drop every attachment, the entry
    // stays removed.
    if ((incrementalUpdate && (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.ATTACHMENT))) && listItem.hasAttachments()) {
      sharepointMapdb.listItemAttachments.treeMap.remove(listItemGuid);
      fetchAttachments(webApplicationUrl, siteCollectionGuid, list, parentSiteObjectIdentities,
        sharepointClient.
        getListItemAttachments(
          siteCollectionUrl,
          siteUrl,
          list.getServerRelativeUrl(),
          listItem.getItemId()).stream()
          .map(s -> new SharepointAttachment.Builder() {{
            // The anonymous Builder subclass sets its fields in an instance initializer before
            // create() is called.
            this.id = s;
            this.listItemGuid = SharepointUtil.formatListItemObjectGUID(list.getGuid(), listItem.getItemId());
          }}.create())
          .collect(Collectors.toList()));
    }
    // Taxonomy expansion happens before addListItem, so the expanded fields are part of the stored
    // JSON.
    if (exporter.config.properties().fetchTaxonomies()) {
      exporter.taxonomyExporter.expandTaxonomyFields(siteCollectionUrl, listItem);
    }
    long nextListItemIndex = addListItem(listItem);
    // With -downloadFiles the item's file is saved as file-export/<index> and its attachments as
    // file-export/<index>_attachment_<n>, which the export viewer serves.
    if (exporter.exporterMain.isDownloadFiles() && (listItem.getHasFile() || listItem.hasAttachments())) {
      // The attachment list is fetched from the client again here rather than reused from the
      // incremental fetch above.
      exporter.fetchQueue.add(new ToFetchFile(nextListItemIndex, listItem.getHasFile(), listItem.getId(), listItem.hasAttachments()
          ? sharepointClient.getListItemAttachments(siteCollectionUrl, siteUrl, list.getServerRelativeUrl(), listItem.getItemId())
          : Collections.emptyList()));
    }
    try {
      // Row layout is id, ADD, type name and the index that addListItem assigned.
      exporter.writeToCsv(String.format("%s\t%s\t%s\t%d\n", listItem.getId(), "ADD", SharepointObjectType.LIST_ITEM.getName(), nextListItemIndex));
    } catch (IOException e) {
      logger.error("Couldn't write the list item to csv", e);
    }
    if (StringUtils.isNotBlank(listItem.getContentTypeName())) {
      stats.contentTypes.compute(listItem.getContentTypeName(), (key, value) -> value == null ? 1 : value + 1);
    }
    stats.fieldNames.addAll(listItem.getAdditionalFields().keySet());
    if (listItem.getHasFile()) {
      stats.inc("numListItemsWithFiles");
      stats.inc("totalFileSize", listItem.getSize());
      // Files without an extension are counted under the empty string.
      final String ext = StringUtils.lowerCase(FilenameUtils.getExtension(listItem.getFileRef()));
      stats.fileExtensions.compute(ext, (key, value) -> value == null ? 1 : value + 1);
    }
    if (listItem.isFolder()) {
      stats.inc("numFolders");
    }
    if (StringUtils.isNotBlank(listItem.getFileType())) {
      stats.fileTypes.add(listItem.getFileType());
    }
    // Every branch above sets an Optional.of value, so the source is saved for each item that gets
    // this far.
    if (listItem.getInheritsRolesFrom().isPresent()) {
      exporter.saveInheritsRolesFrom(listItemGuid, listItem.getInheritsRolesFrom().get());
    }
    // Updated after the comparison above so that the next incremental change sees the current
    // flag.
    if (hasUniqueRoleAssignments) {
      sharepointMapdb.uniqueRoleAssignments.treeMap.put(listItemGuid, true);
    } else {
      sharepointMapdb.uniqueRoleAssignments.treeMap.remove(listItemGuid);
    }
  }

  /**
   * Rules are tried in order, and the first match excludes the item: ACL-only mode, the regex,
   * then for files the extension, maximum size, minimum size and moderation status; for non-file
   * folders, the included object types. A size limit of 0 or less disables that check. The folder
   * rule does not increment a stats counter.
   */
  private boolean checkIsExcluded(String webApplicationUrl, SharepointListItem listItem) {
    final RegexChecker regexChecker = exporter.regexCheckerMap.get(webApplicationUrl);
    if (exporter.config.properties().debug().onlyFetchAcls() && !listItem.getHasUniqueRoleAssignments()) {
      logger.debug("ACL only crawl - but List Item {} does not have unique roles. Skipping.", listItem.getId());
      stats.inc("numExcludedListItemsNoUniqueRoles");
      return true;
    } else if (regexChecker.apply(listItem::getId).failed()) {
      logger.info("List item {} is outside of regex filter. Skipping.", listItem.getId());
      stats.inc("numExcludedListItems");
      return true;
    } else if (listItem.getHasFile()) {
      final ExtensionChecker extensionChecker = exporter.extensionCheckerMap.get(webApplicationUrl);
      if (extensionChecker.apply(listItem::getId).failed()) {
        logger.info("List item {} is outside of file extension filter. Skipping.", listItem.getId());
        stats.inc("numExcludedListItems");
        return true;
      } else if (exporter.exporterMain.getMaxFileSize() > 0 && listItem.getSize() > exporter.exporterMain.getMaxFileSize()) {
        logger.info("List item {} is {} bytes which is bigger than max size of {}", listItem.getId(), listItem.getSize(), exporter.exporterMain.getMaxFileSize());
        stats.inc("numExcludedListItems");
        return true;
      } else if (exporter.exporterMain.getMinFileSize() > 0 && listItem.getSize() < exporter.exporterMain.getMinFileSize()) {
        logger.info("List item {} is {} bytes which is less than min size of {}", listItem.getId(), listItem.getSize(), exporter.exporterMain.getMinFileSize());
        stats.inc("numExcludedListItems");
        return true;
      }
      // An absent field becomes the string "null", which isNumeric rejects, so such items pass.
      // For example, status 2 against a filter of [0] is excluded, while an empty or null filter
      // lets every status through.
      final String moderationStatus = "" + listItem.getAdditionalFields().get(MODERATION_STATUS);
      if (StringUtils.isNumeric(moderationStatus)
          && exporter.config.properties().moderationStatusFilter() != null
          && !exporter.config.properties().moderationStatusFilter().isEmpty()
          && !exporter.config.properties().moderationStatusFilter().contains(Integer.parseInt(moderationStatus))) {
        logger.info("List item {} has moderation status of {} which is not in the approved filter", listItem.getId(), moderationStatus);
        stats.inc("numExcludedListItems");
        return true;
      }
    } else if (listItem.isFolder()) {
      if (!includedObjectTypes.isEmpty() && !includedObjectTypes.contains(SharepointObjectType.FOLDER)) {
        logger.info("Excluding item {} because it is a folder and folders are not in the included object types.", listItem.getId());
        return true;
      }
    }
    return false;
  }

  /**
   * The inheritsRolesFrom of the list item in this case will be the list item guid if it has unique role assignments,
   * otherwise the previously inherited value, the current inheritsRolesFrom of the list, of the site,
   * the list's own inheritsRolesFrom, or finally the list guid.
   *
   * @return the guid the list item inherits its roles from
   */
  private String getNewInheritedRolesFromForIncremental(String siteGuid, SharepointList list, SharepointListItem listItem, Optional<String> previousInheritedRolesFrom) {
    final String inheritsRolesFrom;
    if (listItem.getHasUniqueRoleAssignments()) {
      inheritsRolesFrom = listItem.getGuid();
    } else {
      Optional<String> irs = previousInheritedRolesFrom;
      if (irs.isPresent()) {
        inheritsRolesFrom = irs.get();
      } else {
        irs = exporter.getCurrentInheritsRoleFrom(list.getGuid());
        if (irs.isPresent()) {
          inheritsRolesFrom = irs.get();
        } else {
          irs = exporter.getCurrentInheritsRoleFrom(siteGuid);
          if (irs.isPresent()) {
            inheritsRolesFrom = irs.get();
          } else {
            irs = list.getInheritsRolesFrom();
            if (irs.isPresent()) {
              inheritsRolesFrom = irs.get();
            } else {
              // fallback when the list has no inheritsRolesFrom set
              inheritsRolesFrom = list.getGuid();
            }
          }
        }
      }
    }
    return inheritsRolesFrom;
  }

  /**
   * Synchronized so the increment and the store happen together when several threads add items.
   * Folders are also stored by fileRef, and a later folder with the same fileRef overwrites the
   * earlier one.
   */
  synchronized public long addListItem(SharepointListItem listItem) {
    long newIndex = ++listItemIndex;
    sharepointMapdb.addListItem(newIndex, SharepointExporter.GSON.toJson(listItem));
    if (listItem.isFolder()) {
      sharepointMapdb.folders.treeMap.put(listItem.getFileRef(), SharepointExporter.GSON.toJson(listItem));
    }
    // Under the lock this equals newIndex.
    return listItemIndex;
  }

  /**
   * Returns null when the item cannot be found and a present Optional otherwise, never an empty
   * one. The list argument must be present.
   */
  @Nullable
  private Optional<SharepointListItem> getSharepointListItem(SharepointChangeListItemEvent c, String siteCollectionUrl, String siteUrl, Optional<SharepointList> list) {
    Optional<SharepointListItem> listItem = sharepointClient.
        getListItemMetadata(
            siteCollectionUrl,
            siteUrl,
            list.get().getDefaultDisplayFormUrl(),
            list.get().getObjectIdentity(),
            c.getItemId());
    if (!listItem.isPresent()) {
      logger.error("Got an incremental list item change {} but cannot find list item with matching id.", c);
      return null;
    }
    return listItem;
  }

  private void deleteListItem(SharepointChangeListItemEvent c) {
    // The guid is built from the list id and item id and escaped with escapeQueryChars so
    // characters such as ':' and '-' match literally in the Solr query on the list-item guid
    // field.
    exporter.emitIdsFromQueryToBeDeleted(
        String.format("_lw_sharepoint_listitem_guid_ss:%s", ClientUtils.escapeQueryChars(SharepointUtil.formatListItemObjectGUID(c.getListId(), c.getItemId().intValue()))),
        SharepointObjectType.LIST_ITEM.getName());
  }


  /**
   * Pages through a list's attachments using the same paging query and max-items cutoff as list
   * pages, without the Vroom handling. Empty batches are skipped, and each non-empty batch goes to
   * fetchAttachments.
   */
  public void export(ToFetchListAttachmentPage listAttachmentPageToFetch) {
    stats.inc("listPagesFetched");
    final String webApplicationUrl = listAttachmentPageToFetch.toFetchList.webApplicationUrl;
    final String siteCollectionUrl = listAttachmentPageToFetch.toFetchList.siteCollectionUrl;
    final String siteCollectionObjectIdentity = listAttachmentPageToFetch.toFetchList.siteCollectionObjectIdentity;
    final String siteUrl = listAttachmentPageToFetch.toFetchList.siteUrl;
    final SharepointList list = listAttachmentPageToFetch.list;
    final String nextPage = listAttachmentPageToFetch.page == 0 ? "0" : String.format("Paged=TRUE&p_ID=%d", listAttachmentPageToFetch.page * apiQueryRowLimit);
    if (maxItems != null && maxItems > -1 && stats.get("numListItems") > maxItems) {
      logger.info("Reached max items of {}. Will not fetch any more list items.", maxItems);
      return;
    }
    logger.info("Processing list attachments: serverRelativeUrl=\"{}\", pageNumber={}, pageQuery={}",
      listAttachmentPageToFetch.list.getServerRelativeUrl(), listAttachmentPageToFetch.page, nextPage);
    sharepointClient.getListItemsAttachments(
        siteCollectionUrl,
        siteUrl,
        list.getObjectIdentity(),
        list.getDefaultDisplayFormUrl(),
        nextPage,
        (attachments) -> {
          if (attachments.isEmpty())
            return;
          fetchAttachments(webApplicationUrl, siteCollectionObjectIdentity, list, listAttachmentPageToFetch.list.getParentSiteObjectIdentities(), attachments);
        });
  }

  /**
   * Filters the passed list in place, first by regex and then by extension, and returns if nothing
   * is left. The kept attachments are stamped with list, site collection, parent and web
   * application data, then the whole batch is stored as one JSON array under the first
   * attachment's list-item guid, replacing any earlier entry for that guid.
   */
  private void fetchAttachments(String webApplicationUrl, String siteCollectionObjectIdentity, SharepointList list,
                                    List<String> parentSiteObjectIdentities, List<SharepointAttachment> attachments) {
    final RegexChecker regexChecker = exporter.regexCheckerMap.get(webApplicationUrl);
    attachments.removeIf(attachment -> regexChecker.apply(() -> attachment.getId()).failed());

    final ExtensionChecker extensionChecker = exporter.extensionCheckerMap.get(webApplicationUrl);
    attachments.removeIf(attachment -> extensionChecker.apply(attachment::getId).failed());
    if (attachments.isEmpty())
      return;
    // Only attachments that passed both filters are counted.
    stats.inc("numListItemAttachments", attachments.size());
    final String listItemGuid = attachments.stream().findFirst().get().getListItemGuid();
    attachments.forEach(a -> {
      final String ext = StringUtils.lowerCase(FilenameUtils.getExtension(a.getId()));
      stats.fileExtensions.compute(ext, (key, value) -> value == null ? 1 : value + 1);
      a.setListGuid(list.getGuid());
      a.setSiteCollectionObjectIdentity(siteCollectionObjectIdentity);
      a.setParentSiteObjectIdentities(parentSiteObjectIdentities);
      a.setWebApplicationUrl(webApplicationUrl);
    });
    sharepointMapdb.listItemAttachments.treeMap.put(listItemGuid, SharepointExporter.GSON.toJson(attachments));
  }

}
