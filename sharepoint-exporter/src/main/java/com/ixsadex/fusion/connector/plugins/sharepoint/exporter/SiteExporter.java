/*
 * Turns SharePoint site-collection and web change events into site exports or deletions, working
 * on state shared with the owning SharepointExporter (its mapdb, stats, fetch queue and regex
 * filters). Each change handler looks up the site's metadata through SharepointClient and resolves
 * which object the site inherits roles from. It then builds a ToFetchSite and passes it to
 * export(ToFetchSite). That method fetches the metadata again by URL, applies the NoIndex and
 * regex filters, and saves role assignments and inheritance changes. It then queues the site's
 * lists and sub-sites on the exporter's fetch queue, stores the site as JSON in the mapdb and
 * appends a CSV line. Deletes emit search queries to the exporter rather than removing records
 * here.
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
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * {@link SiteExporter} is responsible for writing & deleting sites
 */
public class SiteExporter {
  private static final Logger logger = LoggerFactory.getLogger(SiteExporter.class);

  /**
   * These fields are read from the exporter at construction, so they refer to the same mapdb,
   * stats, client and type filter the exporter and other exporters use.
   */
  private final SharepointExporter exporter;
  private final SharepointMapdb sharepointMapdb;
  private final SharepointExportStats stats;
  private final SharepointClient sharepointClient;
  private final Set<SharepointObjectType> includedObjectTypes;

  /**
   * The exporter's mapdb, stats, client and includedObjectTypes must already be set before this
   * constructor runs, because they are copied once and never refreshed.
   */
  public SiteExporter(SharepointExporter exporter) {
    this.exporter = exporter;
    this.sharepointMapdb = exporter.sharepointMapdb;
    this.stats = exporter.stats;
    this.sharepointClient = exporter.sharepointClient;
    this.includedObjectTypes = exporter.includedObjectTypes;
  }

  /**
   * Exports a site change i.e. Site was Updated or Deleted
   *
   * @param siteChangeToFetch Information about the change
   */
  public void export(ToFetchSiteChange siteChangeToFetch) {
    SharepointExporterChangeToken sharepointExporterChangeToken = siteChangeToFetch.changeToken;
    SharepointChangeSiteEvent c = siteChangeToFetch.change;

    String siteCollectionUrl = sharepointExporterChangeToken.getSiteCollectionUrl();

    // An UPDATE of the site collection fetches it with its sub-sites and re-exports it, passing
    // the flags true then false to ToFetchSite.
    if (c.getChangeType() == SharepointChangeType.UPDATE) {
      Optional<SharepointSite> optionalSite = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getSiteId());
      if (!optionalSite.isPresent()) {
        logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
        return;
      }
      SharepointSite site = getSharepointSite(optionalSite, siteCollectionUrl);

      // A previously stored inheritance source wins; only when none is stored does the site fall
      // back to the site collection object identity carried by the change token.
      Optional<String> currentInheritsRoleFrom = exporter.getCurrentInheritsRoleFrom(site.getId());
      if (!currentInheritsRoleFrom.isPresent()) {
        currentInheritsRoleFrom = Optional.of(sharepointExporterChangeToken.getSiteCollectionObjectIdentity());
      }

      export(new ToFetchSite(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl, sharepointExporterChangeToken.getSiteCollectionObjectIdentity(), Collections.emptySet(),
          site, currentInheritsRoleFrom, true,false, siteChangeToFetch.whenChanged));
    } else if (c.getChangeType() == SharepointChangeType.DELETED_OBJECT) {
      // DELETED_OBJECT removes the whole site collection by its site id, including its access
      // control entries.
      deleteSiteCollection(siteChangeToFetch.change.getSiteId());
    } else if (c.getChangeType() == SharepointChangeType.ASSIGNMENT_ADD ||
        c.getChangeType() == SharepointChangeType.ASSIGNMENT_DELETE ||
        c.getChangeType() == SharepointChangeType.ROLE_ADD ||
        c.getChangeType() == SharepointChangeType.ROLE_UPDATE ||
        c.getChangeType() == SharepointChangeType.ROLE_DELETE) {
      Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getSiteId());
      if (!site.isPresent()) {
        logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
        return;
      }
      // The stored inheritance source is passed on as it is and may be empty. If it is empty and
      // ACLs are not fetched for the site, export(ToFetchSite) reaches its inherits-roles check
      // and throws SharepointExporterException.
      export(new ToFetchSite(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl, sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
          Collections.emptySet(), site.get(), exporter.getCurrentInheritsRoleFrom(site.get().getId()), false, true, siteChangeToFetch.whenChanged));
    }
  }

  /**
   * Unwraps the Optional, so callers must first check that it is present, or get() throws
   * NoSuchElementException. Unless the exporter uses app auth, it fetches the direct sub-sites. It
   * builds their URL by joining the web application URL derived from the collection URL with the
   * site's server-relative path, and adds them to the same site object. With app auth, no
   * sub-sites are added, so export(ToFetchSite) has none to queue.
   */
  @NotNull
  private SharepointSite getSharepointSite(Optional<SharepointSite> optionalSite, String siteCollectionUrl) {
    SharepointSite site = optionalSite.get();

    if (!exporter.isAppAuth()) {
      String siteUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + site.getServerRelativeUrl();
      List<SharepointSite> subSites = sharepointClient.getSubSites(siteCollectionUrl, siteUrl);
      site.addSites(subSites);

      logger.info("Fetching sub-sites - siteUrl={}, numSubSitesFound={}", siteUrl, subSites.size());
    }
    return site;
  }

  /**
   * Exports a web change i.e. Web was Added, Updated, or Deleted
   *
   * @param webChangeToFetch Information about the change
   */
  public void export(ToFetchWebChange webChangeToFetch) {
    SharepointExporterChangeToken sharepointExporterChangeToken = webChangeToFetch.changeToken;
    SharepointChangeWebEvent c = webChangeToFetch.change;

    String siteCollectionUrl = sharepointExporterChangeToken.getSiteCollectionUrl();

    // There are some changes to a web where it is appropriate to fetch children and acl regardless
    //  e.g. web add or restore
    if (c.getChangeType() == SharepointChangeType.ADD ||
        c.getChangeType() == SharepointChangeType.RESTORE) {
      // The web id is passed where the site-change handler passes a site id, so the same lookup
      // serves both kinds of change.
      Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getWebId());
      if (!site.isPresent()) {
        logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
        return;
      }
      // Filters are kept per web application URL; in these web handlers the regex is applied to
      // the site id, while export(ToFetchSite) applies it again to the full site URL.
      RegexChecker regexChecker = exporter.regexCheckerMap.get(sharepointExporterChangeToken.getWebApplicationUrl());
      if (regexChecker.apply(() -> site.get().getId()).failed()) {
        stats.inc("numExcludedSites");
        logger.info("Site {} is outside of regex filter. Skipping.", site);
        return;
      }
      List<String> subSites = Lists.newArrayList();
      // getTopParentSites fills the list passed in rather than returning one. Its first element,
      // if any, becomes the inheritance source; otherwise the site's own collection object
      // identity is used.
      sharepointClient.getTopParentSites(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl, site.get().getServerRelativeUrl(), subSites);
      String inheritRolesFrom = site.get().getSiteCollectionObjectIdentity();
      if (!subSites.isEmpty())
        inheritRolesFrom = subSites.get(0);
      // This shorter ToFetchSite constructor takes no flags and no change time.
      export(new ToFetchSite(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl, sharepointExporterChangeToken.getSiteCollectionObjectIdentity(), Sets.newHashSet(subSites),
          site.get(), Optional.of(inheritRolesFrom)));
    } else if (c.getChangeType() == SharepointChangeType.UPDATE ||
        c.getChangeType() == SharepointChangeType.RENAME ||
        c.getChangeType() == SharepointChangeType.MOVE_AWAY||
        c.getChangeType() == SharepointChangeType.MOVE_INTO) {
      Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getWebId());
      if (!site.isPresent()) {
        logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
        return;
      }
      RegexChecker regexChecker = exporter.regexCheckerMap.get(sharepointExporterChangeToken.getWebApplicationUrl());
      if (regexChecker.apply(() -> site.get().getId()).failed()) {
        stats.inc("numExcludedSites");
        logger.info("Site {} is outside of regex filter. Skipping.", site);
        return;
      }
      List<String> subSites = Lists.newArrayList();
      sharepointClient.getTopParentSites(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl, site.get().getServerRelativeUrl(), subSites);
      // As in the site-change handler, a stored inheritance source is preferred; the first top
      // parent site or, failing that, the site collection identity is only a fallback.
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
      // Both flags are false, so export(ToFetchSite) queues no lists or sub-sites and fetches no
      // role assignments. It only refreshes the stored site record, its inheritance source and the
      // CSV line.
      export(new ToFetchSite(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl,
          sharepointExporterChangeToken.getSiteCollectionObjectIdentity(), Sets.newHashSet(subSites), site.get(),
          currentInheritsRoleFrom, false, false, webChangeToFetch.whenChanged));
    } else if (c.getChangeType() == SharepointChangeType.ASSIGNMENT_ADD ||
        c.getChangeType() == SharepointChangeType.ASSIGNMENT_DELETE ||
        c.getChangeType() == SharepointChangeType.ROLE_ADD ||
        c.getChangeType() == SharepointChangeType.ROLE_UPDATE ||
        c.getChangeType() == SharepointChangeType.ROLE_DELETE) {
      // Role and assignment changes follow the same lookup, filter and inheritance fallback as
      // updates, but pass the flags false then true, as the site-collection handler does for these
      // changes.
      logger.debug("Got a web role assignment change for siteGuid={}: {}", c.getWebId(), c.getChangeType());
      Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getWebId());
      if (!site.isPresent()) {
        logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
        return;
      }
      RegexChecker regexChecker = exporter.regexCheckerMap.get(sharepointExporterChangeToken.getWebApplicationUrl());
      if (regexChecker.apply(() -> site.get().getId()).failed()) {
        stats.inc("numExcludedSites");
        logger.info("Site {} is outside of regex filter. Skipping.", site);
        return;
      }
      List<String> subSites = Lists.newArrayList();
      sharepointClient.getTopParentSites(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl, site.get().getServerRelativeUrl(), subSites);
      Optional<String> currentInheritsRoleFrom = exporter.getCurrentInheritsRoleFrom(site.get().getId());
      if (!currentInheritsRoleFrom.isPresent()) {
        currentInheritsRoleFrom = Optional.of(site.get().getSiteCollectionObjectIdentity());
        if (!subSites.isEmpty()) {
          currentInheritsRoleFrom = Optional.of(subSites.get(0));
        }
      }
      export(new ToFetchSite(sharepointExporterChangeToken.getWebApplicationUrl(), siteCollectionUrl, sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
          Sets.newHashSet(subSites), site.get(), currentInheritsRoleFrom, false, true, webChangeToFetch.whenChanged));
    } else if (c.getChangeType() == SharepointChangeType.DELETED_OBJECT) {
      // Unlike the site-collection delete, both the site id and the web id are needed to match the
      // deleted web's records.
      deleteSite(c.getSiteId(), c.getWebId());
    }
  }

  /**
   * Exports a site
   *
   * @param toFetchSite Site to export
   */
  public void export(ToFetchSite toFetchSite) {
    // Only the server-relative URL of toFetchSite.site is used. The metadata is fetched again so
    // that the flags and identities used below are current.
    String webApplicationUrl = toFetchSite.webApplicationUrl;
    String siteCollectionUrl = toFetchSite.siteCollectionUrl;
    String siteCollectionObjectIdentity = toFetchSite.siteCollectionObjectIdentity;
    Optional<SharepointSite> optionalSite = sharepointClient.getSiteMetadataForSiteUrl(siteCollectionUrl, toFetchSite.site.getServerRelativeUrl());

    if (!optionalSite.isPresent()) {
      logger.error("Could fetch site metadata for {}", toFetchSite.site.getServerRelativeUrl());
      return;
    }
    SharepointSite site = getSharepointSite(optionalSite, siteCollectionUrl);
    // The parent identities and collection identity from the request replace whatever the fetched
    // metadata carried, so queued children inherit the chain built by their callers.
    site.setParentSiteObjectIdentities(Lists.newArrayList(toFetchSite.parentSiteObjectIdentities));
    site.setSiteCollectionObjectIdentity(toFetchSite.siteCollectionObjectIdentity);

    String siteUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + site.getServerRelativeUrl();
    logger.debug("Processing site {} with fetchChildren={}, fetchAcls={}", siteUrl, toFetchSite.fetchChildren, toFetchSite.fetchAcls);

    // A null NoIndex counts as false, so only an explicit true skips the site.
    if (Boolean.TRUE.equals(site.getNoIndex())) {
      logger.info("Site {} has NoIndex=true therefore this site will not be exported.", siteUrl);
      stats.inc("numNoIndexSites");
      return;
    }
    RegexChecker regexChecker = exporter.regexCheckerMap.get(webApplicationUrl);
    // Here the regex is applied to the full site URL. A site excluded at this point gets no mapdb
    // entry, no CSV line and no queued children.
    if (regexChecker.apply(() -> siteUrl).failed()) {
      stats.inc("numExcludedSites");
      logger.info("Site {} is outside of regex filter. Skipping.", site);
      return;
    }
    // numSites counts only sites that passed both filters.
    stats.inc("numSites");
    // These MDC keys tag later log lines on this thread and are not removed in this method.
    MDC.put("process", "sites");
    MDC.put("siteCollectionUrl", siteCollectionUrl);
    MDC.put("siteUrl", siteUrl);
    boolean hasUniqueRoleAssignments = Boolean.TRUE.equals(site.getHasUniqueRoleAssignments());
    Optional<String> inheritsRolesFrom;
    // When ACLs are fetched, a site with unique assignments saves them and becomes its own
    // inheritance source; otherwise it keeps the source passed in.
    if (toFetchSite.fetchAcls) {
      if (hasUniqueRoleAssignments) {
        List<SharepointRoleAssignment> roleAssignments = sharepointClient.getSiteRoleAssignments(siteUrl, site.getObjectIdentity());
        exporter.saveRoleAssignments(site.getSiteCollectionObjectIdentity(), site.getObjectIdentity(), roleAssignments, SharepointObjectType.SITE, siteUrl);
        inheritsRolesFrom = Optional.of(site.getObjectIdentity());
      } else {
        inheritsRolesFrom = toFetchSite.inheritsRolesFrom;
      }

      logger.debug("Site Fetch: fetchChildren={}, fetchAcls={}", toFetchSite.fetchChildren, toFetchSite.fetchAcls);
      // The inheritance-change check runs only when children are not fetched. The stored unique
      // flag is compared with the current one, and a missing entry counts as false, which matches
      // the true-only storage below. A differing flag records a RoleInheritanceChange keyed by
      // object identity, replacing any earlier one for the same site.
      if (!toFetchSite.fetchChildren) {
        boolean previouslyHadUniqueRoleAssignments = Boolean.TRUE.equals(sharepointMapdb.uniqueRoleAssignments.treeMap.get(site.getObjectIdentity()));
        if (previouslyHadUniqueRoleAssignments != hasUniqueRoleAssignments) {
          Optional<String> previouslyInheritedRolesFrom = Optional.ofNullable(sharepointMapdb.inheritsRolesFrom.treeMap.get(site.getObjectIdentity()));
          sharepointMapdb.roleInheritanceChanges.treeMap.put(site.getObjectIdentity(),
              new RoleInheritanceChange(site.getObjectIdentity(), site.getHasUniqueRoleAssignments(), previouslyInheritedRolesFrom, toFetchSite.whenChanged, SharepointObjectType.SITE, site.getSiteCollectionObjectIdentity()));
        }
      }
    } else {
      // Without an ACL fetch, the passed-in source is used even when the site now has unique
      // assignments.
      inheritsRolesFrom = toFetchSite.inheritsRolesFrom;
    }
    site.setInheritsRolesFrom(inheritsRolesFrom);


    // An empty includedObjectTypes means every type is included, so lists are fetched unless
    // another type filter leaves LIST out.
    if (toFetchSite.fetchChildren && (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.LIST))) {
      // numLists grows by the size of every batch the client hands to this callback.
      sharepointClient.getListsFromSite(siteCollectionUrl, siteUrl, sharepointLists -> {
        stats.inc("numLists", sharepointLists.size());

        for (SharepointList list : sharepointLists) {
          // Each list's parent set is this site plus its parents. If this site has no inheritance
          // source, the list inherits from this site's own object identity.
          exporter.fetchQueue.add(new ToFetchList(webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity,
              Sets.union(Sets.newHashSet(site.getObjectIdentity()), Sets.newHashSet(site.getParentSiteObjectIdentities())), siteUrl,
              site.getObjectIdentity(), site.getServerRelativeUrl(), inheritsRolesFrom.isPresent() ? inheritsRolesFrom : Optional.of(site.getObjectIdentity()), list));
        }
      });
    }

    // This check runs before the site is written to the mapdb. A failure therefore leaves no
    // stored record or CSV line, although lists may already have been queued above.
    if (!site.getInheritsRolesFrom().isPresent()) {
      throw new SharepointExporterException("No 'inherits roles from' value set for site " + site);
    }

    // The record is keyed by object identity, so re-exporting a site overwrites its previous JSON.
    sharepointMapdb.sites.treeMap.put(site.getObjectIdentity(), SharepointExporter.GSON.toJson(site));
    if (Boolean.TRUE.equals(site.getHasUniqueRoleAssignments())) {
      // The unique-assignment flag is only written as true; a site without it loses its entry.
      sharepointMapdb.uniqueRoleAssignments.treeMap.put(site.getObjectIdentity(), true);
    } else {
      sharepointMapdb.uniqueRoleAssignments.treeMap.remove(site.getObjectIdentity());
    }
    if(toFetchSite.fetchChildren) {
      // Each sub-site is queued with this site added to the parent chain and with this site's
      // resolved inheritance source. If ACLs were fetched and this site has unique assignments,
      // that source is this site itself.
      site.getSubSites().forEach(subSite -> {
        // Asynchronously process sub site as well
        exporter.fetchQueue.add(
            new ToFetchSite(webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity,
                Sets.union(Sets.newHashSet(site.getObjectIdentity()), Sets.newHashSet(toFetchSite.parentSiteObjectIdentities)),
                subSite, inheritsRolesFrom));
      });
    }

    // The resolved source is stored through the exporter so that it is available for this site's
    // object identity after this export.
    if (site.getInheritsRolesFrom().isPresent()) {
      exporter.saveInheritsRolesFrom(site.getObjectIdentity(), site.getInheritsRolesFrom().get());
    } else if (toFetchSite.inheritsRolesFrom.isPresent()) {
      exporter.saveInheritsRolesFrom(site.getObjectIdentity(), toFetchSite.inheritsRolesFrom.get());
    }

    try {
      // The CSV row is tab-separated: site id, ADD, the SITE type name and object identity, ending
      // with a newline.
      exporter.writeToCsv(String.format("%s\t%s\t%s\t%s\n", site.getId(), "ADD", SharepointObjectType.SITE.getName(), site.getObjectIdentity()));
    } catch (IOException e) {
      // A write failure is only logged; the mapdb entries written above stay in place.
      logger.error("Couldn't write the list item to csv", e);
    }
  }

  /**
   * Emits the ids of the fetched items from a query which will be deleted by the connector.
   * @param siteId Site ID of the site to delete
   * @param webId Web ID of the site to delete
   */
  private void deleteSite(String siteId, String webId) {
    // Ids are placed between wildcards in a Solr query on the site object-identity field. For
    // example, siteId "s1" and webId "w1" give the query "_lw_sharepoint_site_oi_ss:*s1*w1*",
    // which matches values containing s1 followed later by w1.
    exporter.emitIdsFromQueryToBeDeleted(String.format("_lw_sharepoint_site_oi_ss:%s",
        String.format("*%s*%s*", siteId, webId)), SharepointObjectType.SITE.getName());
  }

  /**
   * Emits the ids of the fetched items from a query which will be deleted by the connector. It also deletes
   * the access control of the fetched documents from the site.
   * @param siteCollectionGuid Site Collection GUID
   */
  private void deleteSiteCollection(String siteCollectionGuid) {
    // The GUID is escaped with Solr's escapeQueryChars because it is used as a bare term in the
    // query.
    exporter.emitIdsFromQueryToBeDeleted(String.format("_lw_sharepoint_site_collection_oi_s:%s",
        ClientUtils.escapeQueryChars(siteCollectionGuid)), SharepointObjectType.SITE_COLLECTION.getName());
    // The access-control update limits the delete to this exporter's datasource and matches the
    // collection GUID as a quoted phrase on the same field.
    exporter.accessControlQueue.add(new SharepointAccessControlUpdate(String.format("_lw_data_source_s:%s AND %s:\"%s\"",
        exporter.datasourceId, "_lw_sharepoint_site_collection_oi_s", siteCollectionGuid)));
  }
}
