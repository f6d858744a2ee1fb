/*
 * Turns SharePoint site-collection and web change events into site fetch requests, and processes
 * each fetch request into a stored and emitted site document. Both change handlers look the site
 * up by GUID through the client and then call export(ToFetchSite). That method re-reads the site
 * metadata, applies the NoIndex and regex filters, and records role assignments and inheritance in
 * the mapdb stores. It then queues the site's lists and sub-sites on the owning SharepointExporter
 * and emits a fetch item. Deletions are sent as index queries on site-object-identity fields, and
 * a site-collection deletion also queues an access-control update. Every store, queue, filter map
 * and counter used here belongs to the exporter that is passed in.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchList;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchSiteChange;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchWebChange;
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
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Holds no state of its own apart from the site counter, so several instances built from one
 * exporter would all write to the same stores and queues.
 */
public class SiteExporter {
  private static final Logger logger = LoggerFactory.getLogger(SiteExporter.class);
  private final SharepointExporter exporter;
  private final SharepointMapdb sharepointMapdb;
  private final SharepointExportStats stats;
  private final SharepointClient sharepointClient;
  private final Set<SharepointObjectType> includedObjectTypes;
  /**
   * Numbers the emitted sites; incrementAndGet gives each emit a distinct, increasing value even
   * when export runs on more than one thread.
   */
  private final AtomicLong countOfSites = new AtomicLong(0L);

  /**
   * The exporter's collaborators are copied into final fields once, so they must already be set on
   * the exporter when this constructor runs.
   */
  public SiteExporter(SharepointExporter exporter){
    this.exporter = exporter;
    this.sharepointMapdb = exporter.sharepointMapdb;
    this.stats = exporter.stats;
    this.sharepointClient = exporter.sharepointClient;
    this.includedObjectTypes = exporter.includedObjectTypes;
  }

  /**
   * Handles site-collection-level changes. UPDATE refetches the site together with its sub-sites,
   * DELETED_OBJECT removes the whole collection, and the role and assignment types refetch the
   * site with the opposite pair of boolean flags. Any other change type is silently ignored.
   */
  public void export(ToFetchSiteChange siteChangeToFetch){
    SharepointExporterChangeToken sharepointExporterChangeToken = siteChangeToFetch.changeToken;
    SharepointChangeSiteEvent c = siteChangeToFetch.change;
    String siteCollectionUrl = sharepointExporterChangeToken.getSiteCollectionUrl();
    if (c.getChangeType() == SharepointChangeType.UPDATE ) {
      Optional<SharepointSite> optionalSite = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getSiteId());
      if(optionalSite.isEmpty()) {
        logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
        return;
      }
      // Loads sub-sites here so the request already carries them, although export(ToFetchSite)
      // fetches the metadata again by server-relative URL.
      SharepointSite site = getSharepointSite(optionalSite, siteCollectionUrl);
      // The inheritance source stored by an earlier run is reused unchanged; it may be empty.
      Optional<String> currentInheritsRoleFrom = exporter.getCurrentInheritsRoleFrom(site.getId());
      export(new ToFetchSite(sharepointExporterChangeToken.getWebApplicationUrl(),
              siteCollectionUrl,
              sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
              Collections.emptySet(),
              site,
              currentInheritsRoleFrom,
              true,
              false,
              siteChangeToFetch.whenChanged
      ));
    } else if (c.getChangeType() == SharepointChangeType.DELETED_OBJECT){
      // The change's site id acts as the site-collection GUID for the delete queries.
      deleteSiteCollection(siteChangeToFetch.change.getSiteId());
    }  else if (c.getChangeType() == SharepointChangeType.ASSIGNMENT_ADD ||
            c.getChangeType() == SharepointChangeType.ASSIGNMENT_DELETE ||
            c.getChangeType() == SharepointChangeType.ROLE_ADD ||
            c.getChangeType() == SharepointChangeType.ROLE_UPDATE ||
            c.getChangeType() == SharepointChangeType.ROLE_DELETE)
    {
      // Unlike the UPDATE branch, no sub-sites are loaded before queuing the site.
      Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getSiteId());
      if(!site.isPresent()) {
        logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
        return;
      }

      export(new ToFetchSite(
              sharepointExporterChangeToken.getWebApplicationUrl(),
              siteCollectionUrl,
              sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
              Collections.emptySet(),
              site.get(),
              exporter.getCurrentInheritsRoleFrom(site.get().getId()),
              false,
              true,
              siteChangeToFetch.whenChanged
      ));
    }
  }

  /**
   * Callers must check presence first, because Optional.get throws on an empty value.
   */
  @NotNull
  private SharepointSite getSharepointSite(Optional<SharepointSite> optionalSite, String siteCollectionUrl) {
    SharepointSite site = optionalSite.get();
    // Sub-sites are listed only when not using app auth; with app auth the site keeps whatever
    // sub-sites the metadata call returned.
    if (!exporter.isAppAuth()) {
      // The absolute URL is the collection's web application URL with the site's server-relative
      // URL appended, and it is passed to getSubSites.
      String siteUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + site.getServerRelativeUrl();

      List<SharepointSite> subSites = sharepointClient.getSubSites(siteCollectionUrl, siteUrl);
      site.addSites(subSites);

      logger.info("Fetching sub-sites - siteUrl={}, numSubSitesFound={}", siteUrl, subSites.size());
    }
    return site;
  }

  /**
   * Handles web-level changes. Each non-delete branch looks the web up, drops it when it fails the
   * regex filter, and collects its parent site identities. It then builds a ToFetchSite and
   * exports it directly rather than queuing it. The branches differ in how the inheritance source
   * is chosen and in which flags are passed.
   */
  public void export(ToFetchWebChange webChangeToFetch) {
    SharepointExporterChangeToken sharepointExporterChangeToken = webChangeToFetch.changeToken;
    SharepointChangeWebEvent c = webChangeToFetch.change;
    String siteCollectionUrl = sharepointExporterChangeToken.getSiteCollectionUrl();

    if (c.getChangeType() == SharepointChangeType.ADD || c.getChangeType() == SharepointChangeType.RESTORE) {
      Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getWebId());
      if (site.isEmpty()) {
        logger.error("Got an incremental list item change {} but cannot find web with matching guid.", c);
        return;
      }

      // The regex filter here is applied to the site id, whereas export(ToFetchSite) checks the
      // full site URL against the same checker.
      RegexChecker regexChecker = exporter.regexCheckerMap.get(sharepointExporterChangeToken.getWebApplicationUrl());
      if (regexChecker.apply(() -> site.get().getId()).failed()) {
        stats.inc("numExcludedSites");
        logger.info("Site {} is outside of regex filter. Skipping.", site);
        return;
      }

      // getTopParentSites fills this list as an out-parameter. Despite its name, the list holds
      // parent identities, which later become the site's parentSiteObjectIdentities.
      List<String> subSites = Lists.newArrayList();
      sharepointClient.getTopParentSites(
              sharepointExporterChangeToken.getWebApplicationUrl(),
              siteCollectionUrl,
              site.get().getServerRelativeUrl(),
              subSites
      );

      // New or restored webs ignore any stored value: the first collected parent wins, and the
      // site collection is the fallback. For example, ["p1","p2"] gives "p1", while an empty list
      // gives the collection identity.
      String inheritRolesFrom = site.get().getSiteCollectionObjectIdentity();
      if (!subSites.isEmpty()) {
        inheritRolesFrom = subSites.get(0);
      }

      // The six-argument constructor is used, so the flags and whenChanged come from that
      // constructor's defaults.
      export(new ToFetchSite(
              sharepointExporterChangeToken.getWebApplicationUrl(),
              siteCollectionUrl,
              sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
              new HashSet<>(subSites),
              site.get(),
              Optional.of(inheritRolesFrom)
      ));
    } else if (c.getChangeType() == SharepointChangeType.UPDATE
            || c.getChangeType() == SharepointChangeType.RENAME
            || c.getChangeType() == SharepointChangeType.MOVE_AWAY
            || c.getChangeType() == SharepointChangeType.MOVE_INTO) {
      Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getWebId());
      if (site.isEmpty()) {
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
      sharepointClient.getTopParentSites(
              sharepointExporterChangeToken.getWebApplicationUrl(),
              siteCollectionUrl,
              site.get().getServerRelativeUrl(),
              subSites
      );

      // A stored inheritance source takes priority; the parent-or-collection fallback is only
      // computed when nothing was saved before.
      Optional<String> currentInheritsRoleFrom = exporter.getCurrentInheritsRoleFrom(site.get().getId());
      if (currentInheritsRoleFrom.isEmpty()) {
        currentInheritsRoleFrom = Optional.of(site.get().getSiteCollectionObjectIdentity());

        if(!subSites.isEmpty()){
          logger.info("Sub site is not empty... so using {}", subSites.get(0));
          currentInheritsRoleFrom = Optional.of(subSites.get(0));
        } else {
          logger.info("Sub sites are empty... so using site collection oi={}", site.get().getSiteCollectionObjectIdentity());
        }
      }

      export(new ToFetchSite(
              sharepointExporterChangeToken.getWebApplicationUrl(),
              siteCollectionUrl,
              sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
              new HashSet<>(subSites),
              site.get(),
              currentInheritsRoleFrom,
              false,
              false,
              webChangeToFetch.whenChanged
      ));
    } else if (c.getChangeType() == SharepointChangeType.ASSIGNMENT_ADD ||
            c.getChangeType() == SharepointChangeType.ASSIGNMENT_DELETE ||
            c.getChangeType() == SharepointChangeType.ROLE_ADD ||
            c.getChangeType() == SharepointChangeType.ROLE_UPDATE ||
            c.getChangeType() == SharepointChangeType.ROLE_DELETE)
    {
      // Role and assignment changes on a web are handled like UPDATE, but with the other flag pair
      // so that role assignments are re-read.
      logger.debug("Got a web role assignment change for siteGuid={}: {}", c.getWebId(), c.getChangeType());

      Optional<SharepointSite> site = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, c.getWebId());
      if(site.isEmpty()) {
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
      sharepointClient.getTopParentSites(
              sharepointExporterChangeToken.getWebApplicationUrl(),
              siteCollectionUrl,
              site.get().getServerRelativeUrl(),
              subSites
      );

      Optional<String> currentInheritsRoleFrom = exporter.getCurrentInheritsRoleFrom(site.get().getId());
      if (currentInheritsRoleFrom.isEmpty()) {
        currentInheritsRoleFrom = Optional.of(site.get().getSiteCollectionObjectIdentity());

        if(!subSites.isEmpty()){
          currentInheritsRoleFrom = Optional.of(subSites.get(0));
        }
      }

      export(new ToFetchSite(
              sharepointExporterChangeToken.getWebApplicationUrl(),
              siteCollectionUrl,
              sharepointExporterChangeToken.getSiteCollectionObjectIdentity(),
              new HashSet<>(subSites),
              site.get(),
              currentInheritsRoleFrom,
              false,
              true,
              webChangeToFetch.whenChanged
      ));
    } else if (c.getChangeType() == SharepointChangeType.DELETED_OBJECT){
      // Needs both ids, because the delete query matches identities containing the site id
      // followed by the web id.
      deleteSite(c.getSiteId(), c.getWebId());
    }
  }

  /**
   * Core site processing, reached both from the change handlers and from queued requests. It
   * filters the site, resolves where it inherits roles from, queues its children, stores it, and
   * emits it. Order matters: the previous unique-roles flag is read before it is overwritten
   * further down.
   */
  public void export(ToFetchSite toFetchSite) {
    String webApplicationUrl = toFetchSite.webApplicationUrl;
    String siteCollectionUrl = toFetchSite.siteCollectionUrl;
    String siteCollectionObjectIdentity = toFetchSite.siteCollectionObjectIdentity;
    // Metadata is re-read by server-relative URL so that the stored document reflects the current
    // site rather than the possibly partial object carried in the request.
    Optional<SharepointSite> optionalSite = sharepointClient.getSiteMetadataForSiteUrl(
            siteCollectionUrl,
            toFetchSite.site.getServerRelativeUrl());

    if (optionalSite.isEmpty()) {
      logger.error("Could fetch site metadata for {}", toFetchSite.site.getServerRelativeUrl());
      return;
    }

    SharepointSite site = getSharepointSite(optionalSite, siteCollectionUrl);
    // Parent identities and the collection identity from the request replace whatever the fresh
    // metadata held.
    site.setParentSiteObjectIdentities(Lists.newArrayList(toFetchSite.parentSiteObjectIdentities));
    site.setSiteCollectionObjectIdentity(toFetchSite.siteCollectionObjectIdentity);
    String siteUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + site.getServerRelativeUrl();
    logger.debug("Processing site {} with fetchChildren={}, fetchAcls={}",
            siteUrl,
            toFetchSite.fetchChildren,
            toFetchSite.fetchAcls);
    // NoIndex sites return before numSites is counted and before anything is stored or emitted.
    if (Boolean.TRUE.equals(site.getNoIndex())) {
      logger.info("Site {} has NoIndex=true therefore this site will not be exported.", siteUrl);
      stats.inc("numNoIndexSites");
      return;
    }

    RegexChecker regexChecker = exporter.regexCheckerMap.get(webApplicationUrl);
    if (regexChecker.apply(() -> siteUrl).failed()) {
      stats.inc("numExcludedSites");
      logger.info("Site {} is outside of regex filter. Skipping.", site);
      return;
    }

    stats.inc("numSites");
    // These MDC entries are not removed here, so they remain on the thread's logging context after
    // the method returns.
    MDC.put("process", "sites");
    MDC.put("siteCollectionUrl", siteCollectionUrl);
    MDC.put("siteUrl", siteUrl);
    // A null flag counts as false.
    boolean hasUniqueRoleAssignments = Boolean.TRUE.equals(site.getHasUniqueRoleAssignments());
    Optional<String> inheritsRolesFrom;
    // With ACL fetching and unique permissions, the assignments are saved and the site becomes its
    // own inheritance source. Otherwise the request's source is used as given.
    if (toFetchSite.fetchAcls) {
      if (Boolean.TRUE.equals(site.getHasUniqueRoleAssignments())) {
        List<SharepointRoleAssignment> roleAssignments = sharepointClient.getSiteRoleAssignments(
                siteUrl, site.getObjectIdentity());
        exporter.saveRoleAssignments(
                site.getSiteCollectionObjectIdentity(),
                site.getObjectIdentity(),
                roleAssignments,
                SharepointObjectType.SITE,
                siteUrl,
                site.getServerRelativeUrl()
        );

        inheritsRolesFrom = Optional.of(site.getObjectIdentity());
      } else {
        inheritsRolesFrom = Optional.ofNullable(toFetchSite.inheritsRolesFrom);
      }

      logger.debug("Site Fetch: fetchChildren={}, fetchAcls={}", toFetchSite.fetchChildren, toFetchSite.fetchAcls);
      // Without child fetching, a change in the unique-roles flag is recorded against the stored
      // previous value. For example, stored true and now false records a change that carries the
      // previously stored inheritsRolesFrom.
      if (!toFetchSite.fetchChildren) {
        boolean previouslyHadUniqueRoleAssignments = Boolean.TRUE.equals(sharepointMapdb.uniqueRoleAssignments.treeMap.get(site.getObjectIdentity()));
        if (previouslyHadUniqueRoleAssignments != hasUniqueRoleAssignments) {
          Optional<String> previouslyInheritedRolesFrom = Optional.ofNullable(sharepointMapdb.inheritsRolesFrom.treeMap.get(site.getObjectIdentity()));
          sharepointMapdb.roleInheritanceChanges.treeMap.put(
                  site.getObjectIdentity(),
                  new RoleInheritanceChange(
                          site.getObjectIdentity(),
                          site.getHasUniqueRoleAssignments(),
                          previouslyInheritedRolesFrom,
                          toFetchSite.whenChanged,
                          SharepointObjectType.SITE,
                          site.getSiteCollectionObjectIdentity()
                  )
          );
        }
      }
    } else {
      inheritsRolesFrom = Optional.ofNullable(toFetchSite.inheritsRolesFrom);
    }
    site.setInheritsRolesFrom(inheritsRolesFrom);

    // An empty includedObjectTypes means every type is included. Lists inherit from the resolved
    // source, or from the site itself when that source is empty.
    if (toFetchSite.fetchChildren && (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.LIST))) {
      Set<String> parentSiteObjectIdentities = new HashSet<>();
      // Each list's parent set is the site's parents plus the site itself.
      parentSiteObjectIdentities.addAll(site.getParentSiteObjectIdentities());
      parentSiteObjectIdentities.add(site.getObjectIdentity());

      sharepointClient.getListsFromSite(siteCollectionUrl, siteUrl, sharepointLists -> {
        stats.inc("numLists", sharepointLists.size());
        for (SharepointList list : sharepointLists) {
          exporter.addToListQueue(new ToFetchList(
                  webApplicationUrl,
                  siteCollectionUrl,
                  siteCollectionObjectIdentity,
                  parentSiteObjectIdentities,
                  siteUrl,
                  site.getObjectIdentity(),
                  site.getServerRelativeUrl(),
                  inheritsRolesFrom.isPresent() ? inheritsRolesFrom : Optional.of(site.getObjectIdentity()),
                  list
          ));
        }
      });
    }

    // This check runs after the lists have been queued, so a throw here still leaves those lists
    // on the queue, but stores and emits nothing for the site.
    if(site.getInheritsRolesFrom().isEmpty()){
      throw new SharepointExporterException("No 'inherits roles from' value set for site " + site);
    }

    // The uniqueRoleAssignments map only ever holds true entries; a site without unique roles has
    // its key removed. This keeps the comparison above consistent on the next run.
    sharepointMapdb.sites.treeMap.put(site.getObjectIdentity(), SharepointExporter.GSON.toJson(site));
    if (Boolean.TRUE.equals(site.getHasUniqueRoleAssignments())) {
      sharepointMapdb.uniqueRoleAssignments.treeMap.put(site.getObjectIdentity(), true);
    } else {
      sharepointMapdb.uniqueRoleAssignments.treeMap.remove(site.getObjectIdentity());
    }

    if (toFetchSite.fetchChildren) {
      Set<String> parentSiteObjectIdentities = new HashSet<>();
      parentSiteObjectIdentities.add(site.getObjectIdentity());
      parentSiteObjectIdentities.addAll(toFetchSite.parentSiteObjectIdentities);

      // Sub-sites carry the same inheritance source that was resolved for this site, so a site
      // with unique roles passes its own identity down.
      site.getSubSites().forEach(subSite -> {
        exporter.addToSiteQueue(
                new ToFetchSite(
                        webApplicationUrl,
                        siteCollectionUrl,
                        siteCollectionObjectIdentity,
                        parentSiteObjectIdentities,
                        subSite,
                        inheritsRolesFrom
                )
        );
      });
    }

    // Persists the resolved source so that later change events can read it back through
    // getCurrentInheritsRoleFrom.
    if (site.getInheritsRolesFrom().isPresent()) {
      exporter.saveInheritsRolesFrom(site.getObjectIdentity(), site.getInheritsRolesFrom().get());
    } else if (toFetchSite.inheritsRolesFrom != null) {
      exporter.saveInheritsRolesFrom(site.getObjectIdentity(), toFetchSite.inheritsRolesFrom);
    }
    // An emit failure is only logged; the mapdb writes above are kept.
    try {
      exporter.emitFetchItem(SharepointObjectType.SITE.getName(), site.getObjectIdentity(), site.getId(), countOfSites.incrementAndGet());
    } catch (IOException e) {
      logger.error("Could not emit the site", e);
    }
  }

  private void deleteSite(String siteId, String webId){
    // The ids are not escaped and are wrapped in wildcards. For example, site "s1" and web "w1"
    // give the query _lw_sharepoint_site_oi_ss:*s1*w1*.
    exporter.emitIdsFromQueryToBeDeleted(
            String.format("_lw_sharepoint_site_oi_ss:%s", String.format("*%s*%s*", siteId, webId)),
            SharepointObjectType.SITE.getName());
  }

  private void deleteSiteCollection(String siteCollectionGuid){
    // The GUID is escaped for Solr and matched exactly on the collection field. The access-control
    // update query limits the match to this data source and quotes the GUID.
    exporter.emitIdsFromQueryToBeDeleted(String.format("_lw_sharepoint_site_collection_oi_s:%s", ClientUtils.escapeQueryChars(siteCollectionGuid)), SharepointObjectType.SITE_COLLECTION.getName());
    exporter.accessControlQueue
            .add(new SharepointAccessControlUpdate(
                    String.format("_lw_data_source_s:%s AND %s:\"%s\"",
                            exporter.datasourceId,
                            "_lw_sharepoint_site_collection_oi_s",
                            siteCollectionGuid))
            );
  }
}
