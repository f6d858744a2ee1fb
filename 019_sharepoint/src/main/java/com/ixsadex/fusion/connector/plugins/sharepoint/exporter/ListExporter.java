/*
 * Turns SharePoint lists into export work. Incremental list change events are resolved to site and
 * list metadata, filtered, and converted into ToFetchList requests. Each ToFetchList request
 * re-fetches full list metadata, applies the regex, NoCrawl and base-type filters, and records
 * role-inheritance state in the shared mapdb store. It then writes the list to the sink and queues
 * ToFetchListPage work for the list's items. The store, stats, client and filters all come from
 * the SharepointExporter passed to the constructor. Delete changes become a delete-by-query on the
 * list GUID field.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import static com.ixsadex.fusion.connector.plugins.sharepoint.constants.SharepointConstants.LW_LIST_GUID_S;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchList;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchListChange;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchListPage;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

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
  private final Integer maxItems;
  /**
   * Sequence number for lists written to the sink; it is changed only inside synchronized
   * addListToSink, so the first list gets 1.
   */
  private long listIndex = 0;
  private final long apiQueryRowLimit;
  private final AtomicLong countOfList = new AtomicLong(0);

  public ListExporter(SharepointExporter exporter) {
    this.exporter = exporter;
    this.sharepointMapdb = exporter.sharepointMapdb;
    this.stats = exporter.stats;
    this.sharepointClient = exporter.sharepointClient;
    this.includedObjectTypes = exporter.includedObjectTypes;
    // A null or negative value turns off the item cap checked at the start of export(ToFetchList).
    this.maxItems = exporter.config.properties().maximumItemLimitConfig().maxItems();
    // Page size used to split a list's item IDs into pages; the configured number is narrowed to
    // int, then widened to long.
    this.apiQueryRowLimit = exporter.config.properties().apiQueryRowLimit().intValue();
  }

  /**
   * Dispatches on the change type: ADD and the update-like types build a ToFetchList and pass it
   * to export(ToFetchList), DELETED_OBJECT deletes the list's documents, and any other type is
   * ignored.
   */
  public void export(ToFetchListChange listChangeToFetch) {
    SharepointExporterChangeToken sharepointExporterChangeToken = listChangeToFetch.changeToken;
    SharepointChangeListEvent c = listChangeToFetch.change;
    String siteCollectionUrl = sharepointExporterChangeToken.getSiteCollectionUrl();

    // The site is looked up by the change's web GUID; if it cannot be found, the change is logged
    // and dropped.
    Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getWebId());
    if (!site.isPresent()) {
      logger.error("Got an incremental list change {} but cannot find web with matching guid.", c);
      return;
    }
    // Build the complete site URL from the web application URL and the site's server-relative URL.
    String siteUrl = sharepointExporterChangeToken.getWebApplicationUrl() + site.get().getServerRelativeUrl();
    if (c.getChangeType().equals(SharepointChangeType.ADD)) {
      Optional<SharepointList> list = sharepointClient.getListMetadataForGuid(siteCollectionUrl, siteUrl, c.getListId());
      if (!list.isPresent()) {
        logger.error("Got an incremental list change {} but cannot find list with matching guid.", c);
        return;
      }
      // The regex filter is chosen per web application URL and tested against the list ID.
      RegexChecker regexChecker =  exporter.regexCheckerMap.get(sharepointExporterChangeToken.getWebApplicationUrl());
      if (regexChecker.apply(() -> list.get().getId()).failed()) {
        stats.inc("numExcludedLists");
        logger.info("List {} is outside of regex filter. Skipping.", list.get().getId());
        return;
      }
      // Hidden and catalog lists are skipped without counting them in stats.
      if (list.get().getHidden() || list.get().getCatalog()) {
        return;
      }
      if (!exporter.isIncludedListBaseType(list.get())) {
        stats.inc("numExcludedLists");
        logger.info("List {} has base type {} outside of included list base types {}. Skipping.",
            list.get().getId(), list.get().getSharepointListBaseType(),
            exporter.exporterMain.getIncludedListBaseTypes());
        return;
      }
      List<String> parentSiteObjectIdentities = Lists.newArrayList();
      // If the web is not a site collection, then it has a parent. Get the parent(s) and
      // record the associated site object identities, including the site itself.
      if (!siteCollectionUrl.equalsIgnoreCase(siteUrl)) {
        // Fills parentSiteObjectIdentities in place; for a site collection root the set stays
        // empty.
        sharepointClient.getTopParentSites(sharepointExporterChangeToken.getWebApplicationUrl(),
            siteCollectionUrl, site.get().getServerRelativeUrl(), parentSiteObjectIdentities);
        parentSiteObjectIdentities.add(site.get().getObjectIdentity());
      }
      // The HashSet drops duplicate identities before they reach the request.
      export(new ToFetchList(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl,
          sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
          new HashSet(parentSiteObjectIdentities),
          site.get().getId(), site.get().getObjectIdentity(), site.get().getServerRelativeUrl(),
          getInheritedRolesForIncremental(site, list), list.get()));
    } else if (c.getChangeType().equals(SharepointChangeType.ASSIGNMENT_DELETE)
        || c.getChangeType().equals(SharepointChangeType.ASSIGNMENT_ADD)
        || c.getChangeType().equals(SharepointChangeType.RESTORE)
        || c.getChangeType().equals(SharepointChangeType.UPDATE)
        || c.getChangeType().equals(SharepointChangeType.MOVE_AWAY)
        || c.getChangeType().equals(SharepointChangeType.MOVE_INTO)
        || c.getChangeType().equals(SharepointChangeType.RENAME)) {
      // The update-like branch repeats the lookup, regex and hidden/catalog checks, but leaves the
      // base-type check to export(ToFetchList). It passes two extra flags and the change time,
      // which the role-inheritance check there records.
      Optional<SharepointList> list = sharepointClient.getListMetadataForGuid(siteCollectionUrl, siteUrl, c.getListId());
      if (!list.isPresent()) {
        logger.error("Got an incremental list item change {} but cannot find list with matching guid.", c);
        return;
      }
      RegexChecker regexChecker = exporter.regexCheckerMap.get(sharepointExporterChangeToken.getWebApplicationUrl());
      if (regexChecker.apply(() -> list.get().getId()).failed()) {
        stats.inc("numExcludedLists");
        logger.info("List {} is outside of regex filter. Skipping.", list.get().getId());
        return;
      }
      if (list.get().getHidden() || list.get().getCatalog()) {
        return;
      }
      List<String> parentGuid = Lists.newArrayList();
      // Fills parentGuid in place with the parent site identities.
      sharepointClient.getTopParentSites(sharepointExporterChangeToken.getWebApplicationUrl(),
          siteCollectionUrl, site.get().getServerRelativeUrl(), parentGuid);
      export(new ToFetchList(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl,
          sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
          new HashSet(parentGuid),
          site.get().getId(), site.get().getObjectIdentity(), site.get().getServerRelativeUrl(),
          getInheritedRolesForIncremental(site, list), list.get(), false, true, listChangeToFetch.whenChanged));
    } else if (c.getChangeType().equals(SharepointChangeType.DELETED_OBJECT)) {
      // A deleted list is removed from the index by its list GUID rather than refetched.
      deleteList(c);
    }
  }

  /**
   * Precedence: the current inherits-from value stored for the list GUID, then the one stored for
   * the site's object identity, then the site's own inheritsRolesFrom, else empty. Both Optionals
   * are dereferenced, so callers must pass present values, as export does after its checks.
   */
  private Optional<String> getInheritedRolesForIncremental(Optional<SharepointSite> site, Optional<SharepointList> list) {
    Optional<String> inheritsRolesFrom = Optional.empty();
    Optional<String> irs = exporter.getCurrentInheritsRoleFrom(list.get().getGuid());
    if (irs.isPresent()) {
      inheritsRolesFrom = irs;
    } else {
      irs = exporter.getCurrentInheritsRoleFrom(site.get().getObjectIdentity());
      if (irs.isPresent()) {
        inheritsRolesFrom = irs;
      } else if (site.isPresent()) {
        irs = site.get().getInheritsRolesFrom();
        if (irs.isPresent()) {
          inheritsRolesFrom = irs;
        }
      }
    }
    return inheritsRolesFrom;
  }

  /**
   * Full processing of one list. With maxItems 100, numListItems 101 stops here, while 100
   * continues.
   */
  public void export(ToFetchList listToFetch) {
    if (maxItems != null && maxItems > -1) {
      if (stats.get("numListItems") > maxItems) {
        logger.info("Reach max items of {}. Killing thread.", maxItems);
        return;
      }
    }
    String webApplicationUrl = listToFetch.webApplicationUrl;
    String siteCollectionUrl = listToFetch.siteCollectionUrl;
    String siteCollectionObjectIdentity = listToFetch.siteCollectionObjectIdentity;
    String siteUrl = listToFetch.siteUrl;
    String siteServerRelativeUrl = listToFetch.siteServerRelativeUrl;
    SharepointList listWithoutMetadata = listToFetch.listWithoutMetadata;

    // Re-fetch the list with its full metadata.
    Optional<SharepointList> fetchedList = sharepointClient.getListMetadataForObjectIdentity(siteCollectionUrl, siteUrl,
        listWithoutMetadata.getObjectIdentity());
    if (!fetchedList.isPresent()) {
      logger.error("Cannot find list {} when re-fetching its metadata. Skipping.",
          listWithoutMetadata.getObjectIdentity());
      return;
    }
    SharepointList list = fetchedList.get();
    // Set before saveRoleAssignments and the role-inheritance record below, both of which read it.
    list.setSiteCollectionObjectIdentity(siteCollectionObjectIdentity);

    RegexChecker regexChecker = exporter.regexCheckerMap.get(webApplicationUrl);
    if (regexChecker.apply(list::getId).failed()) {
      stats.inc("numExcludedLists");
      logger.info("List {} is outside of regex filter. Skipping.", list.getId());
      return;
    }

    // A null NoCrawl value is treated as crawlable.
    if (list.getNoCrawl() != null && list.getNoCrawl()) {
      logger.info("List {} has NoCrawl=True therefore this list will not be exported.", list.getServerRelativeUrl());
      stats.inc("numNoIndexLists");
      return;
    }

    if (!exporter.isIncludedListBaseType(list)) {
      stats.inc("numExcludedLists");
      logger.info("List {} has base type {} outside of included list base types {}. Skipping.",
          list.getId(), list.getSharepointListBaseType(),
          exporter.exporterMain.getIncludedListBaseTypes());
      return;
    }

    logger.info("Processing list url={}, title={}, itemCount={}.", list.getServerRelativeUrl(),
        list.getTitle(), list.getItemCount());

    list.setParentSiteObjectIdentities(Lists.newArrayList(listToFetch.parentSiteObjectIdentities));
    stats.inc("sumOfListItemSize", list.getItemCount());
    // Lists with more than 10000 items are recorded in stats.largeLists as "url,count".
    if (list.getItemCount() > 10000) {
      stats.largeLists.add(list.getServerRelativeUrl() + "," + list.getItemCount());
    }
    // A null flag counts as false.
    boolean hasUniqueRoleAssignments = Boolean.TRUE.equals(list.getHasUniqueRoleAssignments());
    if (listToFetch.fetchAcls) {
      if (Boolean.TRUE.equals(list.getHasUniqueRoleAssignments())) {
        // The role-assignment URL is the web application URL of the site collection plus the
        // site's server-relative path. The list then inherits from its own GUID.
        List<SharepointRoleAssignment> roleAssignments = sharepointClient.getListRoleAssignments(
            SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + siteServerRelativeUrl, list.getObjectIdentity());
        exporter.saveRoleAssignments(list.getSiteCollectionObjectIdentity(), list.getGuid(), roleAssignments,
            SharepointObjectType.LIST, list.getDefaultViewUrl(), list.getServerRelativeUrl());
        list.setInheritsRolesFrom(Optional.of(list.getGuid()));
      } else {
        // Without unique assignments, the list takes the request's inheritance source, which may
        // be empty.
        list.setInheritsRolesFrom(Optional.ofNullable(listToFetch.inheritsRolesFrom));
      }

      // If this was a change to fetch, we need to determine if the role assignment inherit
      // status changed. If so, we need to mark this in the roleInheritanceChanges treemap so that
      // documents can be updated.
      if (!listToFetch.fetchChildren) {
        // An absent entry reads as false. This read must come before the put/remove on
        // uniqueRoleAssignments at the end of this block, which overwrites it. When the flag
        // flips, the previous inherits-from value is recorded with the change time.
        boolean previouslyHadUniqueRoleAssignments
            = Boolean.TRUE.equals(sharepointMapdb.uniqueRoleAssignments.treeMap.get(list.getGuid()));
        if (previouslyHadUniqueRoleAssignments != hasUniqueRoleAssignments) {
          Optional<String> previouslyInheritedRolesFrom = Optional.ofNullable(
              sharepointMapdb.inheritsRolesFrom.treeMap.get(list.getGuid()));
          sharepointMapdb.roleInheritanceChanges.treeMap.put(list.getGuid(), new RoleInheritanceChange(list.getGuid(),
              hasUniqueRoleAssignments, previouslyInheritedRolesFrom, listToFetch.whenChanged,
              SharepointObjectType.LIST, list.getSiteCollectionObjectIdentity()));
        }
      }
    }
    // When ACLs were not fetched, the request's value is the fallback.
    exporter.saveInheritsRolesFrom(list.getGuid(), list.getInheritsRolesFrom().orElse(listToFetch.inheritsRolesFrom));
    if (hasUniqueRoleAssignments) {
      // Only true is written here; a list without unique assignments is removed from the store.
      sharepointMapdb.uniqueRoleAssignments.treeMap.put(list.getGuid(), true);
    } else {
      sharepointMapdb.uniqueRoleAssignments.treeMap.remove(list.getGuid());
    }
    // The list is written to the sink, then round-tripped through Gson into a Map for fetchList.
    addListToSink(list);
    String listJson = SharepointExporter.GSON.toJson(list);
    exporter.fetchList(list.getId(), SharepointExporter.GSON.fromJson(listJson, Map.class));
    // Logging context for the item fetches that follow; these MDC entries are not cleared in this
    // method.
    MDC.put("process", "lists");
    MDC.put("siteCollectionUrl", siteCollectionUrl);
    MDC.put("siteUrl", siteUrl);
    MDC.put("listObjectIdentity", listWithoutMetadata.getObjectIdentity());

    // The last item ID is requested up to twice; if both calls come back empty, no item pages are
    // queued.
    Optional<String> lastIdOptional = sharepointClient.getLastListItemIdInList(
        siteCollectionUrl, siteUrl, list.getObjectIdentity());
    if (!lastIdOptional.isPresent()) {
      lastIdOptional = sharepointClient.getLastListItemIdInList(siteCollectionUrl, siteUrl, list.getObjectIdentity());
    }

    // Attachments are fetched only for child fetches whose type filter allows them (an empty set
    // allows all types). The hasListItemsAttachments call is short-circuited otherwise.
    boolean fetchAttachments = listToFetch.fetchChildren
        && (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.ATTACHMENT))
        && sharepointClient.hasListItemsAttachments(siteCollectionUrl, siteUrl, list.getObjectIdentity());

    if (lastIdOptional.isPresent() && listToFetch.fetchChildren
        && (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.LIST_ITEM))) {

      // Queues ceil(lastId / apiQueryRowLimit) pages numbered from 0. For example, lastId 12000
      // with limit 5000 counts down to 7000, 2000 and -3000, giving pages 0, 1 and 2. A lastId of
      // 0 queues nothing.
      long lastId = Long.parseLong(lastIdOptional.get());
      long listItemCtr = lastId;
      int page = 0;
      while (listItemCtr > 0) {
        listItemCtr -= apiQueryRowLimit;
        logger.info("Adding list {} items page [{} of {}]",
            list.getTitle(),
            page * apiQueryRowLimit,
            lastIdOptional.get());
        exporter.addToListItemQueue(new ToFetchListPage(listToFetch, list, page, lastId, fetchAttachments));
        page++;
      }
    }
  }

  /**
   * Synchronized so that the increment and the sink write stay paired per index; returns the index
   * used.
   */
  public synchronized long addListToSink(SharepointList list) {
    sharepointMapdb.addListToSink(++listIndex, SharepointExporter.GSON.toJson(list));
    return listIndex;
  }

  private void deleteList(SharepointChangeListEvent c) {
    // The list ID is escaped so characters such as hyphens are not read as query syntax.
    exporter.emitIdsFromQueryToBeDeleted(String.format("%s:%s", LW_LIST_GUID_S, ClientUtils.escapeQueryChars(c.getListId())),
        SharepointObjectType.LIST.getName());
  }

}
