/*
 * Turns SharePoint site-collection and web change events, and full site crawl requests, into
 * exported site records, role data and CSV rows. Each incremental handler looks up the site by
 * guid, and the web handlers also apply the regex filter. They then work out which object the site
 * takes its roles from and pass everything to export(ToFetchSite). That method refetches the
 * metadata, skips NoIndex and filtered sites, optionally saves role assignments and queues an ACL
 * update, stores the site as JSON, and queues its lists and sub sites on the shared fetch queue.
 * Delete events only write DELETE rows, and a site-collection delete also queues an access control
 * update.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeSiteEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeWebEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Holds no state of its own: every field points at an object owned by the SharepointExporter it
 * was built from, so stats, the map store and the queues are shared with the other exporters using
 * that parent.
 */
public class SiteExporter {
    private static final Logger logger = LoggerFactory.getLogger(SiteExporter.class);

    private final SharepointExporter exporter;
    private final SharepointMapdb sharepointMapdb;
    private final ExportStats stats;
    private final SharepointClient sharepointClient;
    private final Set<SharepointObjectType> includedObjectTypes;

    /**
     * Assigns references, not copies, so changes made here to stats, sharepointMapdb or the queues
     * are seen by the parent exporter.
     */
    public SiteExporter(SharepointExporter exporter) {
        this.exporter = exporter;
        this.sharepointMapdb = exporter.sharepointMapdb;
        this.stats = exporter.stats;
        this.sharepointClient = exporter.sharepointClient;
        this.includedObjectTypes = exporter.includedObjectTypes;
    }

    /**
     * Handles events on the site collection itself. UPDATE and the role or assignment types
     * re-export the collection's root site with opposite settings of the two boolean arguments to
     * ToFetchSite, DELETED_OBJECT removes the whole collection, and any other change type is
     * dropped without a log line. Unlike the web handler, no regex check happens here before
     * export(ToFetchSite).
     */
    public void export(ToFetchSiteChange siteChangeToFetch) {
        SharepointExporterChangeToken sharepointExporterChangeToken = siteChangeToFetch.changeToken;
        SharepointChangeSiteEvent c = siteChangeToFetch.change;
        String siteCollectionUrl = sharepointExporterChangeToken.getSiteCollectionUrl();
        if (c.getChangeType() == SharepointChangeType.UPDATE) {
            // A guid that no longer resolves to a site ends the event with only an error log, so
            // nothing is stored or deleted for it.
            Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getSiteId());
            if (!site.isPresent()) {
                logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
                return;
            }
            // May be empty. If the site does not end up with its own role assignments during
            // export, the empty value is carried through and export(ToFetchSite) throws when it
            // checks for an inherits-from value.
            Optional<String> currentInheritsRoleFrom = exporter.getCurrentInheritsRoleFrom(site.get().getId());
            export(new ToFetchSite(sharepointExporterChangeToken.getWebApplicationUrl(),
                    siteCollectionUrl,
                    sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
                    Collections.emptySet(),
                    site.get(),
                    currentInheritsRoleFrom,
                    true,
                    false,
                    siteChangeToFetch.whenChanged));
        } else if (c.getChangeType() == SharepointChangeType.DELETED_OBJECT) {
            // Only the collection's site id is used, so the delete covers every web in the
            // collection rather than one site.
            deleteSiteCollection(siteChangeToFetch.change.getSiteId());
        } else if (c.getChangeType() == SharepointChangeType.ASSIGNMENT_ADD
                || c.getChangeType() == SharepointChangeType.ASSIGNMENT_DELETE
                || c.getChangeType() == SharepointChangeType.ROLE_ADD
                || c.getChangeType() == SharepointChangeType.ROLE_UPDATE
                || c.getChangeType() == SharepointChangeType.ROLE_DELETE) {
            // Same lookup and failure handling as the UPDATE branch. Only the flag pair passed on
            // differs, so role changes and metadata changes take different paths in
            // export(ToFetchSite).
            Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getSiteId());
            if (!site.isPresent()) {
                logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
                return;
            }
            export(new ToFetchSite(sharepointExporterChangeToken.getWebApplicationUrl(),
                    siteCollectionUrl,
                    sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
                    Collections.emptySet(),
                    site.get(),
                    exporter.getCurrentInheritsRoleFrom(site.get().getId()),
                    false,
                    true,
                    siteChangeToFetch.whenChanged));
        }
    }

    /**
     * Handles events on a single web (sub site). Every branch except DELETED_OBJECT follows the
     * same steps: resolve the site by web id, apply the regex filter, collect its top parent
     * sites, choose an inherits-from value, then call export(ToFetchSite). Change types not listed
     * are ignored.
     */
    public void export(ToFetchWebChange webChangeToFetch) {
        SharepointExporterChangeToken sharepointExporterChangeToken = webChangeToFetch.changeToken;
        SharepointChangeWebEvent c = webChangeToFetch.change;
        String siteCollectionUrl = sharepointExporterChangeToken.getSiteCollectionUrl();
        if (c.getChangeType() == SharepointChangeType.ADD
                || c.getChangeType() == SharepointChangeType.RESTORE) {
            Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getWebId());
            if (!site.isPresent()) {
                logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
                return;
            }
            // Assumes a checker is registered for each web application URL. A missing entry makes
            // get return null and apply throw a NullPointerException. This filter tests the site
            // id, while export(ToFetchSite) tests the full site URL again, so a site must pass
            // both to be exported.
            RegexChecker regexChecker = exporter.regexCheckerMap.get(sharepointExporterChangeToken.getWebApplicationUrl());
            if (regexChecker.apply(() -> site.get().getId()).failed()) {
                stats.numExcludedSites.incrementAndGet();
                logger.info("Site {} is outside of regex filter. Skipping.", site);
                return;
            }
            List<String> subSites = Lists.newArrayList();
            // The list is handed to getTopParentSites and read back afterwards, so its contents
            // after the call decide both the parent set and the inherits-from choice below.
            sharepointClient.getTopParentSites(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl, site.get().getServerRelativeUrl(),
                    subSites);
            // New or restored webs take no stored value into account. They inherit from the first
            // parent found, or from the collection when there is none; for example parents
            // ["oiA","oiB"] give "oiA", and an empty list gives the collection's object identity.
            String inheritRolesFrom = site.get().getSiteCollectionObjectIdentity();
            if (!subSites.isEmpty())
                inheritRolesFrom = subSites.get(0);
            // Uses the shorter ToFetchSite constructor, so no flags or change time are passed from
            // the event.
            export(new ToFetchSite(sharepointExporterChangeToken.getWebApplicationUrl(),
                    siteCollectionUrl,
                    sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
                    Sets.newHashSet(subSites), site.get(), Optional.of(inheritRolesFrom)));
        } else if (c.getChangeType() == SharepointChangeType.UPDATE
                || c.getChangeType() == SharepointChangeType.RENAME
                || c.getChangeType() == SharepointChangeType.MOVE_AWAY
                || c.getChangeType() == SharepointChangeType.MOVE_INTO) {
            Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getWebId());
            if (!site.isPresent()) {
                logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
                return;
            }
            RegexChecker regexChecker = exporter.regexCheckerMap.get(sharepointExporterChangeToken.getWebApplicationUrl());
            if (regexChecker.apply(() -> site.get().getId()).failed()) {
                stats.numExcludedSites.incrementAndGet();
                logger.info("Site {} is outside of regex filter. Skipping.", site);
                return;
            }
            List<String> subSites = Lists.newArrayList();
            sharepointClient.getTopParentSites(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl, site.get().getServerRelativeUrl(),
                    subSites);
            // A value the exporter already holds wins. Only when none exists does it fall back to
            // the first top parent, or to the site collection when the site has no parents.
            Optional<String> currentInheritsRoleFrom = exporter.getCurrentInheritsRoleFrom(site.get().getId());
            if (!currentInheritsRoleFrom.isPresent()) {
                currentInheritsRoleFrom = Optional.of(site.get().getSiteCollectionObjectIdentity());
                if (!subSites.isEmpty()) {
                    logger.info("Sub site is not empty... so using {}", subSites.get(0));
                    currentInheritsRoleFrom = Optional.of(subSites.get(0));
                } else {
                    logger.info("Sub sites are empty... so using site collection oi={}", site.get().getSiteCollectionObjectIdentity());
                }
            }
            export(new ToFetchSite(sharepointExporterChangeToken.getWebApplicationUrl(),
                    siteCollectionUrl,
                    sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
                    Sets.newHashSet(subSites),
                    site.get(),
                    currentInheritsRoleFrom,
                    false,
                    false,
                    webChangeToFetch.whenChanged));
        } else if (c.getChangeType() == SharepointChangeType.ASSIGNMENT_ADD
                || c.getChangeType() == SharepointChangeType.ASSIGNMENT_DELETE
                || c.getChangeType() == SharepointChangeType.ROLE_ADD
                || c.getChangeType() == SharepointChangeType.ROLE_UPDATE
                || c.getChangeType() == SharepointChangeType.ROLE_DELETE) {
            // Same resolution as the UPDATE branch, but the flag pair passed on is reversed so the
            // site's role assignments are refetched.
            logger.debug("Got a web role assignment change for siteGuid={}: {}", c.getWebId(), c.getChangeType());

            Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getWebId());
            if (!site.isPresent()) {
                logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
                return;
            }
            RegexChecker regexChecker = exporter.regexCheckerMap.get(sharepointExporterChangeToken.getWebApplicationUrl());
            if (regexChecker.apply(() -> site.get().getId()).failed()) {
                stats.numExcludedSites.incrementAndGet();
                logger.info("Site {} is outside of regex filter. Skipping.", site);
                return;
            }
            List<String> subSites = Lists.newArrayList();
            sharepointClient.getTopParentSites(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl, site.get().getServerRelativeUrl(),
                    subSites);
            Optional<String> currentInheritsRoleFrom = exporter.getCurrentInheritsRoleFrom(site.get().getId());
            if (!currentInheritsRoleFrom.isPresent()) {
                currentInheritsRoleFrom = Optional.of(site.get().getSiteCollectionObjectIdentity());
                if (!subSites.isEmpty()) {
                    currentInheritsRoleFrom = Optional.of(subSites.get(0));
                }
            }
            export(new ToFetchSite(sharepointExporterChangeToken.getWebApplicationUrl(),
                    siteCollectionUrl,
                    sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
                    Sets.newHashSet(subSites), site.get(), currentInheritsRoleFrom, false, true, webChangeToFetch.whenChanged));
        } else if (c.getChangeType() == SharepointChangeType.DELETED_OBJECT) {
            // delete key pattern *{siteGuid}*{webGuid}*
            // siteGuid = entire site collection guid
            // webGuid = specific web (subsite)
            String webCollGuid = c.getSiteId(), webGuid = c.getWebId();
            // The wildcard pattern itself, not a single object identity, becomes the DELETE key
            // written by deleteSite.
            deleteSite(String.format("*%s*%s*", webCollGuid, webGuid));
        }
    }

    /**
     * The main export path, reached by the change handlers above and by ToFetchSite entries taken
     * from the fetch queue. Its order matters: filters first, then roles, then the inherits-from
     * check, storage, queuing of children and the CSV row.
     */
    public void export(ToFetchSite toFetchSite) {
        String webApplicationUrl = toFetchSite.webApplicationUrl;
        String siteCollectionUrl = toFetchSite.siteCollectionUrl;
        String siteCollectionObjectIdentity = toFetchSite.siteCollectionObjectIdentity;
        // Metadata is refetched by server-relative URL. The incoming site object only supplies
        // that URL, and every later step uses the fresh copy.
        Optional<SharepointSite> optionalSite = sharepointClient.getSiteMetadataForSiteUrl(siteCollectionUrl, toFetchSite.site.getServerRelativeUrl());
        if (!optionalSite.isPresent()) {
            logger.error("Could fetch site metadata for {}", toFetchSite.site.getServerRelativeUrl());
            return;
        }

        SharepointSite site = optionalSite.get();
        // Parent identities and collection identity come from the request and replace whatever the
        // fetched metadata carried.
        site.setParentSiteObjectIdentities(Lists.newArrayList(toFetchSite.parentSiteObjectIdentities));
        site.setSiteCollectionObjectIdentity(toFetchSite.siteCollectionObjectIdentity);
        // Built from the web application part of the collection URL plus the site's
        // server-relative path; this full URL is what the regex filter and the role-assignment
        // call use.
        String siteUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + site.getServerRelativeUrl();
        logger.debug("Processing site {} with fetchChildren={}, fetchAcls={}", siteUrl, toFetchSite.fetchChildren, toFetchSite.fetchAcls);
        // Boolean.TRUE.equals treats a null NoIndex as indexable, so only an explicit true skips
        // the site.
        if (Boolean.TRUE.equals(site.getNoIndex())) {
            logger.info("Site {} has NoIndex=true therefore this site will not be exported.", siteUrl);
            stats.numNoIndexSites.incrementAndGet();
            return;
        }

        // Same precondition as in the web handler: a checker must exist for this web application
        // URL.
        RegexChecker regexChecker = exporter.regexCheckerMap.get(webApplicationUrl);
        if (regexChecker.apply(() -> siteUrl).failed()) {
            stats.numExcludedSites.incrementAndGet();
            logger.info("Site {} is outside of regex filter. Skipping.", site);
            return;
        }
        // Counted only after both the NoIndex and regex checks pass, so numSites, numNoIndexSites
        // and numExcludedSites never count the same request twice.
        stats.numSites.incrementAndGet();

        // These MDC keys are set on the current thread and not removed here, so they tag later log
        // lines on that thread until overwritten.
        MDC.put("process", "sites");
        MDC.put("siteCollectionUrl", siteCollectionUrl);
        MDC.put("siteUrl", siteUrl);

        Optional<String> inheritsRolesFrom;
        if (toFetchSite.fetchAcls) {
            // A site with its own role assignments becomes its own inherits-from source. For
            // example, object identity "oiS" gives inheritsRolesFrom "oiS" for the site, its lists
            // and its sub sites.
            if (site.getHasUniqueRoleAssignments()) {
                List<SharepointRoleAssignment> roleAssignments = sharepointClient.getSiteRoleAssignments(siteUrl, site.getObjectIdentity());
                exporter.saveRoleAssignments(site.getSiteCollectionObjectIdentity(), site.getObjectIdentity(), roleAssignments);
                inheritsRolesFrom = Optional.of(site.getObjectIdentity());
            } else {
                inheritsRolesFrom = toFetchSite.inheritsRolesFrom;
            }
            logger.debug("Site Fetch: fetchChildren={}, fetchAcls={}", toFetchSite.fetchChildren, toFetchSite.fetchAcls);
            if (!toFetchSite.fetchChildren) {
                logger.info("Creating an acl update for web - siteObjectIdentity={}, url={}, hasUniqueRoles={}, inheritsRolesFrom={}",
                        site.getObjectIdentity(),
                        site.getId(),
                        site.getHasUniqueRoleAssignments(),
                        inheritsRolesFrom);
                // Queued only when children are not being fetched, keyed by the site's object
                // identity. The update carries the requested inherits-from value, not the one
                // resolved just above.
                sharepointMapdb.aclUpdates.put(site.getObjectIdentity(),
                        new RolesUpdate(
                                site.getObjectIdentity(),
                                site.getHasUniqueRoleAssignments(),
                                Optional.empty(),
                                toFetchSite.inheritsRolesFrom,
                                toFetchSite.whenChanged,
                                SharepointObjectType.SITE));
            }
        } else {
            inheritsRolesFrom = toFetchSite.inheritsRolesFrom;
        }
        site.setInheritsRolesFrom(inheritsRolesFrom);

        // An empty includedObjectTypes set means every type is included. Otherwise lists are
        // fetched only when LIST is in the set.
        if (toFetchSite.fetchChildren &&
                (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.LIST))) {
            sharepointClient.getListsFromSite(siteCollectionUrl, siteUrl,
                    (sharepointLists) -> {
                        // Each list is queued with this site plus its parents as parents, and with
                        // the site's resolved inherits-from value, or the site itself when that is
                        // empty.
                        stats.numLists.addAndGet(sharepointLists.size());
                        for (SharepointList list : sharepointLists) {
                            exporter.fetchQueue.add(new ToFetchList(webApplicationUrl,
                                    siteCollectionUrl,
                                    siteCollectionObjectIdentity,
                                    Sets.union(Sets.newHashSet(site.getObjectIdentity()), Sets.newHashSet(site.getParentSiteObjectIdentities())),
                                    siteUrl, site.getObjectIdentity(),
                                    site.getServerRelativeUrl(),
                                    inheritsRolesFrom.isPresent() ? inheritsRolesFrom : Optional.of(site.getObjectIdentity()),
                                    list));
                        }
                    });
        }

        // Enforces that every stored site carries an inherits-from value. When it is missing the
        // exception stops the export before the site is stored, its sub sites are queued or its
        // CSV row is written.
        if (!site.getInheritsRolesFrom().isPresent()) {
            throw new RuntimeException("No 'inherits roles from' value set for site " + site);
        }

        // Stored as JSON keyed by object identity, so a re-export of the same site overwrites the
        // earlier record.
        sharepointMapdb.sites.put(site.getObjectIdentity(), SharepointExporter.GSON.toJson(site));

        if (toFetchSite.fetchChildren) {
            // Sub sites get this site added to the parent set and inherit this site's resolved
            // value. They are queued without flags, so their handling depends on the defaults of
            // that constructor.
            site.getSubSites().forEach(subSite -> exporter.fetchQueue.add(new ToFetchSite(webApplicationUrl,
                    siteCollectionUrl,
                    siteCollectionObjectIdentity,
                    Sets.union(Sets.newHashSet(site.getObjectIdentity()), Sets.newHashSet(toFetchSite.parentSiteObjectIdentities)), subSite, inheritsRolesFrom)));
        }

        try {
            // A tab-separated row of site id, ADD, the SITE type name and the object identity. A
            // write failure is only logged, so the stored record and queued children remain.
            exporter.writeToCsv(String.format("%s\t%s\t%s\t%s\n", site.getId(), "ADD", SharepointObjectType.SITE.getName(),
                    site.getObjectIdentity()));
        } catch (IOException e) {
            logger.error("Couldn't write the list item to csv", e);
        }
    }

    /**
     * Writes a three-column DELETE row whose key may be a wildcard pattern. The type column comes
     * from the enum's string form via %s, not getName() as in ADD rows. No stored record or queue
     * entry is touched here.
     */
    private void deleteSite(String siteObjectIdentity) {
        String delKey = siteObjectIdentity;
        try {
            exporter.writeToCsv(String.format("%s\t%s\t%s\n", delKey, "DELETE", SharepointObjectType.SITE));
        } catch (IOException e) {
            logger.error("Could not write incremental delete to csv", e);
        }
    }

    /**
     * Writes the collection DELETE row, then queues an access control update for this datasource
     * and collection. For example, datasource "ds1" and guid "g1" give _lw_data_source_s:ds1 AND
     * _lw_sharepoint_site_collection_oi_s:"g1". The update is queued even if the CSV write fails.
     */
    private void deleteSiteCollection(String siteCollectionGuid) {
        String delKey = siteCollectionGuid;
        try {
            exporter.writeToCsv(String.format("%s\t%s\t%s\n", delKey, "DELETE", SharepointObjectType.SITE_COLLECTION));
        } catch (IOException e) {
            logger.error("Could not write incremental delete to csv", e);
        }

        // queue an access control update matching every item of this site collection in this datasource
        exporter.accessControlQueue.add(new SharepointAccessControlUpdate(
                String.format("_lw_data_source_s:%s AND %s:\"%s\"",
                        exporter.datasourceId,
                        "_lw_sharepoint_site_collection_oi_s",
                        delKey)));
    }

}
