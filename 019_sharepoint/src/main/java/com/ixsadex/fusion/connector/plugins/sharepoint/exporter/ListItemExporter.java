/*
 * Exports SharePoint list items to the index and to the exporter's map-db store, either page by
 * page during a crawl or one item at a time from incremental change events. Both entry points end
 * in fetchListItem, which applies the exclusion filters, works out where the item's role
 * assignments come from, stores and emits the item, and updates the export stats. Shared state
 * includes a running store index, a per-list cache of whether VroomDriveID fields exist, and the
 * exporter's map-db tables for folders, attachments, unique-role markers and role-inheritance
 * changes. fetchListItem reads an item's previous unique-role marker before it rewrites that
 * marker at the end, so those two steps must keep their order. Folder moves delete each child item
 * and queue it again as an ADD change through the exporter.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.FolderClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchListItemChange;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchListPage;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.FolderStorageMapDb;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.ParentFoldersResolver;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListItemEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointAttachment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.PaginatedListItemsRequest;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointEventType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListItemExporter {
  private static final Logger logger = LoggerFactory.getLogger(ListItemExporter.class);
  private final SharepointExporter exporter;
  private final SharepointMapdb sharepointMapdb;
  private final SharepointExportStats stats;
  private final SharepointClient sharepointClient;
  private final ParentFoldersResolver parentFoldersResolver;

  private final Set<SharepointObjectType> includedObjectTypes;
  /**
   * A null or negative value disables the item cap that the page export checks against the
   * "numListItems" stat.
   */
  private final Integer maxItems;
  /**
   * Page size used to build the p_ID paging offset; the configured value passes through intValue
   * before being widened to long.
   */
  private final long apiQueryRowLimit;
  /**
   * Key for items stored in map-db; it only changes inside the synchronized addListItem, so stored
   * items get distinct keys starting at 1.
   */
  private long listItemIndex = 0L;
  /**
   * Keyed by list object identity; a missing key means it is not yet known whether the list has
   * VroomDriveID fields, and true or false is recorded only after a page fetch succeeds or fails
   * with the missing-field error.
   */
  private final Map<String, Boolean> listHasVroomField = new HashMap<>();
  private final AtomicLong countOfListItems = new AtomicLong(0L);

  public ListItemExporter(SharepointExporter exporter) {
    this.exporter = exporter;
    this.sharepointMapdb = exporter.sharepointMapdb;
    this.stats = exporter.stats;
    this.sharepointClient = exporter.sharepointClient;
    this.includedObjectTypes = exporter.includedObjectTypes;
    this.maxItems = exporter.config.properties().maximumItemLimitConfig().maxItems();
    this.apiQueryRowLimit = exporter.config.properties().apiQueryRowLimit().intValue();
    // Ancestor-folder lookups for items inside folders go through a map-db backed folder store
    // that uses a FolderClient.
    this.parentFoldersResolver = new ParentFoldersResolver(
      new FolderStorageMapDb(new FolderClient(sharepointClient, exporter.itemQueryClient), sharepointMapdb)
    );
  }

  /**
   * Applies one incremental change. If the site (matched by web guid) or the list (matched by list
   * guid) cannot be found, it logs and returns; hidden, catalog and excluded-base-type lists
   * return as well. Content and ACL changes fetch the item again and emit it, DELETED_OBJECT
   * deletes it, and SYSTEM_UPDATE or any other type does nothing.
   */
  public void export(ToFetchListItemChange listItemChangeToFetch) throws SharepointException {
    SharepointExporterChangeToken sharepointExporterChangeToken = listItemChangeToFetch.changeToken;
    SharepointChangeListItemEvent c = listItemChangeToFetch.change;
    String siteCollectionUrl = sharepointExporterChangeToken.getSiteCollectionUrl();

    Optional<SharepointSite> site = sharepointClient
      .getSiteMetadataForSiteGuid(siteCollectionUrl, c.getWebId());

    if (!site.isPresent()) {
      logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
      return;
    }

    // siteUrl is absolute: the web application URL followed by the site's server-relative URL. It
    // is compared against siteCollectionUrl below to detect a subsite.
    String siteUrl = sharepointExporterChangeToken.getWebApplicationUrl()
      + site.get().getServerRelativeUrl();

    Optional<SharepointList> list = sharepointClient
      .getListMetadataForGuid(siteCollectionUrl, siteUrl, c.getListId());

    if (!list.isPresent()) {
      logger.info("Ignoring an incremental list item change {} because cannot find list with matching guid." +
          " SiteCollectionUrl={}, SiteUrl={}, ListGuid={}",
        c, siteCollectionUrl, siteUrl, c.getListId());

      return;
    }

    if (list.get().getHidden() || list.get().getCatalog()) {
      return;
    }

    if (!exporter.isIncludedListBaseType(list.get())) {
      logger.info("Ignoring an incremental list item change {} because it comes from a list that is not in the" +
          " included list base type. SiteCollectionUrl={}, SiteUrl={}, ListGuid={}",
        c, siteCollectionUrl, siteUrl, c.getListId());

      return;
    }

    // RENAME, MOVE_AWAY and MOVE_INTO changes are handled as content updates
    boolean contentUpdate = c.getChangeType().equals(SharepointChangeType.ADD)
      || c.getChangeType().equals(SharepointChangeType.RESTORE)
      || isMoveChangeType(c)
      || c.getChangeType().equals(SharepointChangeType.UPDATE);
    // ACL changes take the same path as content changes because the whole item is fetched again
    // and fetchListItem recomputes its role assignments.
    boolean aclUpdate = c.getChangeType().equals(SharepointChangeType.ASSIGNMENT_ADD)
      || c.getChangeType().equals(SharepointChangeType.ASSIGNMENT_DELETE);

    if (contentUpdate || aclUpdate) {
      Optional<SharepointListItem> listItemOptional = getSharepointListItem(c, siteCollectionUrl, siteUrl, list);

      // getSharepointListItem signals a missing item with null, not an empty Optional, so this
      // check is what catches it; past this point the Optional always holds a value.
      if (listItemOptional == null) {
        logger.warn("Got an incremental update for a list item {} but it is no longer available", c.getItemId());
        return;
      }

      // For a move or rename the old copy is removed before the item is emitted again. For a
      // folder, each child is deleted and queued again; for any other item, the old entry is
      // deleted by its list item guid.
      if (isMoveChangeType(c)) {
        if(listItemOptional.get().isFolder()){
          handleFolderRename(sharepointExporterChangeToken, c, site.get().getObjectIdentity());
        } else {
          // For non-folders, delete the old item.
          deleteListItem(c);
        }
      }

      // Ancestor site identities for the item; this stays empty when the item's site is the site
      // collection root.
      List<String> parentGuid = Lists.newArrayList();

      // If we realized that the list item is from a different web than the one we requested, we need to get the parent siteguid
      // which is actually the current site guid
      if (!siteCollectionUrl.equalsIgnoreCase(siteUrl)) {
        // getTopParentSites fills parentGuid with the ancestor sites, and the subsite's own
        // identity is then appended last.
        sharepointClient.getTopParentSites(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl,
          site.get().getServerRelativeUrl(), parentGuid);

        parentGuid.add(site.get().getObjectIdentity());
      }

      SharepointListItem listItem = listItemOptional.get();

      // An item rejected by the moderation status filter is removed from the index by a query on
      // site, web, list and item id instead of being emitted.
      if (excludeModerationStatus(listItem)) {
        exporter.emitDeleteQuery(ImmutableMap.<String, Object>builder()
          .put("_lw_site_guid_s", c.getSiteId())
          .put("_lw_web_guid_s", c.getWebId())
          .put("_lw_list_guid_s", c.getListId())
          .put("_lw_item_id_d", c.getItemId())
          .build());
        return;
      }

      // Store and emit the updated list item
      fetchListItem(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl,
        sharepointExporterChangeToken.getSiteCollectionObjectIdentity(), siteUrl,
        site.get().getGuid(), list.get(), parentGuid, listItem, true, listItemChangeToFetch.whenChanged);

      // delete the item's attachments from the index
      exporter.deleteListItemAttachmentsFromIndex(listItem);
    } else if(c.getChangeType().equals(SharepointChangeType.SYSTEM_UPDATE)){
      // System updates are ignored
    } else if(c.getChangeType().equals(SharepointChangeType.DELETED_OBJECT)){
      // Deletes every indexed entry whose list item guid matches the changed item.
      deleteListItem(c);
    }
  }

  /**
   * Each child under the folder, found by the list item object guid built from list id and item
   * id, is deleted from the index and queued as a synthetic ADD change. That change has the
   * current time as its event time and carries the original change's time in milliseconds, so it
   * comes back through export(ToFetchListItemChange).
   */
  private void handleFolderRename(SharepointExporterChangeToken changeToken, SharepointChangeListItemEvent c, String siteObjectIdentity) {
    exporter.processChildItems(siteObjectIdentity, c.getListId(),
      SharepointUtil.formatListItemObjectGUID(c.getListId(), c.getItemId().intValue()), folderRename -> {
      exporter.emitDelete(folderRename.getId());
      // re-queue the child item as a new ADD change
      ToFetchListItemChange itemChange = new ToFetchListItemChange(changeToken,
        new SharepointChangeListItemEvent(
          SharepointEventType.ITEM,
          SharepointChangeType.ADD,
          c.getChangeToken(),
          new Date(),
          c.getSiteId(),
          c.getWebId(),
          c.getListId(),
          folderRename.getListItemid()),
        c.getTime().getTime()
      );

      exporter.addToListItemQueue(itemChange);
    });
  }

  /**
   * True only for RENAME, MOVE_AWAY and MOVE_INTO.
   */
  private boolean isMoveChangeType(SharepointChangeListItemEvent c) {
    return c.getChangeType().equals(SharepointChangeType.RENAME) || c.getChangeType().equals(SharepointChangeType.MOVE_AWAY) || c.getChangeType().equals(SharepointChangeType.MOVE_INTO);
  }

  /**
   * Fetches a page of list items. For SharePoint Online the VroomDriveID fields are requested until a list
   * turns out not to have them, in which case the page is fetched again without them.
   */
  public void export(ToFetchListPage listPageToFetch) {
    boolean spOnline = exporter.exporterMain.getSharepointOnline();
    // On SharePoint Online, the field must be probed when the cache has no entry for this list;
    // off Online both flags are false and the cache is never read.
    boolean needToDetermineVroomField = (spOnline) && !listHasVroomField.containsKey(listPageToFetch.toFetchList.listWithoutMetadata.getObjectIdentity());
    // The fields are requested while the answer is still unknown or once it is cached as true.
    // Short-circuiting keeps the map lookup from running when the key is missing.
    boolean includeVroomFields = (spOnline) && (needToDetermineVroomField || listHasVroomField.get(listPageToFetch.toFetchList.listWithoutMetadata.getObjectIdentity()));


    // Counts attempts, so a page that is retried without the Vroom fields is counted twice.
    stats.inc("listPagesFetched");
    String webApplicationUrl = listPageToFetch.toFetchList.webApplicationUrl;
    String siteCollectionUrl = listPageToFetch.toFetchList.siteCollectionUrl;
    String siteCollectionObjectIdentity = listPageToFetch.toFetchList.siteCollectionObjectIdentity;
    String siteUrl = listPageToFetch.toFetchList.siteUrl;
    SharepointList list = listPageToFetch.list;

    // Page 0 sends "0"; page n asks for items after ID n times the row limit. For example, page 3
    // with a limit of 5000 gives "Paged=TRUE&p_ID=15000".
    String nextPage = listPageToFetch.page == 0 ? "0" :
      String.format("Paged=TRUE&p_ID=%d", listPageToFetch.page * apiQueryRowLimit);

    // The check is strict: fetching continues while the count is at most maxItems. With maxItems
    // 10, the page stops only once the count reaches 11.
    if (maxItems != null && maxItems > -1 && stats.get("numListItems") > maxItems) {
      logger.info("Reached max items of {}. Will not fetch any more list items.", maxItems);
      return;
    }
    logger.info("Processing list page: serverRelativeUrl={}, pageNumber={}, includeVroomFields={}, pageQuery={}",
      listPageToFetch.list.getServerRelativeUrl(), listPageToFetch.page, includeVroomFields, nextPage);

    try {
      // Falls back to the list's server-relative URL when there is no default display form URL.
      String listUrl = list.getDefaultDisplayFormUrl() != null ? list.getDefaultDisplayFormUrl()
        : listPageToFetch.list.getServerRelativeUrl();
      sharepointClient.getListItems(
        PaginatedListItemsRequest.builder()
        .siteCollectionUrl(siteCollectionUrl)
        .listObjectIdentity(list.getObjectIdentity())
        .listDefaultDisplayFormUrl(listUrl)
        .pagingInfo(nextPage)
        .siteUrl(siteUrl)
        .includeVroomFields(includeVroomFields)
        .fetchAttachments(listPageToFetch.fetchAttachments)
        .build(),
        listItems -> {
          // Called once per batch of items. The return below leaves only this batch's callback, so
          // later batches still arrive and are checked again.
          for (SharepointListItem listItem : listItems) {
            // Let's inject the siteCollectionObjectIdentity and listGuid generated earlier because it's most likely
            // not part of the details
            listItem.setSiteCollectionObjectIdentity(list.getSiteCollectionObjectIdentity());
            // Sets fields that list item details do not carry, before any exclusion check or
            // storing in fetchListItem.
            listItem.setListGuid(list.getGuid());
            if (maxItems != null && maxItems > -1 && stats.get("numListItems") > maxItems) {
              logger.info("Reached max items of {}. Will not fetch any more list items.", maxItems);
              return;
            }

            try {
              fetchListItem(webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity, siteUrl,
                listPageToFetch.toFetchList.siteObjectIdentity, list, listPageToFetch.list.getParentSiteObjectIdentities(), listItem, false,null);
            } catch (SharepointException e) {
              // The checked exception is wrapped so it can leave the lambda; the catch below
              // records it as a fatal error and rethrows it.
              throw new SharepointRuntimeException(e);
            }
          }
        }, attachments -> {
          // Attachment batches go through the same filters and storing as the incremental path.
          fetchAttachments(webApplicationUrl, siteCollectionObjectIdentity, list, listPageToFetch.list.getParentSiteObjectIdentities(), attachments);
        });

      if (spOnline) {
        // Records the flag only after the whole page succeeded, so a list probed this way is
        // cached as true.
        listHasVroomField.put(list.getObjectIdentity(), includeVroomFields);
      }
    } catch (Exception e) {
      // If the first probe fails because VroomDriveID does not exist, the list is cached as false
      // and the page is fetched again. The second call has needToDetermineVroomField false and
      // includeVroomFields false, so it cannot loop. Any other failure is recorded as a fatal
      // error for the datasource and rethrown.
      if (needToDetermineVroomField && StringUtils.containsIgnoreCase(e.getMessage(), "The field or property 'VroomDriveID' does not exist.")) {
        listHasVroomField.put(list.getObjectIdentity(), false);
        logger.debug("Could not get Vroom properties for list. Will try again. listObjectIdentity={}, siteUrl={}",
          list.getObjectIdentity(), siteUrl, e);
        export(listPageToFetch);
      } else {
        FatalErrors.putFatalError(exporter.datasourceId,
          new Exception("Could not get page of list item page. List=" + list.getDefaultDisplayFormUrl() + ", oid= " + list.getObjectIdentity() + ", " + nextPage, e));
        throw e;
      }
    }
  }

  /**
   * Handles one item in this order: exclusion check, identity fields, count, role source,
   * incremental inheritance comparison, attachments, taxonomy, store and emit, stats, then the
   * saved inheritance source and the unique-role marker. incrementalUpdate is true only for change
   * events, and whenChanged is null for page fetches.
   */
  private void fetchListItem(String webApplicationUrl, String siteCollectionUrl, String siteCollectionGuid, String siteUrl, String siteGuid,
      SharepointList list, List<String> parentSiteObjectIdentities, SharepointListItem listItem, boolean incrementalUpdate, Long whenChanged) throws SharepointException {
    // Excluded items return before they are counted in "numListItems", so they never count toward
    // the max-items cap.
    if (checkIsExcluded(webApplicationUrl, listItem)) return;

    listItem.setParentSiteObjectIdentities(parentSiteObjectIdentities);
    listItem.setListGuid(list.getGuid());
    listItem.setParentUrl(list.getId());

    String listItemGuid = SharepointUtil.formatListItemObjectGUID(list.getGuid(), listItem.getItemId());

    // The counter is cast to int, and progress is logged on every thousandth item, such as 1000
    // and 2000.
    int currentNumListItems = (int) stats.inc("numListItems");
    if (currentNumListItems % 1000 == 0) {
      logger.info("Fetched {} list items so far - defaultDisplayFormUrl {}, listObjectIdentity={}",
        currentNumListItems, list.getDefaultDisplayFormUrl(), list.getObjectIdentity());
    }

    // Handle inheritance and role assignments
    boolean hasUniqueRoleAssignments = Boolean.TRUE.equals(listItem.getHasUniqueRoleAssignments());
    // With unique roles the item is its own inheritance source and its assignments are fetched and
    // saved. Otherwise a foldered item uses the first parent folder with unique roles or the list;
    // any other item uses the list's inheritance source if present, and else the list guid.
    if (hasUniqueRoleAssignments) {
      List<SharepointRoleAssignment> roleAssignments =
        sharepointClient.getListItemRoleAssignments(siteUrl, listItem.getObjectIdentity());
      listItem.setInheritsRolesFrom(Optional.of(listItemGuid));
      exporter.saveRoleAssignments(listItem.getSiteCollectionObjectIdentity(), listItemGuid, roleAssignments,
        SharepointObjectType.LIST_ITEM, listItem.getId(), listItem.getFileRef());
    } else {
      // if it inherits roles from a folder, we need to determine what that folder is or just use the folder if it has
      // unique roles.
      if (isWithinFolder(list, listItem)) {
        resolveFolderRoleAssignments(listItem, list);
      } else if (list.getInheritsRolesFrom().isPresent()) {
        listItem.setInheritsRolesFrom(Optional.of(list.getInheritsRolesFrom().get()));
      } else {
        // Otherwise the item inherits its roles from the list itself.
        listItem.setInheritsRolesFrom(Optional.of(list.getGuid()));
      }
    }
    logger.debug("List item {} incrementalAclUpdate={} - parentSiteObjectIdentities {}", listItem.getId(),
      incrementalUpdate, parentSiteObjectIdentities);

    if (incrementalUpdate) {
      Optional<String> previouslyInheritedRoleFrom = exporter.getCurrentInheritsRoleFrom(listItemGuid);
      // On incremental updates this replaces the source set above with one that prefers what was
      // stored earlier.
      String inheritedRoles = getNewInheritedRolesFromForIncremental(siteGuid, list, listItem, previouslyInheritedRoleFrom);

      listItem.setInheritsRolesFrom(Optional.of(inheritedRoles));

      // Reads the marker written by an earlier run, before it is rewritten at the end of this
      // method; a change in either direction records a RoleInheritanceChange keyed by the item
      // guid.
      boolean previouslyHadUniqueRoleAssignments = Boolean.TRUE.equals(sharepointMapdb.uniqueRoleAssignments.treeMap.get(listItemGuid));

      if (previouslyHadUniqueRoleAssignments != hasUniqueRoleAssignments) {
        sharepointMapdb.roleInheritanceChanges.treeMap.put(listItemGuid, new RoleInheritanceChange(listItemGuid, hasUniqueRoleAssignments,
          previouslyInheritedRoleFrom, whenChanged, SharepointObjectType.LIST_ITEM, list.getSiteCollectionObjectIdentity()));
      }
    }

    // Applies only to incremental updates of items with attachments when the object type filter is
    // empty or includes ATTACHMENT. The stored list is cleared first, so if every attachment is
    // filtered out the item ends with no stored attachments.
    if (incrementalUpdate && (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.ATTACHMENT)) && listItem.hasAttachments()) {
      sharepointMapdb.listItemAttachments.treeMap.remove(listItemGuid);

      fetchAttachments(webApplicationUrl, siteCollectionGuid, list, parentSiteObjectIdentities,
        sharepointClient.getListItemAttachments(siteCollectionUrl, siteUrl, list.getServerRelativeUrl(), listItem.getItemId())
          .stream().map(s -> new SharepointAttachment.Builder() {{
            // Each attachment name becomes the attachment id.
            id = s;
            this.listItemGuid = SharepointUtil.formatListItemObjectGUID(list.getGuid(), listItem.getItemId());
          }}.create()).collect(Collectors.toList()));
    }

    // Runs before storing and emitting so both include the expanded taxonomy fields.
    if (exporter.config.properties().fetchTaxonomies()) {
      exporter.taxonomyExporter.expandTaxonomyFields(siteCollectionUrl, listItem);
    }

    addListItem(listItem);
    String json = SharepointExporter.GSON.toJson(listItem);
    // The JSON round trip turns the item into a plain Map for emitting.
    exporter.emitListItem(listItem.getId(), SharepointExporter.GSON.fromJson(json, Map.class));

    if (StringUtils.isNotBlank(listItem.getContentTypeName()))
      stats.contentTypes.compute(listItem.getContentTypeName(), (key, value) -> value == null ? 1 : value + 1);
    stats.fieldNames.addAll(listItem.getAdditionalFields().keySet());

    if (listItem.getHasFile()) {
      stats.inc("numListItemsWithFiles");
      // File size is added to the running total, and the lowercased extension of FileRef is
      // tallied.
      stats.inc("totalFileSize", listItem.getSize());

      String ext = StringUtils.lowerCase(FilenameUtils.getExtension(listItem.getFileRef()));
      stats.fileExtensions.compute(ext, (key, value) -> value == null ? 1 : value + 1);
    }

    if (listItem.isFolder()) stats.inc("numFolders");
    if (StringUtils.isNotBlank(listItem.getFileType())) stats.fileTypes.add(listItem.getFileType());

    // Save the inheritedRolesFrom, if present
    if (listItem.getInheritsRolesFrom().isPresent()) {
      // Persists the inheritance source chosen above, whichever branch set it.
      exporter.saveInheritsRolesFrom(listItemGuid, listItem.getInheritsRolesFrom().get());
    }

    // The unique-roles marker is set or cleared here. The incremental comparison
    // above reads it.
    if (hasUniqueRoleAssignments) {
      sharepointMapdb.uniqueRoleAssignments.treeMap.put(listItemGuid, true);
    } else {
      sharepointMapdb.uniqueRoleAssignments.treeMap.remove(listItemGuid);
    }
  }

  /**
   * Takes the first parent folder with unique roles, in the order the resolver returns them. The
   * item and that folder both inherit from the folder's list item guid, and the folder's FileRef
   * is mapped to that guid.
   */
  private void resolveFolderRoleAssignments(SharepointListItem listItem, SharepointList list)
    throws SharepointException {
    Optional<SharepointListItem> optionalFolderItem =
      parentFoldersResolver.getParentFolders(listItem, list)
        .stream()
        .filter(SharepointObject::getHasUniqueRoleAssignments)
        .findFirst();

    if (optionalFolderItem.isEmpty()) {
      // no parent folder has unique roles, so the item inherits from the list
      listItem.setInheritsRolesFrom(Optional.of(list.getGuid()));
      return;
    }

    SharepointListItem folderItem = optionalFolderItem.get();

    String listFolderGuid = SharepointUtil.formatListItemObjectGUID(list.getGuid(), folderItem.getItemId());
    // set the inherits from to the nearest parent folder item with unique roles
    listItem.setInheritsRolesFrom(Optional.of(listFolderGuid));
    folderItem.setInheritsRolesFrom(Optional.of(listFolderGuid));
    // save the folder server relative url to the role assignment map
    sharepointMapdb.getRoleAssignmentsByServerUrl().put(folderItem.getFileRef(), listFolderGuid);
  }

  private boolean isWithinFolder(SharepointList list, SharepointListItem listItem) {
    // An item is inside a folder when the list's default view URL does not start with its
    // FileDirRef. With view "/sites/a/Lists/T/AllItems.aspx", FileDirRef "/sites/a/Lists/T" is top
    // level, while "/sites/a/Lists/T/Sub" is inside a folder.
    return !list.getDefaultViewUrl().startsWith(listItem.getFileDirRef());
  }

  /**
   * Checks in order: ACL-only mode, regex on the item id, then extension and size limits for items
   * with a file or the folder type filter for folders, and finally moderation status. Any match
   * returns true and most bump "numExcludedListItems". The checker maps need an entry for the web
   * application URL.
   */
  private boolean checkIsExcluded(String webApplicationUrl, SharepointListItem listItem) {
    RegexChecker regexChecker = exporter.regexCheckerMap.get(webApplicationUrl);

    // If an ACL-only sync, skip any file/item that does not have unique roles.
    if (exporter.config.properties().debug().onlyFetchAcls() && Boolean.TRUE.equals(!listItem.getHasUniqueRoleAssignments())) {
      logger.debug("ACL only crawl - but List Item {} does not have unique roles. Skipping.", listItem.getId());
      stats.inc("numExcludedListItemsNoUniqueRoles");
      return true;
    }

    if (regexChecker.apply(listItem::getId).failed()) {
      logger.info("List item {} is outside of regex filter. Skipping.", listItem.getId());
      stats.inc("numExcludedListItems");
      return true;
    }
    if (Boolean.TRUE.equals(listItem.getHasFile())) {
      // Apply file filter extension
      ExtensionChecker extensionChecker = exporter.extensionCheckerMap.get(webApplicationUrl);
      if (extensionChecker.apply(listItem::getId).failed()) {
        logger.info("List item {} is outside of file extension filter. Skipping.", listItem.getId());
        stats.inc("numExcludedListItems");
        return true;
      }

      // Size limits apply only when set above zero. With a max of 1000, a 1500-byte file is
      // excluded; with a min of 100, a 50-byte file is excluded.
      if (exporter.exporterMain.getMaxFileSize() > 0 && listItem.getSize() > exporter.exporterMain.getMaxFileSize()) {
        logger.info("List item {} is {} bytes which is bigger than max size of {}", listItem.getId(), listItem.getSize(), exporter.exporterMain.getMaxFileSize());
        stats.inc("numExcludedListItems");
        return true;
      }

      if (exporter.exporterMain.getMinFileSize() > 0 && listItem.getSize() < exporter.exporterMain.getMinFileSize()) {
        logger.info("List item {} is {} bytes which is less than min size of {}", listItem.getId(), listItem.getSize(), exporter.exporterMain.getMinFileSize());
        stats.inc("numExcludedListItems");
        return true;
      }

    } else if(listItem.isFolder() && !includedObjectTypes.isEmpty() &&
      !includedObjectTypes.contains(SharepointObjectType.FOLDER)){
      logger.info("Excluding item {} because it is a folder and folders are not in the included object types.", listItem.getId());
      return true;
    }
    return excludeModerationStatus(listItem);
  }

  private boolean excludeModerationStatus(SharepointListItem listItem) {
    // Apply moderation status filter (if exists)
    if(exporter.config.properties().moderationStatusFilter() != null && !exporter.config.properties().moderationStatusFilter().isEmpty() && !exporter.config.properties().moderationStatusFilter().contains(listItem.getModerationStatus())) {
      logger.info("List item {} has moderation status of {} which is not in the Moderation Status Filter", listItem.getId(), listItem.getModerationStatus());
      stats.inc("numExcludedListItems");
      return true;
    }
    return false;
  }

  /**
   * Items with unique roles return their own guid. Otherwise stored sources for the item, then the
   * list, then the site are preferred over the freshly fetched list value, and the list guid is
   * used when none of them exists.
   */
  private String getNewInheritedRolesFromForIncremental(String siteGuid, SharepointList list, SharepointListItem listItem, Optional<String> previousInheritedRolesFrom) {
    String inheritsRolesFrom;

    if (Boolean.TRUE.equals(listItem.getHasUniqueRoleAssignments())) {
      return listItem.getGuid();
    }

    // 1. If the list item previously had a set inherited roles from, set it to keep the consistent.
    // It might be possible that s+top parent site is now set to a different site if the item moved web/sites
    Optional<String> irs = previousInheritedRolesFrom;
    if (irs.isPresent()) {
      inheritsRolesFrom = irs.get();
    } else {
      // 2. The list item did not have an inheritedRolesFrom before. Let's try to get the current list inheritedRolesFrom
      // since it had not changed, might be possible, that one of the list item ascendants changed sites
      irs = exporter.getCurrentInheritsRoleFrom(list.getGuid());
      if (irs.isPresent()) {
        inheritsRolesFrom = irs.get();
      } else {
        // 3. No luck, the list did not have inheritedRolesFrom. One last try by getting the current set inherited roles from of the site.
        irs = exporter.getCurrentInheritsRoleFrom(siteGuid);
        if (irs.isPresent()) {
          inheritsRolesFrom = irs.get();
        } else {
          // 4. Nope, still nothing. Getting the new gathered inherited roles from of the list
          irs = list.getInheritsRolesFrom();
          if (irs.isPresent()) {
            inheritsRolesFrom = irs.get();
          } else {
            // 5. Fall back, if everything else fails. Get the GUID of the list
            inheritsRolesFrom = list.getGuid();
          }
        }
      }
    }

    return inheritsRolesFrom;
  }

  /**
   * Synchronized so the index increment and the store under that index happen together. Folders
   * are also stored as a slim copy in the folders table, keyed by FileRef, which replaces any
   * earlier entry for that path. Returns the index the item was stored under.
   */
  public synchronized long addListItem(final SharepointListItem listItem) {
    listItemIndex += 1L;
    sharepointMapdb.addListItem(listItemIndex, SharepointExporter.GSON.toJson(listItem));

    if (listItem.isFolder()) {
      final SharepointListItem folder = new SharepointListItem.Builder() {
        {
          id = listItem.getId();
          itemId = listItem.getItemId();
          guid = listItem.getGuid();
          hasUniqueRoleAssignments = listItem.getHasUniqueRoleAssignments();
          fileRef = listItem.getFileRef();
          fileDirRef = listItem.getFileDirRef();
        }
      }.create();
      sharepointMapdb.folders.treeMap.put(listItem.getFileRef(), SharepointExporter.GSON.toJson(folder));
    }
    return listItemIndex;
  }

  @Nullable
  private Optional<SharepointListItem> getSharepointListItem(SharepointChangeListItemEvent c, String siteCollectionUrl, String siteUrl, Optional<SharepointList> list) {
    Optional<SharepointListItem> listItem =
      sharepointClient.getListItemMetadata(siteCollectionUrl, siteUrl, list.get().getDefaultDisplayFormUrl(), list.get().getObjectIdentity(), c.getItemId());

    if (!listItem.isPresent()) {
      logger.error("Got an incremental list item change {} but cannot find list item with matching id.", c);
      return null;
    }
    return listItem;
  }

  private void deleteListItem(SharepointChangeListItemEvent c) {
    // Matches on the list item guid field, with the guid escaped so Solr query syntax characters
    // in it are taken literally.
    exporter.emitIdsFromQueryToBeDeleted(
      String.format("_lw_sharepoint_listitem_guid_ss:%s",
        ClientUtils.escapeQueryChars(SharepointUtil.formatListItemObjectGUID(c.getListId(), c.getItemId().intValue()))
      ),
      SharepointObjectType.LIST_ITEM.getName());
  }

  /**
   * Removes attachments that fail the regex or extension filter from the given list, so the list
   * must be mutable. An empty result returns without touching storage. The rest get list, site
   * collection, parent site and web application fields, are stored under the list item guid of the
   * first remaining attachment, and are counted.
   */
  private void fetchAttachments(String webApplicationUrl, String siteCollectionObjectIdentity, SharepointList list,
                                List<String> parentSiteObjectIdentities, List<SharepointAttachment> attachments) {
    //check regex other filters for att
    RegexChecker regexChecker = exporter.regexCheckerMap.get(webApplicationUrl);
    attachments.removeIf(attachment -> regexChecker.apply(() -> attachment.getId()).failed());

    ExtensionChecker extensionChecker = exporter.extensionCheckerMap.get(webApplicationUrl);
    attachments.removeIf(attachment -> extensionChecker.apply(attachment::getId).failed());

    if(attachments.isEmpty()){
      return;
    }

    String listItemGuid = attachments.stream().findFirst().get().getListItemGuid();
    attachments.forEach(a -> {
      String ext = StringUtils.lowerCase(FilenameUtils.getExtension(a.getId()));
      stats.fileExtensions.compute(ext, (key, value) -> value == null ? 1 : value + 1);
      a.setListGuid(list.getGuid());
      a.setSiteCollectionObjectIdentity(siteCollectionObjectIdentity);
      a.setParentSiteObjectIdentities(parentSiteObjectIdentities);
      a.setWebApplicationUrl(webApplicationUrl);
    });

    addAttachments(listItemGuid, attachments);

    stats.inc("numListItemAttachments", attachments.size());
  }

  /**
   * Synchronized store; put replaces any attachments already stored for that list item guid.
   */
  private synchronized void addAttachments(String listItemGuid, List<SharepointAttachment> attachments) {
    sharepointMapdb.listItemAttachments.treeMap.put(listItemGuid, SharepointExporter.GSON.toJson(attachments));
  }

}
