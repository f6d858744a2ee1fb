/*
 * Exports one SharePoint site collection, either as a full crawl or as an incremental pass over
 * its change log. The starting point is chosen in a fixed order: a global changesFrom timestamp,
 * then a manual operation for this URL or for "*", then the change token stored after the last
 * run. An incremental pass turns each new change event into a fetch task on the exporter's
 * fetchQueue. A full crawl indexes users, SharePoint groups and role definitions, then queues the
 * top site for crawling. Both paths write the site-admin access-control document and then store a
 * fresh change token in sharepointMapdb, which the next run reads back.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.ToFetchGroupChange;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.ToFetchListChange;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.ToFetchListItemChange;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.ToFetchSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.ToFetchSiteChange;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.ToFetchSiteCollection;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.ToFetchWebChange;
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
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class SiteCollectionExporter {

    private static final Logger logger = LoggerFactory.getLogger(SiteCollectionExporter.class);

    private final SharepointExporter exporter;
    private final SharepointMapdb sharepointMapdb;
    private final SharepointExportStats stats;
    private final SharepointClient sharepointClient;
    private final Set<SharepointObjectType> includedObjectTypes;

    /**
     * Holds references to the exporter's own mapdb, stats, client and type filter, so state
     * written here is the same state the rest of the exporter reads.
     */
    public SiteCollectionExporter(SharepointExporter exporter) {
        this.exporter = exporter;
        this.sharepointMapdb = exporter.sharepointMapdb;
        this.stats = exporter.stats;
        this.sharepointClient = exporter.sharepointClient;
        this.includedObjectTypes = exporter.includedObjectTypes;
    }

    /**
     * Handles one queued group change. Adds, renames, restores, updates and membership changes
     * re-read the group from the site collection and re-index it in full. A deletion queues an
     * access-control removal instead. Other change types are ignored.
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
                Optional<SharepointGroup> group = this.sharepointClient.getGroup(sharepointExporterChangeToken.getSiteCollectionUrl(), c.getGroupId());
                // A group that can no longer be read is logged and skipped, so its old
                // access-control document is left as it was.
                if (!group.isPresent()) {
                    logger.error("Could not find group with ID " + c.getGroupId() + " in site collection " + sharepointExporterChangeToken.getSiteCollectionUrl());
                    break;
                }
                indexSharepointGroup(sharepointExporterChangeToken.getSiteCollectionObjectIdentity(), group.get());
                break;
            case DELETED_OBJECT:
                // The update carries a Solr query string, type_s:"sharepointGroup" AND
                // _lw_acl_ss:"<id>", where the id uses the same formatted group GUID that
                // indexSharepointGroup writes.
                this.exporter.accessControlQueue.add(new SharepointAccessControlUpdate(String.format("type_s:\"%s\" AND %s:\"%s\"", "sharepointGroup", "_lw_acl_ss", SharepointUtil.formatSharepointGroupObjectGuid(sharepointExporterChangeToken.getSiteCollectionObjectIdentity(), c.getGroupId().intValue())))); //remove access
                break;
            default:
                break;
        }
    }

    /**
     * Crawls one site collection. The previous token picked here decides the path: null means a
     * full crawl, and anything else means reading changes since that token.
     */
    public void export(ToFetchSiteCollection toFetchSiteCollection) {
        String siteCollectionUrl = toFetchSiteCollection.siteCollectionUrl;
        String webApplicationUrl = toFetchSiteCollection.webApplicationUrl;

        // These MDC keys tag log lines on this thread for the rest of this run, and they are not
        // removed here.
        MDC.put("process", "siteCollections");
        MDC.put("siteCollectionUrl", siteCollectionUrl);

        // A manual operation stored for this exact URL takes priority over the wildcard entry "*".
        ManualOperation manualOperation = exporter.sharepointMapdb.manualOperations.get(siteCollectionUrl);
        if (manualOperation == null) {
            manualOperation = exporter.sharepointMapdb.manualOperations.get("*");
        }


        String previousFetchTokenStr;
        // A non-blank changesFrom setting overrides both manual operations and the stored token.
        if (StringUtils.isNotBlank(exporter.exporterMain.getChangesFrom())) {
            logger.info("Detected manually specified changesFrom string: {}", exporter.exporterMain.getChangesFrom());

            // The value must carry a zone offset; a parse failure throws out of this method before
            // any crawling starts.
            OffsetDateTime offsetDateTime = OffsetDateTime.parse(exporter.exporterMain.getChangesFrom(), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            Optional<SharepointSiteCollection> siteCollection = sharepointClient.getSiteCollectionMetadata(siteCollectionUrl);
            if (!siteCollection.isPresent()) {
                logger.warn("Site collection " + siteCollectionUrl + " not available");
                return;
            }
            // The keys match the fields GSON reads into SharepointExporterChangeToken at the later
            // fromJson call, so this map acts as a synthetic stored token that starts at the given
            // time.
            Map<String,String> changeMap = Maps.newHashMap();
            changeMap.put("changeToken", SharepointUtil.formatChangeToken(1, SharepointUtil.getSiteGuidFromObjectIdentity(siteCollection.get().getObjectIdentity()), offsetDateTime));
            changeMap.put("webApplicationUrl", toFetchSiteCollection.webApplicationUrl);
            changeMap.put("siteCollectionUrl", toFetchSiteCollection.siteCollectionUrl);
            changeMap.put("siteCollectionObjectIdentity", siteCollection.get().getObjectIdentity());
            previousFetchTokenStr = SharepointExporter.GSON.toJson(changeMap);


        } else if (manualOperation != null) {
            logger.info("Detected manual op {}", manualOperation);

            // CLEAR emits a delete for the whole site collection and returns without crawling.
            if (manualOperation.getManualOperationTask() == ManualOperation.ManualOperationTask.CLEAR) {
                Optional<SharepointSiteCollection> siteCollection = sharepointClient.getSiteCollectionMetadata(siteCollectionUrl);
                String siteCollectionObjectIdentity;
                // If the site collection can no longer be read, its identity comes from the last
                // stored token; with neither source available, nothing is emitted.
                if (siteCollection.isPresent()) {
                    siteCollectionObjectIdentity = siteCollection.get().getObjectIdentity();
                } else {
                    String storedTokenStr = sharepointMapdb.siteCollectionLastFetchToken.treeMap.get(siteCollectionUrl);
                    if (storedTokenStr == null) {
                        logger.warn("Site collection " + siteCollectionUrl + " not available");
                        return;
                    }
                    siteCollectionObjectIdentity = SharepointExporter.GSON.fromJson(storedTokenStr, SharepointExporterChangeToken.class).getSiteCollectionObjectIdentity();
                }
                exporter.emitSiteCollectionDelete(webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity);
                return;

            } else if (manualOperation.getManualOperationTask() == ManualOperation.ManualOperationTask.INCREMENTAL) {
                // INCREMENTAL builds the same synthetic token as changesFrom, but starts from the
                // timestamp stored with the operation.
                OffsetDateTime offsetDateTime = OffsetDateTime.parse(manualOperation.getTimestampString(), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                Optional<SharepointSiteCollection> siteCollection = sharepointClient.getSiteCollectionMetadata(siteCollectionUrl);
                if (!siteCollection.isPresent()) {
                    logger.warn("Site collection " + siteCollectionUrl + " not available");
                    return;
                }
                Map<String,String> changeMap = Maps.newHashMap();
                changeMap.put("changeToken", SharepointUtil.formatChangeToken(1, SharepointUtil.getSiteGuidFromObjectIdentity(siteCollection.get().getObjectIdentity()), offsetDateTime));
                changeMap.put("webApplicationUrl", toFetchSiteCollection.webApplicationUrl);
                changeMap.put("siteCollectionUrl", toFetchSiteCollection.siteCollectionUrl);
                changeMap.put("siteCollectionObjectIdentity", siteCollection.get().getObjectIdentity());
                previousFetchTokenStr = SharepointExporter.GSON.toJson(changeMap);


            } else if (manualOperation.getManualOperationTask() == ManualOperation.ManualOperationTask.FULL) {
                // FULL discards any stored token so that the full-crawl branch runs below.
                previousFetchTokenStr = null;

            } else if (manualOperation.getManualOperationTask() == ManualOperation.ManualOperationTask.SKIP) {
                return;

            } else {
                throw new SharepointRuntimeException("Unexpected manual operation action: " + manualOperation);
            }

        } else {
            // Without any override, a missing entry yields null and therefore a full crawl.
            previousFetchTokenStr = sharepointMapdb.siteCollectionLastFetchToken.treeMap.get(siteCollectionUrl);
        }
        logger.info("Processing siteCollectionUrl='{}' with lastCrawlToken='{}'", siteCollectionUrl, StringUtils.isBlank(previousFetchTokenStr) ? "[Full Crawl]" : previousFetchTokenStr);

        // Metadata is read again here because some branches above never fetched it; a collection
        // that is unavailable now is skipped on every path.
        Optional<SharepointSiteCollection> optionalSiteCollection = sharepointClient.getSiteCollectionMetadata(siteCollectionUrl);
        if (!optionalSiteCollection.isPresent()) {
            logger.warn("Site collection " + siteCollectionUrl + " not available");
            return;
        }
        // Taxonomies are exported before either crawl path whenever the config enables them.
        if (exporter.config.properties().fetchTaxonomies()) {
            exporter.taxonomyExporter.exportTaxonomies(siteCollectionUrl, webApplicationUrl);
        }

        Set<String> siteAdmins = new HashSet<>();
        SharepointSiteCollection siteCollection = optionalSiteCollection.get();
        // Incremental pass: replay the change log from the stored token.
        if (previousFetchTokenStr != null) {
            SharepointExporterChangeToken changeToken = SharepointExporter.GSON.fromJson(previousFetchTokenStr, SharepointExporterChangeToken.class);
            ChangeApiLogger.log(changeToken);

            //get the changes since last fetch
            String newChangeTokenStr = this.sharepointClient.buildChangeToken(siteCollectionUrl, siteCollection.getObjectIdentity());
            Set<Integer> hashCodes = new HashSet<>();
            // Events arrive in batches through the callback; hashCodes spans all batches of this
            // call, so an event repeated in a later batch is queued only once.
            this.sharepointClient.getChanges(siteCollectionUrl, changeToken.getChangeToken(), sharepointChangeEvents -> {
                for(SharepointChangeEvent c : sharepointChangeEvents){
                    ChangeApiLogger.log(siteCollectionUrl, c);
                    if (!hashCodes.add(c.hashCode())) {
                        logger.info("Skipping previously seen change event {}", c);
                        continue;
                    }

                    switch (c.getEventType()) {
                        case SITE:
                            // Each task carries the old stored token, which holds the site
                            // collection URL and identity, together with the typed event and its
                            // time taken from getTime().
                            ToFetchSiteChange siteChange = new ToFetchSiteChange(changeToken, (SharepointChangeSiteEvent) c, c.getTime().getTime());
                            this.exporter.fetchQueue.add(siteChange);
                            break;
                        case WEB:
                            ToFetchWebChange webChange = new ToFetchWebChange(changeToken, (SharepointChangeWebEvent) c, c.getTime().getTime());
                            this.exporter.fetchQueue.add(webChange);
                            break;
                        case LIST:
                            ToFetchListChange listChange = new ToFetchListChange(changeToken, (SharepointChangeListEvent) c, c.getTime().getTime());
                            this.exporter.fetchQueue.add(listChange);
                            break;
                        case ITEM:
                        // Folder events are handled by the same list-item task as item events.
                        case FOLDER:
                            ToFetchListItemChange itemChange = new ToFetchListItemChange(changeToken, (SharepointChangeListItemEvent) c, c.getTime().getTime());
                            this.exporter.fetchQueue.add(itemChange);
                            break;
                        case GROUP:
                            this.exporter.fetchQueue.add(new ToFetchGroupChange(changeToken, (SharepointChangeGroupEvent) c, c.getTime().getTime()));
                            break;
                        default:
                            break;
                    }
                }
            });

            // update site admin documents

            this.sharepointClient.getSiteCollectionAdmins(siteCollectionUrl, userOrLdapGroup -> {
                addSiteAdmin(siteAdmins, userOrLdapGroup);
            } );
            createSiteAdminAccessControlDocument(siteAdmins, siteCollection);

            // update the stored change token
            changeToken.setChangeToken(newChangeTokenStr);
            sharepointMapdb.siteCollectionLastFetchToken.treeMap.put(siteCollectionUrl, SharepointExporter.GSON.toJson(changeToken));
            stats.inc("numExistingSiteCollections");

        } else {
            // The full-crawl path is the only place NoIndex is checked; returning before a token
            // is stored means the next run tries a full crawl again.
            if (Boolean.TRUE.equals(siteCollection.getNoIndex())) {
                logger.info("Site collection {} has NoIndex=true therefore this site will not be exported.", siteCollectionUrl);
                stats.inc("numNoIndexSiteCollections");
                return;
            }
            exporter.saveSiteCollectionUrlToGuidMapping(siteCollectionUrl, siteCollection.getObjectIdentity());

            // Taken before users, groups and sites are read, and saved only at the end as the
            // starting point for the next incremental pass.
            String changeToken = this.sharepointClient.buildChangeToken(siteCollectionUrl, siteCollection.getObjectIdentity());
            List<SharepointSite> sites = Lists.newArrayList();

            // The client exists only for SharePoint Online; try-with-resources skips close on a
            // null resource. Below, it only decides whether online users are indexed.
            try (CloudSolrClient aclSolrClient = (!SharepointUtil.isSharepointOnline(exporter.config.properties().sharepointOnlineAuthProperties())) ? null : SharepointExporter.createAclSolrClient(exporter.exporterMain)) {
                // Keyed by group ID. Filled from each user's group memberships, so it holds only
                // groups that have at least one user.
                Map<String, SharepointGroup> groups = Maps.newHashMap();
                this.sharepointClient.getUsers(siteCollectionUrl, users -> {
                    stats.inc("numUsers", users.size());
                    for (SharepointUser userOrLdapGroup : users) {
                        String formattedLoginName = SharepointUtil.formatLoginName(userOrLdapGroup.getLoginName());
                        if (userOrLdapGroup.getPrincipalType().equals(SharepointPrincipalType.USER)) {
                            // Built-in SHAREPOINT\ and NT AUTHORITY\ accounts are skipped
                            // entirely, including the admin and group steps below.
                            if (userOrLdapGroup.getLoginName().contains("\\") && (formattedLoginName.startsWith("SHAREPOINT\\") || formattedLoginName.startsWith("NT AUTHORITY\\"))) {
                                //skip automated saved users
                                continue;
                            } else if (userOrLdapGroup.getLoginName().contains("@") && (null != aclSolrClient)) {
                                indexSharepointOnlineUser(siteCollection.getObjectIdentity(), userOrLdapGroup);
                            }
                        }
                        if (userOrLdapGroup.isSiteAdmin()) {
                            addSiteAdmin(siteAdmins, userOrLdapGroup);
                        }
                        for (SharepointGroup group : userOrLdapGroup.getGroups()) {
                            if (group.getPrincipalType().equals(SharepointPrincipalType.SHAREPOINT_GROUP)) {
                                // putIfAbsent keeps the first group object seen for an ID, and
                                // every member is appended to that object's user list. For
                                // example, users A and B both in group 5 end up in the list of the
                                // one group-5 object kept.
                                groups.putIfAbsent(group.getId(), group);
                                groups.get(group.getId()).getUsers().add(userOrLdapGroup);
                            }
                        }
                    }
                });

                // An empty includedObjectTypes set means every type is included.
                if (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.GROUP)) {
                    // App auth indexes every group returned by getGroups. SP2010 indexes only
                    // SHAREPOINT_GROUP principals from getGroups. Otherwise only the groups
                    // derived from user memberships above are indexed.
                    if (exporter.isAppAuth()) {
                        this.sharepointClient.getGroups(siteCollectionUrl, groupBatch -> {
                            stats.inc("sharepointGroupsFromGetGroups", groupBatch.size());
                            for(SharepointGroup group : groupBatch){
                                logger.info("Adding a group: {}", group);
                                indexSharepointGroup(siteCollection.getObjectIdentity(), group);
                            }
                        });
                    } else if (isSp2010()) {
                        // An AtomicLong is used because the callback can only capture an
                        // effectively final variable.
                        AtomicLong numGroups = new AtomicLong(0);
                        this.sharepointClient.getGroups(siteCollectionUrl, spGroups -> {
                            stats.inc("numGroups", spGroups.size());

                            for (SharepointGroup group : spGroups) {
                                if (group.getPrincipalType().equals(SharepointPrincipalType.SHAREPOINT_GROUP)) {
                                    numGroups.incrementAndGet();
                                    indexSharepointGroup(siteCollection.getObjectIdentity(), group);
                                }
                            }
                        });
                        logger.info("SharePoint 2010 Site collection {} has {} sharepoint groups", siteCollectionUrl, numGroups.get());
                    } else {
                        logger.info("Site collection {} has {} sharepoint groups", siteCollectionUrl, groups.size());
                        stats.inc("numGroups", groups.size());
                        groups.values().forEach(group -> indexSharepointGroup(siteCollection.getObjectIdentity(), group));
                    }
                }

            } catch (IOException e) {
                logger.error("Could not save users to solr", e);
            }

            if (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.ROLE_DEFINITION)) {
                exporter.saveRoleDefinitions(siteCollection.getObjectIdentity(), this.sharepointClient.getRoleDefinitions(siteCollectionUrl));
            }

            if (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.SITE)) {
                // kick off the site crawl
                Optional<SharepointSite> siteMetadataForSiteGuid = sharepointClient.getSiteMetadataForSiteGuid(siteCollectionUrl, SharepointUtil.getWebGuidFromObjectIdentity(siteCollection.getObjectIdentity()));
                if (siteMetadataForSiteGuid.isPresent()) {
                    List<String> subSites = Lists.newArrayList();
                    // getTopParentSites fills subSites; when it adds entries, the first one
                    // replaces the site collection identity as the source of inherited roles.
                    sharepointClient.getTopParentSites(webApplicationUrl, siteCollectionUrl, siteMetadataForSiteGuid.get().getServerRelativeUrl(), subSites);
                    String inheritRolesFrom = siteMetadataForSiteGuid.get().getSiteCollectionObjectIdentity();
                    if (!subSites.isEmpty()) {
                        inheritRolesFrom = subSites.get(0);
                    }
                    // The top site starts with an empty set and a given role source; further sites
                    // are fetched from there by the queue.
                    exporter.fetchQueue.add(new ToFetchSite(webApplicationUrl, siteCollectionUrl, siteCollection.getObjectIdentity(), Collections.emptySet(), siteMetadataForSiteGuid.get(), Optional.of(inheritRolesFrom)));
                } else {
                    logger.error("Could not get metadata for site collection \"{}\", therefore we cannot crawl it.", siteCollectionUrl);
                }
                logger.debug("Sites in site collection = {}. Total sites found so far {}.", sites.size() - 1, stats.inc("numSites", sites.size()));
            }


            // create the security document for site admins
            createSiteAdminAccessControlDocument(siteAdmins, siteCollection);

            // record the state of the crawl to the tracker db
            SharepointExporterChangeToken sharepointExporterChangeToken = new SharepointExporterChangeToken(changeToken, webApplicationUrl, siteCollectionUrl, siteCollection.getObjectIdentity());
            // The change token is stored by URL and the site collection JSON by its GUID; the
            // token written here is what the next run reads as previousFetchTokenStr.
            sharepointMapdb.siteCollectionLastFetchToken.treeMap.put(siteCollectionUrl, SharepointExporter.GSON.toJson(sharepointExporterChangeToken));
            sharepointMapdb.siteCollections.treeMap.put(siteCollection.getSharepointObjectGuid(), SharepointExporter.GSON.toJson(siteCollection));

            stats.inc("numNewSiteCollections");
        }
    }

    private boolean isSp2010() {
        return SharepointVersion.SP_2010.equals(this.sharepointClient.getSharepointVersion());
    }

    /**
     * Both branches add the same formatted login name, so the set holds formatted names whatever
     * the principal type. As it is a set, an admin seen twice is stored once.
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
     * Passes a copy of the admin set, so later changes to the caller's set do not reach the
     * document; the ID is derived from the site collection identity.
     */
    private void createSiteAdminAccessControlDocument(Set<String> siteAdmins, SharepointSiteCollection siteCollection) {
        exporter.createAccessControlDocument(SharepointUtil.formatSiteAdminId(siteCollection.getObjectIdentity()), "site-admin",
                siteCollection.getSharepointObjectGuid(), new HashSet<>(siteAdmins), Collections.emptySet(), null, siteCollection.getObjectIdentity(), true, Optional.empty(), Collections.emptyMap());
    }

    /**
     * Members with neither a login name nor a title are dropped. Login names that mark all-access
     * groups become "all-users". Other members use the login name, or the title when the login
     * name is blank, in formatted form.
     */
    private void indexSharepointGroup(String siteCollectionObjectIdentity, SharepointGroup group) {
        List<String> users = group.getUsers().stream().filter(user -> user.getLoginName() != null || user.getTitle() != null).map(user -> {
            if (SharepointUtil.isGroupWithAllAccessUsers(user.getLoginName())) {
                return "all-users";
            } else {
                String userNameToUse = StringUtils.defaultIfBlank(user.getLoginName(), user.getTitle());
                return SharepointUtil.formatLoginName(userNameToUse);
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
        // The formatted GUID serves as both the document ID and a second ID argument, and is the
        // value the deletion query in export(ToFetchGroupChange) matches on.
        String formattedGroupId = SharepointUtil.formatSharepointGroupObjectGuid(siteCollectionObjectIdentity, group.getObjectId().intValue());

        exporter.createAccessControlDocument(
                formattedGroupId,
                "sharepointGroup",
                null,
                new HashSet<>(users),
                null,
                formattedGroupId,
                siteCollectionObjectIdentity,
                true,
                Optional.of(group.getLoginName()),
                Collections.emptyMap()
        );
    }

    private void indexSharepointOnlineUser(String siteCollectionObjectIdentity, SharepointUser user) {
        // Only logins containing onmicrosoft.com, in any case, are indexed; other email-style
        // logins are ignored.
        if (StringUtils.containsIgnoreCase(user.getLoginName(), "onmicrosoft.com")) {
            SolrInputDocument solrDoc = new SolrInputDocument();
            // Upper-casing gives every UPN document the same form of the formatted login name.
            String formattedUpn = StringUtils.upperCase(SharepointUtil.formatLoginName(user.getLoginName()));
            // When ACLs share the content core, the UPN goes into the ACL field; otherwise it
            // becomes the document ID in the separate ACL collection.
            if (exporter.isSameCoreSameField()) {
                solrDoc.setField("_lw_acl_ss", Arrays.asList(formattedUpn));
            } else { // we have a distinct collectionId for acl eg test_acl
                solrDoc.setField("id", formattedUpn);
            }
            solrDoc.setField("_lw_batch_id_s", exporter.exporterMain.getBatchId());
            solrDoc.setField("type_s", "user-upn");
            Set<String> inbound = new HashSet<>();
            inbound.add(formattedUpn);
            solrDoc.setField("inbound_ss", inbound);
            // Outbound links the user to itself and to "all-users", so anything granted to all
            // users also reaches this UPN.
            Set<String> outbound = new HashSet<>(Collections.singletonList(formattedUpn));
            outbound.add("all-users");
            solrDoc.setField("outbound_ss", outbound);
            solrDoc.setField("_lw_data_source_s", exporter.datasourceId);
            solrDoc.setField("_lw_sharepoint_site_collection_oi_s", siteCollectionObjectIdentity);
            solrDoc.setField("_lw_document_type_s", "aclDocument");
            // Queued for the ACL collection rather than written directly, alongside the group and
            // site-admin updates.
            exporter.accessControlQueue.add(new SharepointAccessControlUpdate(solrDoc, exporter.aclCollectionId()));
        }
    }
}
