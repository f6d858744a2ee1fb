/*
 * Turns SharePoint list change events and list fetch requests into sink records, CSV lines, ACL
 * updates and paged fetch jobs. Add and update events are first resolved to site and list metadata
 * and filtered by the web application's regex checker and the hidden/catalog flags. They are then
 * passed to export(ToFetchList), which re-reads the list, applies the regex and NoCrawl filters,
 * updates the shared stats, optionally saves role assignments, and stores the list under a
 * synchronized counter. It then splits item and attachment fetching into pages placed on the
 * exporter's fetch queue. Delete events only write a CSV line. The stats, map store, client, regex
 * map and queue all come from the owning SharepointExporter.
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
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class ListExporter {
    private static final Logger logger = LoggerFactory.getLogger(ListExporter.class);
    private final SharepointExporter exporter;

    private final SharepointMapdb sharepointMapdb;
    private final ExportStats stats;
    private final SharepointClient sharepointClient;
    private final Set<SharepointObjectType> includedObjectTypes;
    private final Integer maxItems;

    /**
     * The counter is shared by every addListToSink call and changed only inside that synchronized
     * method, so the first stored list gets index 1.
     */
    private long listIndex = 0;

    /**
     * This is the page size for both item and attachment paging; the config value is truncated to
     * int and then widened to long.
     */
    private long apiQueryRowLimit;

    public ListExporter(SharepointExporter exporter){
        this.exporter = exporter;
        this.sharepointMapdb = exporter.sharepointMapdb;
        this.stats = exporter.stats;
        this.sharepointClient = exporter.sharepointClient;
        this.includedObjectTypes = exporter.includedObjectTypes;
        this.maxItems = exporter.config.properties().maximumItemLimitConfig().maxItems();
        this.apiQueryRowLimit = exporter.config.properties().apiQueryRowLimit().intValue();
    }

    /**
     * Dispatches on the change type. ADD builds a new fetch request, the seven listed update-like
     * types build a fetch request with explicit flags and the change time, DELETED_OBJECT writes a
     * delete line, and any other type is ignored.
     */
    public void export(ToFetchListChange listChangeToFetch) {

        SharepointExporterChangeToken sharepointExporterChangeToken = listChangeToFetch.changeToken;
        SharepointChangeListEvent c = listChangeToFetch.change;

        String siteCollectionUrl = sharepointExporterChangeToken.getSiteCollectionUrl();

        // Get site metadata
        Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getWebId());

        // If no web in the site collection matches the event's web id, the event is dropped after
        // logging.
        if (!site.isPresent()) {
            logger.error("Got an incremental list change {} but cannot find web with matching guid.", c);
            return;
        }
        // The full site URL is the web application URL followed by the server-relative path; for
        // example "W" and "/sites/a/sub" give "W/sites/a/sub".
        String siteUrl = sharepointExporterChangeToken.getWebApplicationUrl() + site.get().getServerRelativeUrl();

        if (c.getChangeType().equals(SharepointChangeType.ADD)) { //create new list in sink

            Optional<SharepointList> list = sharepointClient.getListMetadataForGuid(siteCollectionUrl, siteUrl, c.getListId());

            if (!(list.isPresent())) {
                logger.error("Got an incremental list change {} but cannot find list with matching guid.", c);
                return;
            }
            // The checker is looked up by web application URL. Excluded lists are counted in
            // numExcludedLists, which does not happen for hidden or catalog lists.
            RegexChecker regexChecker = exporter.regexCheckerMap.get(sharepointExporterChangeToken.getWebApplicationUrl());
            if(regexChecker.apply(()->list.get().getId()).failed()){
                stats.numExcludedLists.incrementAndGet();
                logger.info("List {} is outside of regex filter. Skipping.", list.get().getId());
                return;
            }
            //Skip hidden and catalog
            if (list.get().getHidden() || list.get().getCatalog())
                return;

            List<String> parentSiteObjectIdentities = Lists.newArrayList();
            // Parent identities are gathered only for a subsite, meaning its URL differs from the
            // collection URL ignoring case. getTopParentSites fills the passed list, and then the
            // site's own identity is appended.
            if (!siteCollectionUrl.equalsIgnoreCase(siteUrl)) {
                sharepointClient.getTopParentSites(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl, site.get().getServerRelativeUrl(), parentSiteObjectIdentities);
                parentSiteObjectIdentities.add(site.get().getObjectIdentity());
            }

            // Converting to a HashSet drops duplicate identities and their order. This path uses
            // the shorter constructor, so the change time is not passed on.
            this.export(new ToFetchList(
                    sharepointExporterChangeToken.getWebApplicationUrl(),
                    siteCollectionUrl,
                    sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
                    Sets.newHashSet(parentSiteObjectIdentities),
                    site.get().getId(),
                    site.get().getObjectIdentity(),
                    site.get().getServerRelativeUrl(),
                    getInheritedRolesForIncremental(site, list),
                    list.get()));

        } else if (c.getChangeType().equals(SharepointChangeType.ASSIGNMENT_DELETE)
                || c.getChangeType().equals(SharepointChangeType.ASSIGNMENT_ADD)
                || c.getChangeType().equals(SharepointChangeType.RESTORE)
                || c.getChangeType().equals(SharepointChangeType.UPDATE)
                || c.getChangeType().equals(SharepointChangeType.MOVE_AWAY)
                || c.getChangeType().equals(SharepointChangeType.MOVE_INTO)
                || c.getChangeType().equals(SharepointChangeType.RENAME)) { //update content of list item

            Optional<SharepointList> list = sharepointClient.getListMetadataForGuid(siteCollectionUrl, siteUrl, c.getListId());

            if (!(list.isPresent())) {
                logger.error("Got an incremental list item change {} but cannot find list with matching guid.", c);
                return;
            }
            RegexChecker regexChecker = exporter.regexCheckerMap.get(sharepointExporterChangeToken.getWebApplicationUrl());
            if(regexChecker.apply(()->list.get().getId()).failed()){
                stats.numExcludedLists.incrementAndGet();
                logger.info("List {} is outside of regex filter. Skipping.", list.get().getId());
                return;
            }
            //Skip hidden and catalog
            if (list.get().getHidden() || list.get().getCatalog())
                return;

            // As in the add path, only a subsite gets parent identities: those gathered by
            // getTopParentSites, then the site's own identity.
            List<String> parentGuid = Lists.newArrayList();
            if (!siteCollectionUrl.equalsIgnoreCase(siteUrl)) {
                sharepointClient.getTopParentSites(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl, site.get().getServerRelativeUrl(), parentGuid);
                parentGuid.add(site.get().getObjectIdentity());
            }
            // Unlike the add path, this passes false, true and the change's whenChanged explicitly
            // into the fetch request.
            this.export(new ToFetchList(sharepointExporterChangeToken.getWebApplicationUrl(),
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
                    listChangeToFetch.whenChanged));

        } else if (c.getChangeType().equals(SharepointChangeType.DELETED_OBJECT)) {
            // A deleted list only produces a CSV DELETE line; nothing is removed from the sink
            // here.
            deleteList(c);
        }
    }

    /**
     * Picks the role-inheritance source in order of precedence: the exporter's current record for
     * the list id, then its record for the site id, and then the site's own inheritsRolesFrom
     * metadata. The result is empty when none of these has a value.
     */
    private Optional<String> getInheritedRolesForIncremental(Optional<SharepointSite> site, Optional<SharepointList> list) {
        Optional<String> inheritsRolesFrom = Optional.empty();
        Optional<String> irs = exporter.getCurrentInheritsRoleFrom(list.get().getId());
        if (irs.isPresent()) {
            inheritsRolesFrom = irs;
        } else {
            irs = exporter.getCurrentInheritsRoleFrom(site.get().getId());
            if (irs.isPresent()) {
                inheritsRolesFrom = irs;
            } else {
                if(site.isPresent()){
                    irs = site.get().getInheritsRolesFrom();
                    if(irs.isPresent()){
                        inheritsRolesFrom = irs;
                    }
                }
            }
        }
        return inheritsRolesFrom;
    }

    public void export(ToFetchList listToFetch) {
        // A null or negative maxItems means no limit. Once the count reaches maxItems, no more
        // lists are exported.
        if(maxItems!=null && maxItems>-1 && stats.numListItems.get()>=maxItems){
            logger.info("Reach max items of {}. Killing thread.", maxItems);
            return;
        }
        String webApplicationUrl = listToFetch.webApplicationUrl;
        String siteCollectionUrl = listToFetch.siteCollectionUrl;
        String siteCollectionObjectIdentity = listToFetch.siteCollectionObjectIdentity;
        String siteUrl = listToFetch.siteUrl;
        String siteServerRelativeUrl = listToFetch.siteServerRelativeUrl;
        SharepointList listWithoutMetadata = listToFetch.listWithoutMetadata;
        // The list is re-read by object identity to get full metadata; an empty result makes get()
        // throw.
        SharepointList list = sharepointClient.getListMetadataForObjectIdentity(siteCollectionUrl, siteUrl, listWithoutMetadata.getObjectIdentity()).get();

        /* Add additional information to the list */
        list.setSiteCollectionObjectIdentity(siteCollectionObjectIdentity);

        RegexChecker regexChecker = exporter.regexCheckerMap.get(webApplicationUrl);
        // The regex filter runs again here on the freshly read list, so requests queued by any
        // path are filtered.
        if(regexChecker.apply(()->list.getId()).failed()){
            stats.numExcludedLists.incrementAndGet();
            logger.info("List {} is outside of regex filter. Skipping.", list.getId());
            return;
        }
        // A null NoCrawl value is treated as crawlable.
        if(list.getNoCrawl()!=null && list.getNoCrawl()){
            logger.info("List {} has NoCrawl=True therefore this list will not be exported.", list.getServerRelativeUrl());
            stats.numNoIndexLists.incrementAndGet();
            return;
        }

        logger.info("Processing list url={}, title={}, itemCount={}.", list.getServerRelativeUrl(), list.getTitle(), list.getItemCount());

        //add parent site object identity
        list.setParentSiteObjectIdentities(Lists.newArrayList(listToFetch.parentSiteObjectIdentities));
        // The item count is summed for every list that passes the filters, before any ACL or sink
        // work.
        stats.sumOfListItemSize.addAndGet(list.getItemCount());


        // Lists with more than 10000 items are recorded as "url,count", for example
        // "/sites/a/Lists/X,12000".
        if(list.getItemCount()>10000l) {
            stats.largeLists.add(list.getServerRelativeUrl()+","+list.getItemCount());
        }
        if (listToFetch.fetchAcls) {
            // A list with unique roles has its assignments saved and is marked as inheriting from
            // its own guid. Any other list takes the inheritance source carried in the request.
            if (list.getHasUniqueRoleAssignments()) {
                List<SharepointRoleAssignment> roleAssignments = sharepointClient.getListRoleAssignments(SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + siteServerRelativeUrl, list.getObjectIdentity());
                exporter.saveRoleAssignments(list.getSiteCollectionObjectIdentity(), list.getGuid(), roleAssignments);
                list.setInheritsRolesFrom(Optional.of(list.getGuid()));
            } else {
                list.setInheritsRolesFrom(listToFetch.inheritsRolesFrom);
            }
            // When children are not fetched, the ACL update for the list is created here
            if (!(listToFetch.fetchChildren)) {
                logger.info("Creating an acl update for list guid={}, url={}, hasUniqueRoles={}, inheritsRolesFrom={}", list.getGuid(), list.getId(), list.getHasUniqueRoleAssignments(), list.getInheritsRolesFrom());
                sharepointMapdb.aclUpdates.put(list.getGuid(), new RolesUpdate(list.getGuid(), list.getHasUniqueRoleAssignments(), Optional.empty(), listToFetch.inheritsRolesFrom, listToFetch.whenChanged, SharepointObjectType.LIST));
            }
        }

        // The index comes from the synchronized counter. The CSV line holds four tab-separated
        // fields: list id, ADD, the type name and that index.
        long listIndex = addListToSink(list);
        try {
            exporter.writeToCsv(String.format("%s\t%s\t%s\t%d\n", list.getId(), "ADD", SharepointObjectType.LIST.getName(), listIndex));
        } catch (IOException e) {
            // A CSV failure is only logged; the list stays in the sink and paging still proceeds.
            logger.error("Couldn't write the list item to csv",e);
        }

        // These MDC keys tag later log lines on this thread and are not removed in this method.
        MDC.put("process", "lists");
        MDC.put("siteCollectionUrl", siteCollectionUrl);
        MDC.put("siteUrl", siteUrl);
        MDC.put("listObjectIdentity", listWithoutMetadata.getObjectIdentity());

        // The last item id, not the item count, bounds the number of item pages.
        Optional<String> lastId = sharepointClient.getLastListItemIdInList(siteCollectionUrl, siteUrl, list.getObjectIdentity(), list.getDefaultDisplayFormUrl());

        // Add to the fetch queue to retrieve children list items
        if (lastId.isPresent() && listToFetch.fetchChildren) {

            // An empty includedObjectTypes set means every type is included.
            if(includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.LIST_ITEM)) {
                // The page count is the ceiling of lastId divided by the page size. For example,
                // lastId 2500 with a limit of 1000 steps 2500→1500→500→-500 and queues pages 0, 1
                // and 2; a lastId of 0 or less queues none.
                long listItemCtr = Long.parseLong(lastId.get());
                int page = 0;
                while (listItemCtr > 0) {
                    listItemCtr -= apiQueryRowLimit;
                    logger.info("Adding list {} items page [{} of {}]", list.getTitle(), (page * apiQueryRowLimit), lastId.get());
                    exporter.fetchQueue.add(new ToFetchListPage(listToFetch, list, page));
                    page++;
                }
            }
        }

        if(listToFetch.fetchChildren && (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.ATTACHMENT)))
        {
            // Attachment pages are queued only when the client reports that some item has
            // attachments, and each such list is counted once.
            if(sharepointClient.hasListItemsAttachments(siteCollectionUrl, siteUrl, list.getObjectIdentity())) {
                stats.numListsWithAttachments.incrementAndGet();
                // Here the page count is derived from the list's item count; for example, 1000
                // items with a limit of 1000 give the single page 0.
                long itemCount = list.getItemCount();
                long numberOfListItems = itemCount;

                int page = 0;
                while (numberOfListItems > 0) {
                    numberOfListItems -= apiQueryRowLimit;

                    logger.info("Adding list {} items page [{} of {}]", list.getTitle(), (page * apiQueryRowLimit), itemCount);

                    exporter.fetchQueue.add(new ToFetchListAttachmentPage(listToFetch,list,page));
                    page++;
                }
            }
        }
    }

    /**
     * Synchronized so that the increment, the store and the returned value stay consistent across
     * threads sharing this exporter. Pre-increment makes the indexes 1, 2, 3 and so on, with no
     * gaps or duplicates within one instance.
     */
    public synchronized long addListToSink(SharepointList list) {
        sharepointMapdb.addListToSink(++listIndex, exporter.GSON.toJson(list));
        return listIndex;
    }

    /**
     * Writes a three-field tab-separated line: list id, DELETE, and the enum formatted through %s
     * rather than getName().
     */
    private void deleteList(SharepointChangeListEvent c){
        String delKey = c.getListId();
        try {
            exporter.writeToCsv(String.format("%s\t%s\t%s\n", delKey, "DELETE", SharepointObjectType.LIST));
        } catch (IOException e) {
            logger.error("Could not write incremental delete to csv", e);
        }
    }
}
