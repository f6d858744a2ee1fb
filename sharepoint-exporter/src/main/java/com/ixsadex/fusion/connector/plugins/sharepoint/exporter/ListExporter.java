/*
 * Exports SharePoint lists, either from an incremental list change or from a direct fetch request.
 * For a change, the first export method finds the list's site and the list itself by GUID and
 * applies the filters. For adds and updates it then passes a ToFetchList to the second export
 * method; for deletions it sends a delete query. The second method re-fetches the full list
 * metadata, records role assignments and role inheritance in the shared SharepointMapdb, and
 * writes the list to the sink and a CSV row. It then queues item and attachment page jobs on the
 * exporter's fetch queue.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointListBaseType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class ListExporter {
  private static final Logger logger = LoggerFactory.getLogger(ListExporter.class);
  private final SharepointExporter exporter;
  private final SharepointMapdb sharepointMapdb;
  private final SharepointExportStats stats;
  private final SharepointClient sharepointClient;
  private final Set<SharepointObjectType> includedObjectTypes;
  /**
   * Item cap from the configuration; null or -1 means no cap.
   */
  private final Integer maxItems;
  /**
   * Running sequence number for lists written to the sink, starting at 1 and changed only inside
   * addListToSink.
   */
  private long listIndex = 0L;
  /**
   * Number of rows requested per page; used as the step when splitting a list into item and
   * attachment pages.
   */
  private final long apiQueryRowLimit;

  public ListExporter(SharepointExporter exporter) {
    this.exporter = exporter;
    this.sharepointMapdb = exporter.sharepointMapdb;
    this.stats = exporter.stats;
    this.sharepointClient = exporter.sharepointClient;
    this.includedObjectTypes = exporter.includedObjectTypes;
    this.maxItems = exporter.config.properties().maximumItemLimitConfig().maxItems();
    this.apiQueryRowLimit = exporter.config.properties().apiQueryRowLimit().intValue();
  }

  /**
   * Handles one incremental change. ADD exports a newly seen list. The role-assignment, restore,
   * update, move and rename types re-export the list with flags set and the change time passed on.
   * DELETED_OBJECT deletes the list's documents, and any other change type is ignored.
   */
  public void export(ToFetchListChange listChangeToFetch) {

    SharepointExporterChangeToken sharepointExporterChangeToken = listChangeToFetch.changeToken;
    SharepointChangeListEvent c = listChangeToFetch.change;
    String siteCollectionUrl = sharepointExporterChangeToken.getSiteCollectionUrl();
    Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getWebId());
    String siteUrl;

    // can't figure out which site this list change belongs to, skip it
    if(!site.isPresent()) {
      logger.error("Got an incremental list change {} but cannot find web with matching guid.", c);
      return;
    } else {
      // The absolute site URL is the web application URL followed by the site's server-relative
      // path.
      siteUrl = sharepointExporterChangeToken.getWebApplicationUrl() + site.get().getServerRelativeUrl();
    }

    if(c.getChangeType().equals(SharepointChangeType.ADD)) {
      // find the list using the list guid
      Optional<SharepointList> list = sharepointClient.getListMetadataForGuid(siteCollectionUrl, siteUrl, c.getListId());

      if(!list.isPresent()) {
        logger.error("Got an incremental list change {} but cannot find list with matching guid.", c);
        return;
      }

      RegexChecker regexChecker = exporter.regexCheckerMap.get(sharepointExporterChangeToken.getWebApplicationUrl());
      // The regex check runs on the list id, and a failed result excludes the list.
      if (regexChecker.apply(list.get()::getId).failed()) {
        stats.inc("numExcludedLists");
        logger.info("List {} is outside of regex filter. Skipping.", list.get().getId());
        return;
      }

      // Hidden and catalog lists are dropped without being counted in the stats.
      if(list.get().getHidden() || list.get().getCatalog()) {
        return;
      }

      if(!exporter.isIncludedListBaseType(list.get())) {
        stats.inc("numExcludedLists");
        logger.info("List {} has base type {} outside of included list base types {}. Skipping.", list.get().getId(), list.get().getSharepointListBaseType(), exporter.exporterMain.getIncludedListBaseTypes());
        return;
      }

      // Collects the parent web identities so the list can inherit role assignments through them;
      // it stays empty for a site collection root.
      List<String> parentGuid = Lists.newArrayList();

      // only check parent sites if we are on a subsite of a site collection. avoid checking root site
      // which does not have a parent.
      if (!siteCollectionUrl.equalsIgnoreCase(siteUrl)) {
        // get the parent sites so we can inherit role assignments.
        sharepointClient.getTopParentSites(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl, site.get().getServerRelativeUrl(), parentGuid);
        // add the direct parent web.
        parentGuid.add(site.get().getObjectIdentity());
      }

      this.export(new ToFetchList(
              sharepointExporterChangeToken.getWebApplicationUrl(),
              siteCollectionUrl,
              sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
              Sets.newHashSet(parentGuid),
              site.get().getId(),
              site.get().getObjectIdentity(),
              site.get().getServerRelativeUrl(),
              getInheritedRolesForIncremental(site, list),
              list.get())
              );
    } else if (c.getChangeType().equals(SharepointChangeType.ASSIGNMENT_DELETE) ||
               c.getChangeType().equals(SharepointChangeType.ASSIGNMENT_ADD) ||
               c.getChangeType().equals(SharepointChangeType.RESTORE) ||
               c.getChangeType().equals(SharepointChangeType.UPDATE) ||
               c.getChangeType().equals(SharepointChangeType.MOVE_AWAY) ||
               c.getChangeType().equals(SharepointChangeType.MOVE_INTO) ||
               c.getChangeType().equals(SharepointChangeType.RENAME)
              ) {
      // find the list using the list guid
      Optional<SharepointList> list = sharepointClient.getListMetadataForGuid(siteCollectionUrl, siteUrl, c.getListId());

      if(!list.isPresent()) {
        logger.error("Got an incremental list item change {} but cannot find list with matching guid.", c);
        return;
      }

      RegexChecker regexChecker = exporter.regexCheckerMap.get(sharepointExporterChangeToken.getWebApplicationUrl());
      if (regexChecker.apply(list.get()::getId).failed()) {
        stats.inc("numExcludedLists");
        logger.info("List {} is outside of regex filter. Skipping.", list.get().getId());
        return;
      }

      if(list.get().getHidden() || list.get().getCatalog()) {
        return;
      }

      // Unlike the ADD branch, parent sites are looked up even when the site is the collection
      // root, and the direct parent web is not added.
      List<String> parentGuid = Lists.newArrayList();
      sharepointClient.getTopParentSites(sharepointExporterChangeToken.getWebApplicationUrl(),siteCollectionUrl, site.get().getServerRelativeUrl(), parentGuid);

      // re-fetch the list metadata and ACLs only, without its children
      this.export(new ToFetchList(
              sharepointExporterChangeToken.getWebApplicationUrl(),
              siteCollectionUrl,
              sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
              Sets.newHashSet(parentGuid),
              site.get().getId(),
              site.get().getObjectIdentity(),
              site.get().getServerRelativeUrl(),
              getInheritedRolesForIncremental(site, list),
              list.get(),
              false,
              true,
              listChangeToFetch.whenChanged)
      );

    } else if (c.getChangeType().equals(SharepointChangeType.DELETED_OBJECT)) {
      // Deletions need no list lookup, because the list GUID from the change is enough to build
      // the delete query.
      this.deleteList(c);
    }
  }

  /**
   * Picks the role-inheritance source in order: the stored value for the list GUID, then the
   * stored value for the site's object identity, then the site's own inheritsRolesFrom. It returns
   * empty if none of these is present.
   */
  private Optional<String> getInheritedRolesForIncremental(Optional<SharepointSite> site, Optional<SharepointList> list) {

    Optional<String> inheritsRolesFrom = Optional.empty();

    Optional<String> irs = exporter.getCurrentInheritsRoleFrom(list.get().getGuid());

    // use existing
    if(irs.isPresent()) {
      inheritsRolesFrom = irs;
    } else {

      // try what the parent site currently inherits from
      irs = exporter.getCurrentInheritsRoleFrom(site.get().getObjectIdentity());

      if(irs.isPresent()) {
        inheritsRolesFrom = irs;
      } else {

        // fall back to the site's own inheritance info
        if(site.isPresent()) {

          irs = site.get().getInheritsRolesFrom();

          if(irs.isPresent()) {
            inheritsRolesFrom = irs;
          }
        }
      }
    }

    return inheritsRolesFrom;
  }

  public void export(ToFetchList listToFetch) {
    // The cap is checked before any work, so a list is skipped once numListItems is already above
    // maxItems.
    if (maxItems != null && maxItems > -1 && stats.get("numListItems") > maxItems) {
      logger.info("Reach max items of {}. Killing thread.", maxItems);
      return;
    }

    String webApplicationUrl = listToFetch.webApplicationUrl;
    String siteCollectionUrl = listToFetch.siteCollectionUrl;
    String siteCollectionObjectIdentity = listToFetch.siteCollectionObjectIdentity;
    String siteUrl = listToFetch.siteUrl;
    String siteServerRelativeUrl = listToFetch.siteServerRelativeUrl;
    SharepointList listWithoutMetadata = listToFetch.listWithoutMetadata;

    // Get a single list to make sure details have been populated
    Optional<SharepointList> fetchedList = sharepointClient.getListMetadataForObjectIdentity(siteCollectionUrl, siteUrl, listWithoutMetadata.getObjectIdentity());
    // The list is looked up again by object identity, because the list in the request may not
    // carry every field.
    if (!fetchedList.isPresent()) {
      logger.error("Cannot find list {} when re-fetching its metadata. Skipping.", listWithoutMetadata.getObjectIdentity());
      return;
    }
    SharepointList list = fetchedList.get();
    // Set early because saveRoleAssignments and the RoleInheritanceChange below read the site
    // collection identity from the list.
    list.setSiteCollectionObjectIdentity(siteCollectionObjectIdentity);

    RegexChecker regexChecker = exporter.regexCheckerMap.get(webApplicationUrl);
    if (regexChecker.apply(list::getId).failed()) {
      stats.inc("numExcludedLists");
      logger.info("List {} is outside of regex filter. Skipping.", list.getId());
      return;
    }

    // A null NoCrawl value is treated as crawlable.
    if(list.getNoCrawl() != null && list.getNoCrawl()){
      logger.info("List {} has NoCrawl=True therefore this list will not be exported.",list.getServerRelativeUrl());
      stats.inc("numNoIndexLists");
      return;
    }

    if(!exporter.isIncludedListBaseType(list)) {
      stats.inc("numExcludedLists");
      logger.info("List {} has base type {} outside of included list base types {}. Skipping.", list.getId(), list.getSharepointListBaseType(), exporter.exporterMain.getIncludedListBaseTypes());
      return;
    }

    logger.info("Processing list url={}, title={}, itemCount={}.", list.getServerRelativeUrl(), list.getTitle(), list.getItemCount());

    list.setParentSiteObjectIdentities(Lists.newArrayList(listToFetch.parentSiteObjectIdentities));

    // sumOfListItemSize adds up the item counts of every list that passes the filters, whether or
    // not its items are fetched.
    stats.inc("sumOfListItemSize", list.getItemCount());

    // Warn for libraries with large lists (>10,000 items)
    if(list.getItemCount() > 10000) {
      stats.largeLists.add(list.getServerRelativeUrl() + "," + list.getItemCount());
    }

    // A null HasUniqueRoleAssignments counts as false.
    boolean hasUniqueRoleAssignments = Boolean.TRUE.equals(list.getHasUniqueRoleAssignments());

    // resolve role assignments; when children are not fetched, also record changes in role inheritance
    if(listToFetch.fetchAcls) {

      if(hasUniqueRoleAssignments) {
        // The role-assignment endpoint is the site's absolute URL, made from the site collection's
        // web application URL plus the site's server-relative path.
        List<SharepointRoleAssignment> roleAssignments = sharepointClient.getListRoleAssignments(SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + siteServerRelativeUrl, list.getObjectIdentity());
        exporter.saveRoleAssignments(list.getSiteCollectionObjectIdentity(), list.getGuid(), roleAssignments, SharepointObjectType.LIST, list.getDefaultViewUrl());
        // A list with unique assignments inherits roles from itself.
        list.setInheritsRolesFrom(Optional.of(list.getGuid()));
      } else{
        list.setInheritsRolesFrom(listToFetch.inheritsRolesFrom);
      }

      if(!listToFetch.fetchChildren) {
        // Compares against the stored flag before the map is updated further down; an absent entry
        // means false, because only true is ever stored.
        boolean previouslyHadUniqueRoleAssignments = Boolean.TRUE.equals(sharepointMapdb.uniqueRoleAssignments.treeMap.get(list.getGuid()));
        if (previouslyHadUniqueRoleAssignments != hasUniqueRoleAssignments) {

          Optional<String> previouslyInheritedRolesFrom = Optional.ofNullable(sharepointMapdb.inheritsRolesFrom.treeMap.get(list.getGuid()));
          // The change is keyed by list GUID, so a second change for the same list replaces the
          // first. It records the new flag, the previous inheritance source and the change time.
          sharepointMapdb.roleInheritanceChanges.treeMap.put(list.getGuid(), new RoleInheritanceChange(list.getGuid(), hasUniqueRoleAssignments, previouslyInheritedRolesFrom, listToFetch.whenChanged, SharepointObjectType.LIST, list.getSiteCollectionObjectIdentity()));
        }
      }
    }

    // Uses the value already set on the list, and otherwise the one carried by the request.
    exporter.saveInheritsRolesFrom(list.getGuid(), list.getInheritsRolesFrom().orElseGet(() -> listToFetch.inheritsRolesFrom.get()));

    // save this list to a unique roles map
    if(hasUniqueRoleAssignments){
      // Only true is written. A list that lost its unique assignments loses its entry.
      sharepointMapdb.uniqueRoleAssignments.treeMap.put(list.getGuid(), true);
    } else {
      sharepointMapdb.uniqueRoleAssignments.treeMap.remove(list.getGuid());
    }

    // The sequence number from the sink is also the last column of the CSV row.
    long listIndex = this.addListToSink(list);

    try {
      // Writes a tab-separated row of list id, ADD, object type name and sink index.
      exporter.writeToCsv(String.format("%s\t%s\t%s\t%d\n", list.getId(), "ADD", SharepointObjectType.LIST.getName(), listIndex));
    } catch (IOException e) {
      logger.error("Couldn't write the list item to csv", e);
    }

    // Sets logging context keys so later log lines on this thread are tagged with the list being
    // processed.
    MDC.put("process", "lists");
    MDC.put("siteCollectionUrl", siteCollectionUrl);
    MDC.put("siteUrl", siteUrl);
    MDC.put("listObjectIdentity", listWithoutMetadata.getObjectIdentity());

    // Item paging uses the last item id and applies to every list that passed the filters above.
    Optional<String> lastIdOptional = sharepointClient.getLastListItemIdInList(siteCollectionUrl, siteUrl, list.getObjectIdentity());

    if (lastIdOptional.isPresent() && listToFetch.fetchChildren && (this.includedObjectTypes.isEmpty() || this.includedObjectTypes.contains(SharepointObjectType.LIST_ITEM))) {
      long lastId = Long.parseLong(lastIdOptional.get());
      long listItemCtr = lastId;
      int page = 0;
      // Pages are counted from the highest item id, not the item count. For example, lastId 12000
      // with a limit of 5000 goes 12000, 7000, 2000, -3000 and queues pages 0, 1 and 2. Every page
      // job gets the same lastId.
      while (listItemCtr > 0) {
        listItemCtr -= apiQueryRowLimit;
        logger.info("Adding list {} items page [{} of {}]", list.getTitle(), page * apiQueryRowLimit, lastIdOptional.get());
        exporter.fetchQueue.add(new ToFetchListPage(listToFetch, list, page, lastId));
        page++;
      }
    }

    if(listToFetch.fetchChildren && (this.includedObjectTypes.isEmpty() || this.includedObjectTypes.contains(SharepointObjectType.ATTACHMENT))) {
      if (sharepointClient.hasListItemsAttachments(siteCollectionUrl, siteUrl, list.getObjectIdentity())) {
        stats.inc("numListsWithAttachments");
        // Attachment pages are counted from the list's item count. For example, 7500 items with a
        // limit of 5000 queue pages 0 and 1.
        long itemCount = list.getItemCount();
        long numberOfListItems = itemCount;
        int page = 0;
        while (numberOfListItems > 0) {
          numberOfListItems -= apiQueryRowLimit;
          logger.info("Adding list {} items page [{} of {}]", list.getTitle(), page * apiQueryRowLimit, itemCount);
          exporter.fetchQueue.add(new ToFetchListAttachmentPage(listToFetch, list, page));
          page++;
        }
      }
    }
  }


  /**
   * Synchronized so that threads sharing this exporter each get a distinct index, and the sink
   * write matches the index it returns.
   */
  public synchronized long addListToSink(SharepointList list)  {
    this.listIndex += 1;

    sharepointMapdb.addListToSink(this.listIndex, SharepointExporter.GSON.toJson(list));

    return this.listIndex;
  }

  private void deleteList(SharepointChangeListEvent c) {
    // The list GUID is escaped for Solr so that any special characters are matched literally in
    // the _lw_list_guid_s query.
    exporter.emitIdsFromQueryToBeDeleted(String.format("_lw_list_guid_s:%s", ClientUtils.escapeQueryChars(c.getListId())), SharepointObjectType.LIST.getName());
  }
}
