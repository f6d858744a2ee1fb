/*
 * Exports one SharePoint site collection by choosing between an incremental pass and a full pass,
 * depending on whether a change token exists for its URL (a token is built from the configured
 * changesFrom time when that is set). The incremental pass reads the collection's change log,
 * drops repeated events and wraps each one in a task on the shared fetch queue; group tasks come
 * back through export(ToFetchGroupChange), which re-indexes the group or queues its removal. The
 * full pass gathers users, SharePoint groups, site admins and role definitions, queues the root
 * site, and writes access control documents. Both passes store a new change token in
 * sharepointMapdb only at the end, and all state is shared with the owning SharepointExporter.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeGroupEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListItemEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeSiteEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeWebEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointGroup;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSecurityObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSiteCollection;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointUser;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Holds no state of its own beyond references taken from the owning exporter, so every instance
 * writes to the same queues, stats and store.
 */
public class SiteCollectionExporter {
  private static final Logger logger = LoggerFactory.getLogger(SiteCollectionExporter.class);

  private final SharepointExporter exporter;
  private final SharepointMapdb sharepointMapdb;
  private final ExportStats stats;
  private final SharepointClient sharepointClient;

  /**
   * An empty set means that every object type is exported, as the checks in the full pass show.
   */
  private final Set<SharepointObjectType> includedObjectTypes;

  /**
   * Copies the exporter's fields at construction time, so the exporter must have them assigned
   * before it creates this object.
   */
  public SiteCollectionExporter(SharepointExporter exporter) {
    this.exporter = exporter;

    sharepointMapdb = exporter.sharepointMapdb;
    stats = exporter.stats;
    sharepointClient = exporter.sharepointClient;
    includedObjectTypes = exporter.includedObjectTypes;
  }

  /**
   * Handles a group change task queued by the incremental pass. Every change type that leaves the
   * group in place re-reads it and rebuilds its whole access control document, so member changes
   * are never applied one by one.
   */
  public void export(ToFetchGroupChange toFetchGroupChange) {
    SharepointExporterChangeToken sharepointExporterChangeToken = toFetchGroupChange.changeToken;
    SharepointChangeGroupEvent c = toFetchGroupChange.change;

    switch (c.getChangeType()) {
      case ADD:
      case RENAME:
      case RESTORE:
      case UPDATE:
      case MEMBER_ADD:
      case MEMBER_DELETE:
        Optional<SharepointGroup> group =
            sharepointClient.getGroup(sharepointExporterChangeToken.getSiteCollectionUrl(), c.getGroupId());
        // A group that no longer exists is logged and dropped, and no deletion is queued for it.
        if (!group.isPresent()) {
          logger.error("Could not find group with ID " + c.getGroupId() + " in site collection "
              + sharepointExporterChangeToken.getSiteCollectionUrl());
          break;
        }
        indexSharepointGroup(sharepointExporterChangeToken.getSiteCollectionObjectIdentity(), group.get());
        break;

      // A deleted group cannot be fetched, so an update is queued whose query matches the document
      // by type and by the same formatted id that indexSharepointGroup writes.
      case DELETED_OBJECT:
        exporter.accessControlQueue.add(new SharepointAccessControlUpdate(String.format("type_s:\"sharepointGroup\" AND id:\"%s\"",
            SharepointUtil.formatSharepointGroupObjectGuid(sharepointExporterChangeToken.getSiteCollectionObjectIdentity(), c.getGroupId()))));
        break;

      // Other change types are ignored.
      default:
    }
  }

  public void export(ToFetchSiteCollection toFetchSiteCollection) {
    String previousFetchTokenStr;
    String siteCollectionUrl = toFetchSiteCollection.siteCollectionUrl;
    String webApplicationUrl = toFetchSiteCollection.webApplicationUrl;
    // These MDC values tag every later log line on this thread and are not removed here, so they
    // stay in place for the thread's next task.
    MDC.put("process", "siteCollections");
    MDC.put("siteCollectionUrl", siteCollectionUrl);
    // When changesFrom is set, a token is built from that time instead of the stored one, which
    // forces an incremental pass from that point even for a collection never seen before. The
    // string must be an ISO offset date-time, or parse throws.
    if (StringUtils.isNotBlank(exporter.exporterMain.getChangesFrom())) {
      OffsetDateTime offsetDateTime = OffsetDateTime.parse(exporter.exporterMain.getChangesFrom(), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
      final Optional<SharepointSiteCollection> siteCollection = sharepointClient.getSiteCollectionMetadata(siteCollectionUrl);
      if (!siteCollection.isPresent()) {
        logger.warn("Site collection " + siteCollectionUrl + " not available");
        return;
      }
      // This JSON is parsed back as SharepointExporterChangeToken in the incremental branch, so
      // these keys must match that class's field names.
      Map<String, String> changeMap = Maps.newHashMap();
      changeMap.put("changeToken", SharepointUtil.formatChangeToken(1, SharepointUtil.getSiteGuidFromObjectIdentity(siteCollection.get().getObjectIdentity()), offsetDateTime));
      changeMap.put("webApplicationUrl", toFetchSiteCollection.webApplicationUrl);
      changeMap.put("siteCollectionUrl", toFetchSiteCollection.siteCollectionUrl);
      changeMap.put("siteCollectionObjectIdentity", siteCollection.get().getObjectIdentity());
      previousFetchTokenStr = SharepointExporter.GSON.toJson(changeMap);
    } else {
      // Null when this URL has never been exported, which selects the full pass below.
      previousFetchTokenStr = sharepointMapdb.siteCollectionLastFetchToken.get(siteCollectionUrl);
    }

    logger.info("Processing siteCollectionUrl='{}' with lastCrawlToken='{}'", siteCollectionUrl, previousFetchTokenStr);

    final Optional<SharepointSiteCollection> optionalSiteCollection = sharepointClient.getSiteCollectionMetadata(siteCollectionUrl);
    // Returning here leaves the stored token untouched, so the collection is tried again on the
    // next run.
    if (!optionalSiteCollection.isPresent()) {
      logger.warn("Site collection " + siteCollectionUrl + " not available");
      return;
    }

    if (exporter.exporterMain.isFetchTaxonomies()) {
      exporter.taxonomyExporter.exportTaxonomies(siteCollectionUrl, webApplicationUrl);
    }

    // Filled by whichever branch runs and written out as the collection's site-admin document.
    Set<String> siteAdmins = Sets.newHashSet();
    SharepointSiteCollection siteCollection = optionalSiteCollection.get();
    if (previousFetchTokenStr != null) {
      // Existing site collection, process its change data
      SharepointExporterChangeToken changeToken = SharepointExporter.GSON.fromJson(previousFetchTokenStr, SharepointExporterChangeToken.class);
      // The new token is built before the changes are read, so changes made while the batch is
      // processed show up again on the next run instead of being lost.
      String newChangeTokenStr = sharepointClient.buildChangeToken(changeToken.getSiteCollectionUrl(),
          changeToken.getSiteCollectionObjectIdentity());

      // Shared across every batch the callback receives in this call; any event whose hashCode
      // equals an earlier one is skipped.
      Set<Integer> hashCodes = Sets.newHashSet();
      sharepointClient.getChanges(siteCollectionUrl, changeToken.getChangeToken(), sharepointChangeEvents -> {
        for (SharepointChangeEvent c : sharepointChangeEvents) {
          if (!hashCodes.add(c.hashCode())) {
            logger.info("Skipping previously seen change event {}", c);
            continue;
          }
          // The counter counts only events that were not skipped.
          logger.info("Received SharePoint new change event # {}: {}", stats.numChanges.incrementAndGet(), c);
          // Each task carries the parsed token and the event time as a long, taken from getTime().
          switch (c.getEventType()) {
            case SITE:
              ToFetchSiteChange siteChange = new ToFetchSiteChange(changeToken, (SharepointChangeSiteEvent) c, c.getTime().getTime());
              exporter.fetchQueue.add(siteChange);
              break;

            case WEB:
              ToFetchWebChange webChange = new ToFetchWebChange(changeToken, (SharepointChangeWebEvent) c, c.getTime().getTime());
              exporter.fetchQueue.add(webChange);
              break;

            case LIST:
              ToFetchListChange listChange = new ToFetchListChange(changeToken, (SharepointChangeListEvent) c, c.getTime().getTime());
              exporter.fetchQueue.add(listChange);
              break;

            // Items and folders both become list item changes, so both events must be
            // SharepointChangeListItemEvent instances or the cast fails.
            case ITEM:
            case FOLDER:
              ToFetchListItemChange itemChange = new ToFetchListItemChange(changeToken, (SharepointChangeListItemEvent) c, c.getTime().getTime());
              exporter.fetchQueue.add(itemChange);
              break;

            case GROUP:
              exporter.fetchQueue.add(new ToFetchGroupChange(changeToken, (SharepointChangeGroupEvent) c, c.getTime().getTime()));
              break;

            // Any other event type is dropped without a task.
            default:
          }
        }
      });

      // The admin list is read in full on every run, so the site-admin document reflects the
      // current admins and not only changed ones.
      sharepointClient.getSiteCollectionAdmins(siteCollectionUrl, userOrLdapGroup -> {
        addSiteAdmin(siteAdmins, userOrLdapGroup);
      });
      createSiteAdminAccessControlDocument(siteAdmins, siteCollection);

      // Update changeToken for next batch
      changeToken.setChangeToken(newChangeTokenStr);
      sharepointMapdb.siteCollectionLastFetchToken.put(siteCollectionUrl, SharepointExporter.GSON.toJson(changeToken));
      stats.numExistingSiteCollections.incrementAndGet();
    } else {
      // New site collection, get all content and data
      if (Boolean.TRUE.equals(siteCollection.getNoIndex())) {
        logger.info("Site collection {} has NoIndex=true therefore this site will not be exported.", siteCollectionUrl);
        stats.numNoIndexSiteCollections.incrementAndGet();
        return;
      }
      exporter.saveSiteCollection(siteCollectionUrl, siteCollection.getObjectIdentity());

      // Built before the crawl, for the same reason as in the incremental branch.
      String changeToken = sharepointClient.buildChangeToken(siteCollectionUrl, siteCollection.getObjectIdentity());
      List<SharepointSite> sites = Lists.newArrayList();
      // A solr client is only needed to index SharePoint Online users
      try (CloudSolrClient solrClient = !SharepointUtil.isSharepointOnline(
          exporter.config.properties().sharepointOnlineAuthProperties()) ? null : new CloudSolrClient.Builder()
          .withZkHost(exporter.exporterMain.getSolrZkHosts()).withZkChroot(exporter.exporterMain.getSolrZkChroot())
          .withConnectionTimeout(10000).withSocketTimeout(60000).build()) {
        // Group membership is rebuilt by reversing each user's group list into this map, keyed by
        // group id.
        Map<String, SharepointGroup> groups = Maps.newHashMap();
        sharepointClient.getUsers(siteCollectionUrl, users -> {
          stats.numUsers.addAndGet(users.size());
          for (SharepointUser userOrLdapGroup : users) {
            String formattedLoginName = SharepointUtil.formatLoginName(userOrLdapGroup.getLoginName());
            if (userOrLdapGroup.getPrincipalType().equals(SharepointPrincipalType.USER)) {
              // Built-in accounts such as those under NT AUTHORITY are skipped before the admin
              // and group checks, so they appear in neither.
              if (userOrLdapGroup.getLoginName().contains("\\") && (formattedLoginName.startsWith("SHAREPOINT\\")
                  || formattedLoginName.startsWith("NT AUTHORITY\\"))) {
                continue;
              }
              // Logins with '@' are indexed as online users only when a Solr client exists.
              if (userOrLdapGroup.getLoginName().contains("@") && solrClient != null) {
                indexSharepointOnlineUser(solrClient, siteCollection.getObjectIdentity(), userOrLdapGroup);
              }
            }
            // Applies to every principal type that was not skipped, not only to users.
            if (userOrLdapGroup.isSiteAdmin()) {
              addSiteAdmin(siteAdmins, userOrLdapGroup);
            }
            for (SharepointGroup group : userOrLdapGroup.getGroups()) {
              if (group.getPrincipalType().equals(SharepointPrincipalType.SHAREPOINT_GROUP)) {
                // The first group object seen for an id collects the members. For example, if
                // users A and B both list group 5, A's copy is kept and B is added to that copy's
                // user list, so there is one document with both users.
                groups.putIfAbsent(group.getId(), group);
                groups.get(group.getId()).getUsers().add(userOrLdapGroup);
              }
            }
          }
        });
        // Counted only after every user batch has been processed.
        stats.numGroups.addAndGet(groups.size());
        groups.values().forEach(group -> {
          indexSharepointGroup(siteCollection.getObjectIdentity(), group);
        });
      } catch (IOException e) {
        logger.error("Could not save users to solr", e);
      }

      if (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.ROLE_DEFINITION)) {
        exporter.saveRoleDefinitions(siteCollection.getObjectIdentity(), sharepointClient.getRoleDefinitions(siteCollectionUrl));
      }

      if (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.SITE)) {
        // The root web is found through the web GUID contained in the site collection's object
        // identity.
        Optional<SharepointSite> siteMetadataForSiteGuid = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl,
            SharepointUtil.getWebGuidFromObjectIdentity(siteCollection.getObjectIdentity()));

        if (siteMetadataForSiteGuid.isPresent()) {
          List<String> subSites = Lists.newArrayList();
          // getTopParentSites fills subSites; when it finds any, the first one replaces the site
          // collection as the source the root site inherits roles from.
          sharepointClient.getTopParentSites(webApplicationUrl, siteCollectionUrl, siteMetadataForSiteGuid.get().getServerRelativeUrl(), subSites);
          String inheritRolesFrom = siteMetadataForSiteGuid.get().getSiteCollectionObjectIdentity();
          if (!subSites.isEmpty()) {
            inheritRolesFrom = subSites.get(0);
          }
          exporter.fetchQueue.add(new ToFetchSite(webApplicationUrl, siteCollectionUrl, siteCollection.getObjectIdentity(),
              Collections.emptySet(), siteMetadataForSiteGuid.get(), Optional.of(inheritRolesFrom)));
        } else {
          logger.error("Could not get metadata for site collection \"{}\", therefore we cannot crawl it.",
              siteCollectionUrl);
        }

        logger.debug("Sites in site collection = {}. Total sites found so far {}.",
            sites.size() - 1, stats.numSites.addAndGet(sites.size()));
      }

      // Written even when no admins were found, which gives a document with an empty member set.
      createSiteAdminAccessControlDocument(siteAdmins, siteCollection);
      exporter.initAllUsersRecord();

      SharepointExporterChangeToken sharepointExporterChangeToken =
          new SharepointExporterChangeToken(changeToken, webApplicationUrl,
              siteCollectionUrl, siteCollection.getObjectIdentity());
      // Saved last, so if any earlier step throws, no token exists and the next run repeats the
      // full pass.
      sharepointMapdb.siteCollectionLastFetchToken.put(siteCollectionUrl, SharepointExporter.GSON.toJson(sharepointExporterChangeToken));
      sharepointMapdb.siteCollections.put(siteCollection.getSharepointObjectGuid(), SharepointExporter.GSON.toJson(siteCollection));
      stats.numNewSiteCollections.incrementAndGet();
    }
  }

  /**
   * Both principal kinds end up in the set as their formatted login name, and the set removes
   * repeats.
   */
  private void addSiteAdmin(Set<String> siteAdmins, SharepointSecurityObject userOrLdapGroup) {
    if (userOrLdapGroup.getPrincipalType().equals(SharepointPrincipalType.SECURITY_GROUP)) {
      siteAdmins.add(SharepointUtil.formatLoginName(userOrLdapGroup.getLoginName()));
    } else {
      String samAccountNameId = SharepointUtil.formatLoginName(userOrLdapGroup.getLoginName());
      siteAdmins.add(samAccountNameId);
    }
  }

  /**
   * Passes a copy of the set so the document does not share the caller's set, which the caller may
   * still be filling.
   */
  private void createSiteAdminAccessControlDocument(Set<String> siteAdmins, SharepointSiteCollection siteCollection) {
    exporter.createAccessControlDocument(SharepointUtil.formatSiteAdminId(siteCollection.getObjectIdentity()), "site-admin",
        siteCollection.getSharepointObjectGuid(), new HashSet<>(siteAdmins), null, null, siteCollection.getObjectIdentity(), null);
  }

  private void indexSharepointGroup(String siteCollectionObjectIdentity, SharepointGroup group) {
    // Members with a null login are dropped, and members of an all-access kind are replaced by the
    // shared all-users token. The HashSet below removes repeats, so several such members give a
    // single entry.
    List<String> users = group.getUsers().stream().filter(user -> user.getLoginName() != null).map(user -> {
      if (SharepointUtil.isGroupWithAllAccessUsers(user.getLoginName())) {
        return "all-users";
      }
      return SharepointUtil.formatLoginName(user.getLoginName());
    }).filter(Objects::nonNull).collect(Collectors.toList());

    // The same formatted id is passed as the document id and again as a later argument, and it
    // matches the id used by the deletion query in export(ToFetchGroupChange).
    String formattedGroupId = SharepointUtil.formatSharepointGroupObjectGuid(siteCollectionObjectIdentity, group.getObjectId());
    exporter.createAccessControlDocument(formattedGroupId, "sharepointGroup", null, new HashSet<>(users), null,
        formattedGroupId, siteCollectionObjectIdentity, true);
  }

  /**
   * Index a SharePoint Online user as a "user-upn" access control document in solr.
   */
  private void indexSharepointOnlineUser(CloudSolrClient solrClient, String siteCollectionObjectIdentity, SharepointUser user) {
    // Only logins containing onmicrosoft.com, in any case, are indexed; other '@' logins are
    // skipped without a log line.
    if (StringUtils.containsIgnoreCase(user.getLoginName(), "onmicrosoft.com")) {
      SolrInputDocument solrDoc = new SolrInputDocument();
      String formattedUpn = StringUtils.upperCase(SharepointUtil.formatLoginName(user.getLoginName()));
      solrDoc.setField("id", formattedUpn);
      solrDoc.setField("type_s", "user-upn");
      Set<String> inbound = Sets.newHashSet(formattedUpn);
      solrDoc.setField("inbound_ss", inbound);
      Set<String> outbound = Sets.newHashSet(formattedUpn);
      // The outbound link to all-users ties each online user to the token that
      // indexSharepointGroup writes for all-access members.
      outbound.add("all-users");
      solrDoc.setField("outbound_ss", outbound);
      solrDoc.setField("_lw_data_source_s", exporter.datasourceId);
      solrDoc.setField("_lw_sharepoint_site_collection_oi_s", siteCollectionObjectIdentity);
      try {
        // The third argument is a commit-within time taken from the configuration. Failures are
        // logged per user and do not stop the loop over the remaining users.
        solrClient.add(exporter.exporterMain.getAccessControlSolrCollection(), solrDoc, exporter.exporterMain.getAclCommitAfter());
      } catch (Exception e) {
        logger.error("Couldn't index to solr", e);
      }
    }
  }
}
