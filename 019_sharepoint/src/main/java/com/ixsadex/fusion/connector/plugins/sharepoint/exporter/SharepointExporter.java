/*
 * Crawls a SharePoint web application and sends its site collections, sites, lists, list items and
 * attachments to the fetch context, plus access control documents to Solr. export() runs the
 * phases in a fixed order. It first starts the ACL indexer threads that drain accessControlQueue.
 * It then runs three file-backed work queues (site, list, list item), each fully drained by a
 * thread pool before the next begins. Last come the attachment deletes and role inheritance
 * rewrites, which read what the crawl stored. The SharepointMapdb store is shared by every stage:
 * role assignments saved while crawling are looked up later by server-relative URL to work out
 * each document's _lw_acl value.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;
import com.ixsadex.fusion.connector.acls.AclDocumentGenerator;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Content;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.FilesClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.ItemQueryClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointOnlineAuthConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.helper.AttachmentDownloadUrl;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.helper.FileDownloadUrl;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchBase;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchGroupChange;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchList;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchListChange;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchListItemChange;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchListPage;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchSiteChange;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchSiteCollection;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch.ToFetchWebChange;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeSiteEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleDefinition;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.format.URLEncoderFormatter;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointEventType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointListBaseType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.fusion.connector.retry.RetryPolicyUtil;
import com.ixsadex.fusion.connector.solr.SolrUtil;
import com.ixsadex.fusion.connector.solr.compat.SolrCompatibility;
import com.ixsadex.fusion.connector.state.JobStateUtil;
import com.ixsadex.fusion.schema.Builder;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.jodah.failsafe.Failsafe;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.infobip.lib.popout.FileQueue;
import org.mapdb.DBException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Builds each exporter stage and owns the shared state they call back into. Construct it, call
 * export() once, then close(); export() closes the mapdb store, so the instance is not meant to
 * run again.
 */
public class SharepointExporter implements AutoCloseable {

  private static final Logger logger = LoggerFactory.getLogger(SharepointExporter.class);

  /**
   * Page size for the cursor-paged Solr queries over child items and delete candidates; the role
   * inheritance query uses this plus 1000.
   */
  public static final int CHILD_ITEM_BATCH_SIZE = 5000;

  /**
   * Number of list item GUIDs per terms query, and number of attachment ids per delete, in
   * clearUpdatedListItemAttachments.
   */
  public static final int GET_LIST_ITEM_ATTACHMENT_BATCH_SIZE = 500;

  /**
   * Milliseconds before the first "running" status document is written;
   * EXPORTER_STATUS_SERVICE_JOB_DELAY is the gap between later writes.
   */
  public static final long EXPORTER_STATUS_SERVICE_INITIAL_DELAY = 10000;

  public static final long EXPORTER_STATUS_SERVICE_JOB_DELAY = 10000;

  /**
   * ACL documents are buffered per indexer thread and sent to Solr when the buffer reaches this
   * size; any remainder is sent when the thread finishes.
   */
  public static final int ACL_BATCH_SIZE = 1000;

  public static final String DOWNLOAD_FILE_QUERY = "%s/_layouts/15/download.aspx?SourceUrl=%s";

  /**
   * MDC key put on every worker thread so log lines carry the batch id of this run.
   */
  public static final String JOB_RUN_ID = "jobRunId";

  static Gson GSON = new Gson();

  /**
   * True only when Solr ZooKeeper hosts are configured; when false, ACL documents are never
   * queued, no indexer threads start and deleted site collections are not tracked.
   */
  boolean indexToSolr;

  String datasourceId;
  SharepointConfig config;
  SharepointExporterMain exporterMain;
  SharepointMapdb sharepointMapdb;

  TaxonomyExporter taxonomyExporter;

  SharepointExportStats stats;

  SharepointClient sharepointClient;

  ItemQueryClient itemQueryClient;
  FilesClient filesClient;

  File fileDownloadDir;

  /**
   * Hand-off between fetch threads, which add through createAccessControlDocument, and the indexer
   * threads started by runAccessControl, which poll it.
   */
  BlockingQueue<SharepointAccessControlUpdate> accessControlQueue = new LinkedBlockingQueue<>();

  Set<SharepointObjectType> includedObjectTypes;

  /**
   * Keyed by web application URL; runFetcher puts the single configured web application's checker
   * here.
   */
  Map<String, RegexChecker> regexCheckerMap = Maps.newHashMap();

  Map<String, ExtensionChecker> extensionCheckerMap = Maps.newHashMap();

  /**
   * Formatted list item object GUIDs whose attachments must be removed from the content collection
   * after the crawl; filled by deleteListItemAttachmentsFromIndex.
   */
  Set<String> updatedListItemObjectGuids = new HashSet<>();

  /**
   * Empty means every list base type is included; see isIncludedListBaseType.
   */
  Set<SharepointListBaseType> listBaseTypes = new HashSet<>();

  private final File exportDirectory;

  /**
   * True when the store does not record a finished full export, so this run rebuilds the list and
   * list item stores from fresh sinks.
   */
  boolean isFullCrawl;

  AtomicLong attachmentCounter = new AtomicLong(0);

  private final ExecutorService accessControlExecutorService;
  /**
   * Not final because processItemsInQueue creates a new pool for each stage; close() only sees the
   * last one.
   */
  private ExecutorService fetchExecutorService;
  private final ScheduledExecutorService statusExecutorService;
  /**
   * Set once fetching is over, so that indexer threads stop waiting once the queue is empty; until
   * then they keep polling even on empty polls.
   */
  private final AtomicBoolean doneAddingAccessControlDocs = new AtomicBoolean(false);
  private final CloudSolrClient contentSolrClient;
  private final CloudSolrClient aclSolrClient;
  private final ContentFetcher.FetchContext fetchContext;
  /**
   * Host part of the web application URL; it is embedded in every site, list, list item and
   * attachment id built here.
   */
  private final String webappHostName;
  private final Random random = new Random();
  /**
   * Parsed site metadata keyed by site object identity, kept for the parent title and description
   * fields on list items and attachments; holds at most 5000 sites.
   */
  private final Cache<String, Map<String, Object>> siteMetadataCache = CacheBuilder.newBuilder().maximumSize(5000).build();
  private FileQueue<ToFetchBase> siteQueue;
  private FileQueue<ToFetchBase> listItemQueue;
  private FileQueue<ToFetchBase> listQueue;
  private SiteCollectionExporter siteCollectionExporter;
  private SiteExporter siteExporter;
  private ListExporter listExporter;
  private ListItemExporter listItemExporter;
  private RegexChecker regexChecker;
  private WebApplicationConfig webApplicationConfig;

  /**
   * The setup order matters: the export directory must exist before the store is opened, and a
   * forced full crawl wipes the store and the ACL collection before opening. A corrupt store is
   * wiped and reopened instead of failing the run.
   */
  public SharepointExporter(String datasourceId,
                            SharepointConfig config,
                            SharepointClient sharepointClient,
                            ItemQueryClient itemQueryClient,
                            FilesClient filesClient, SharepointExporterMain exporterMain) throws Exception {

    this.datasourceId = datasourceId;
    this.config = config;
    this.exporterMain = exporterMain;
    this.sharepointClient = sharepointClient;
    this.itemQueryClient = itemQueryClient;
    this.filesClient = filesClient;
    this.fetchContext = exporterMain.getFetchContext();


    try {
      // An unparsable web application URL stops construction, because the host is needed for every
      // document id.
      URL url = new URL(config.properties().webApplication().webApplicationUrl());
      this.webappHostName = url.getHost();
    } catch (MalformedURLException e) {
      throw new SharepointRuntimeException(e);
    }

    this.stats = new SharepointExportStats();
    this.accessControlExecutorService = Executors.newFixedThreadPool(this.exporterMain.getNumFetchThreads(),
        new ThreadFactoryBuilder().setNameFormat("accessctl-%d").build());
    this.statusExecutorService = Executors.newSingleThreadScheduledExecutor();
    this.indexToSolr = StringUtils.isNotBlank(exporterMain.getSolrZkHosts());

    this.includedObjectTypes = new HashSet<>();
    // Type names are upper-cased and looked up with Enum.valueOf, so a name that matches no
    // SharepointObjectType throws IllegalArgumentException.
    for (String includedType : this.exporterMain.getIncludedTypes()) {
      this.includedObjectTypes.add(SharepointObjectType.valueOf(StringUtils.upperCase(includedType)));
    }

    this.exportDirectory = new File(exporterMain.getExportDirectoryPath());
    // mkdirs returns false when the directory already exists, so the second message also covers a
    // directory left by an earlier run.
    if (this.exportDirectory.mkdirs()) {
      logger.info("Created export directory: {}", exportDirectory);
    } else {
      logger.info("Found existing export directory: {}", exportDirectory);
    }

    this.fileDownloadDir = new File(this.exportDirectory, "file-export");

    this.contentSolrClient = createContentSolrClient(exporterMain);
    this.aclSolrClient = createAclSolrClient(exporterMain);

    // forceFullCrawl drops all stored crawl state and this datasource's ACL documents, so nothing
    // from earlier runs survives.
    boolean clean = config.properties().webApplication().forceFullCrawl();
    sharepointMapdb = new SharepointMapdb(this.exportDirectory);
    if (clean) {
      sharepointMapdb.clean();
      clearAccessControlSolrCollection();
    }

    try {
      sharepointMapdb.open();
    } catch (DBException.DataCorruption e) {
      logger.warn("Corrupted db detected. Cleaning and running fresh", e);
      sharepointMapdb.clean();
      sharepointMapdb.open();
    }

    // The store records whether a full export has finished; until it does, every run counts as a
    // full crawl and starts the list and list item sinks over.
    this.isFullCrawl = !sharepointMapdb.fullExportIsComplete();
    if (isFullCrawl) {
      // it's a full crawl so create these temp dbs fresh
      sharepointMapdb.createListsSink();
      sharepointMapdb.createListItemsSink();
    }

    // The taxonomy exporter gets this exporter and the same store, so it shares state with the
    // crawl.
    this.taxonomyExporter = new TaxonomyExporter(this, sharepointClient, sharepointMapdb);
  }

  /**
   * Static version for callers that have only a config; true whenever an app client id is set,
   * with no check that the other online auth properties are present.
   */
  public static boolean isAppAuth(SharepointConfig config) {
    return StringUtils.isNotBlank(config.properties().sharepointOnlineAuthProperties().appAuthClientId());
  }

  public boolean isAppAuth() {
    return StringUtils.isNotBlank(config.properties().sharepointOnlineAuthProperties().appAuthClientId());
  }

  /**
   * True when ACL documents go into the content collection, either because no separate ACL
   * collection is set or because it names the same collection. In that mode ACL ids are written to
   * _lw_acl_ss and expanded by AclDocumentGenerator.
   */
  public boolean isSameCoreSameField() {
    return StringUtils.isBlank(exporterMain.getAccessControlSolrCollection()) || StringUtils.equals(exporterMain.getAccessControlSolrCollection(), exporterMain.getSolrCollection());
  }

  /**
   * Example: ACL collection blank and content collection "docs" gives "docs"; ACL collection
   * "acls" gives "acls".
   */
  public String aclCollectionId() {
    return StringUtils.defaultIfBlank(exporterMain.getAccessControlSolrCollection(), exporterMain.getSolrCollection());
  }

  public static CloudSolrClient createContentSolrClient(SharepointExporterMain exporterMain) {
    return createSolrClientImpl(exporterMain.getZkConnectTimeout(), exporterMain.getZkSocketTimeout(),
        exporterMain.getSolrZkHosts(), exporterMain.getSolrZkChroot());
  }

  /**
   * When no separate ACL ZooKeeper hosts are set, the ACL client connects to the content cluster
   * with the content chroot.
   */
  public static CloudSolrClient createAclSolrClient(SharepointExporterMain exporterMain) {
    if (StringUtils.isBlank(exporterMain.getAclZkHosts())) {
      return createSolrClientImpl(exporterMain.getZkConnectTimeout(), exporterMain.getZkSocketTimeout(),
          exporterMain.getSolrZkHosts(), exporterMain.getSolrZkChroot());
    } else {
      return createSolrClientImpl(exporterMain.getZkConnectTimeout(), exporterMain.getZkSocketTimeout(),
          exporterMain.getAclZkHosts(), exporterMain.getAclZkChroot());
    }
  }

  /**
   * StringUtils.split with no separator splits on whitespace, so "zk1:2181 zk2:2181" becomes two
   * hosts. Client creation is retried under the shared retry policy.
   */
  public static CloudSolrClient createSolrClientImpl(int connectTimeout,
                                                     int socketTimeout,
                                                     String solrZkHosts,
                                                     String solrZkChroot) {
    return Failsafe.with(RetryPolicyUtil.RETRY_POLICY).get(
        () -> SolrCompatibility.createSolrClient(
            connectTimeout,
            socketTimeout,
            Arrays.asList(StringUtils.split(solrZkHosts)),
            solrZkChroot
        )
    );
  }

  /**
   * The phase order matters. The ACL indexers must be running before the fetcher fills their
   * queue. Attachment deletes and role inheritance rewrites need the GUIDs and inheritance changes
   * gathered during the crawl. The stats map is written to the store by finish() before the store
   * is closed.
   */
  public Map<String, String> export() throws Exception {
    FatalErrors.remove(config.id());

    sharepointMapdb.printSummary();
    sharepointMapdb.loadManualOperations();

    runAccessControl();

    runFetcher();

    runListItemAttachmentDeletes();

    runRoleInheritanceUpdates();

    Map<String, String> exportMap = stats.toMap();

    sharepointMapdb.finish(exportMap);

    saveExportStatsToJobStateCollection(exportMap);

    sharepointMapdb.close();

    return exportMap;
  }

  /**
   * Stats keys become Solr dynamic text fields, for example "list items indexed" becomes
   * "list_items_indexed_txt". The document always uses id "exporterStats", so each run overwrites
   * the last one in the job state collection.
   */
  private void saveExportStatsToJobStateCollection(Map<String, String> exportMap) {
    SolrInputDocument doc = new SolrInputDocument();
    doc.setField("id", "exporterStats");
    doc.setField("finished_at_l", System.currentTimeMillis());
    doc.setField("finished_at_dt", new Date());
    exportMap.forEach((key, value) -> {
      String newKey = key.replace(" ", "_").toLowerCase(Locale.ROOT) + "_txt";
      doc.setField(newKey, value);
    });
    Failsafe.with(RetryPolicyUtil.RETRY_POLICY).run(() -> {
      SolrUtil.add(
          aclSolrClient,
          config.id() + "_job_state",
          doc,
          100
      );
    });
  }

  /**
   * Returns null rather than an empty list when no "exporterBlob" document exists; otherwise the
   * string values of blob_url_ss from the first match.
   */
  private List<String> getExportBlobUrlsFromJobStateCollection() {
    SolrQuery q = new SolrQuery("id:" + "exporterBlob");
    List<SolrDocument> results = Failsafe.with(RetryPolicyUtil.RETRY_POLICY).get(() -> SolrUtil.query(
        aclSolrClient,
        config.id() + "_job_state",
        q
    ).getResults());
    if (results.isEmpty()) {
      return null;
    } else {
      return results.get(0).getFieldValues("blob_url_ss").stream().map(Object::toString).collect(Collectors.toList());
    }
  }

  /**
   * Builds one ACL document and queues it for the indexer threads; nothing is sent to Solr here.
   * The document's own id is always in inbound_ss, and outbound_ss is written only when
   * hasUniquePermissions is TRUE (null counts as false). Example: id "x:ra" with inbound {"u1"}
   * gives inbound_ss {"x:ra","u1"}.
   */
  protected void createAccessControlDocument(String id, 
                                             String type,
                                             String uniqueId,
                                             Set<String> inbound,
                                             Set<String> outbound,
                                             String objectIdentity,
                                             String siteCollectionObjectIdentity,
                                             Boolean hasUniquePermissions,
                                             Optional<String> label,
                                             Map<String, Object> additionalFields) {
    // With Solr indexing off or ACL fetching disabled, the call does nothing, so no caller needs
    // to check these flags.
    if (!indexToSolr || !config.properties().fetchACLs()) {
      return;
    }
    SolrInputDocument solrDoc = new SolrInputDocument();

    solrDoc.setField("_lw_batch_id_s", exporterMain.getBatchId());
    // In same-core mode the id goes in _lw_acl_ss and AclDocumentGenerator later expands it into
    // the stored ACL documents; otherwise it is the Solr document id.
    if (isSameCoreSameField()) {
      solrDoc.setField("_lw_acl_ss", Arrays.asList(id));
    } else {
      solrDoc.setField("id", id);
    }
    // The shared "all-users" principal is labelled with a fixed placeholder source instead of this
    // datasource's id.
    if (id.equals("all-users")) {
      solrDoc.setField("_lw_data_source_s", "all users placeholder");
    } else if (StringUtils.isNotBlank(datasourceId)) {
      solrDoc.setField("_lw_data_source_s", datasourceId);
    }
    solrDoc.setField("type_s", type);
    if (StringUtils.isNotBlank(uniqueId)) {
      solrDoc.setField("uid_s", uniqueId);
    }

    Set<String> inboundCopy = new HashSet<>(Collections.singletonList(id));
    if (inbound != null && !inbound.isEmpty()) {
      inboundCopy.addAll(inbound);
    }
    solrDoc.setField("inbound_ss", inboundCopy);

    if (Boolean.TRUE.equals(hasUniquePermissions)) {
      Set<String> outboundCopy = new HashSet<>(Collections.singletonList(id));
      if (outbound != null && !outbound.isEmpty()) {
        outboundCopy.addAll(outbound);
      }
      solrDoc.setField("outbound_ss", outboundCopy);
    }

    if (StringUtils.isNotBlank(siteCollectionObjectIdentity)) {
      solrDoc.setField("_lw_sharepoint_site_collection_oi_s", siteCollectionObjectIdentity);
    }

    if (StringUtils.isNotBlank(objectIdentity)) {
      solrDoc.setField("_lw_sharepoint_oi_s", objectIdentity);
    }

    if (label.isPresent() && StringUtils.isNotBlank(label.get())) {
      solrDoc.setField("label_s", label.get());
    }

    // Extra fields are copied last, so they can overwrite any field set above; entries with null
    // values are skipped.
    for (Map.Entry<String, Object> entry : additionalFields.entrySet()) {
      if (entry.getValue() != null) {
        solrDoc.setField(entry.getKey(), entry.getValue());
      }
    }

    solrDoc.setField("_lw_document_type_s", "aclDocument");

    if (config.properties().debug().logAclInserts()) {
      logger.info("Creating access control document {}", solrDoc);
    }
    accessControlQueue.add(new SharepointAccessControlUpdate(solrDoc));
  }

  protected void saveSiteCollectionUrlToGuidMapping(String siteCollectionUrl, String siteCollectionObjectIdentity) {
    sharepointMapdb.siteCollectionUrlToOi.treeMap.put(siteCollectionUrl, siteCollectionObjectIdentity);
  }

  /**
   * Runs only when Solr indexing is on. An empty site collection list is treated as a failed
   * listing rather than as "everything was deleted", so nothing is marked for deletion.
   */
  private void emitDeletedSiteCollections(String webApplicationUrl, Set<String> siteCollections) {
    if (!indexToSolr) {
      return;
    }
    if (siteCollections.isEmpty()) {
      logger.warn("Site collection list is empty. Not checking for emitted site collections.");
      // sanity check: nothing to compare against, so just abort
      return;
    }
    // Collections seen this time are cleared of any pending deletion record, which restarts the
    // grace period if one disappears again later.
    for (String siteCollection : siteCollections) {
      sharepointMapdb.siteCollectionDeletionRecords.treeMap.remove(siteCollection);
    }

    // Walks every site collection ever recorded, so collections missing from the current listing
    // are found even though no fetch refers to them.
    Iterator<Map.Entry<String, String>> siteCollectionToOiIter = sharepointMapdb.siteCollectionUrlToOi.treeMap.entryIterator();
    while (siteCollectionToOiIter.hasNext()) {
      Map.Entry<String, String> nextSiteCollectionToOiEntry = siteCollectionToOiIter.next();
      emitSiteCollectionDeleteIfNeeded(webApplicationUrl, siteCollections, nextSiteCollectionToOiEntry.getKey(), nextSiteCollectionToOiEntry.getValue());
    }
  }

  /**
   * A missing collection is deleted only after it has stayed missing past the configured threshold
   * in hours. Example with a 24 hour threshold: first seen missing at 10:00, a record with that
   * time is stored; checks before 10:00 the next day only log a notice, and the first check after
   * it queues the delete.
   */
  void emitSiteCollectionDeleteIfNeeded(String webApplicationUrl, Set<String> siteCollections, String siteCollectionUrl, String siteCollectionObjectIdentity) {
    if (!siteCollections.contains(siteCollectionUrl)) {
      SiteCollectionDeletionRecord siteCollectionDeletionRecord = sharepointMapdb.siteCollectionDeletionRecords.treeMap.get(siteCollectionUrl);
      if (siteCollectionDeletionRecord == null) {
        siteCollectionDeletionRecord = new SiteCollectionDeletionRecord().setUnavailableSince(LocalDateTime.now()).setSiteCollectionUrl(siteCollectionUrl);
        sharepointMapdb.siteCollectionDeletionRecords.treeMap.put(siteCollectionUrl, siteCollectionDeletionRecord);
      }
      // The time compared is the first time the collection went missing, taken from the stored
      // record, not the time of the current check.
      boolean deleteNow = LocalDateTime.now().isAfter(siteCollectionDeletionRecord.getUnavailableSince().plusHours(exporterMain.getSiteCollectionDeletionThreshold().intValue()));
      if (deleteNow) {
        ChangeApiLogger.logDeleteSiteCollection(siteCollectionUrl, siteCollectionDeletionRecord, exporterMain.getSiteCollectionDeletionThreshold());
        emitSiteCollectionDelete(webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity);
      } else {
        ChangeApiLogger.logNoticeOfDeleteSiteCollection(siteCollectionUrl, siteCollectionDeletionRecord, exporterMain.getSiteCollectionDeletionThreshold());
      }
    } else {
      // The collection is present again, so any pending deletion record is dropped.
      sharepointMapdb.siteCollectionDeletionRecords.treeMap.remove(siteCollectionUrl);
    }
  }

  /**
   * Deletes only ACL documents tagged with this datasource, using a short-lived client. A Solr
   * failure is logged and the constructor carries on.
   */
  private void clearAccessControlSolrCollection() {
    if (!indexToSolr || StringUtils.isBlank(datasourceId)) {
      return;
    }
    try (CloudSolrClient c = createAclSolrClient(exporterMain)) {
      SolrUtil.deleteByQuery(c, aclCollectionId(), "_lw_data_source_s:" + datasourceId + " AND _lw_acl_doc_b:true");
      SolrUtil.commit(c, aclCollectionId(), "Cleared access control collection");
    } catch (SolrServerException | IOException e) {
      logger.error("Could not clear collection.", e);
    }
  }

  /**
   * Runs one stage with a new pool of getNumFetchThreads workers that all drain the same queue,
   * and returns once they have all exited. A worker stops only when a poll finds nothing, no item
   * is being processed by any worker, and the queue is still empty. A busy worker may add more
   * items, so an idle one keeps polling until all are idle.
   */
  private void processItemsInQueue(String stage, FileQueue<ToFetchBase> queue) {
    AtomicInteger numRunningThreads = new AtomicInteger(0);
    this.fetchExecutorService = Executors.newFixedThreadPool(
        this.exporterMain.getNumFetchThreads(),
        new ThreadFactoryBuilder().setNameFormat("fetch-%d").build()
    );
    Stopwatch sw = Stopwatch.createStarted();
    try {
      for (int i = 0; i < this.exporterMain.getNumFetchThreads(); i++) {
        this.fetchExecutorService.submit(() -> {
          try {
            MDC.put(JOB_RUN_ID, exporterMain.getBatchId());
            MDC.put("export-stage", stage);
            while (true) {
              ToFetchBase toFetch = queue.poll();
              // When the poll finds nothing but another worker is busy, the null is still passed
              // to exportFetchItem, which matches no branch and only bumps the running counter;
              // the loop then polls again.
              if (toFetch == null && numRunningThreads.get() == 0 && queue.isEmpty()) {
                // we know there is nothing in the queue and there are no pending tasks
                logger.debug("Fetch thread complete!");
                break;
              }
              exportFetchItem(numRunningThreads, toFetch);
            }

          } catch (Exception e) {
            logger.error("Fetcher thread aborted with exception", e);
          } finally {
            MDC.remove(JOB_RUN_ID);
            MDC.remove("export-stage");
          }
        });
      }
      // shutdown() accepts no new tasks but lets the running workers finish; the wait is capped at
      // eight days.
      fetchExecutorService.shutdown();
      fetchExecutorService.awaitTermination(8, TimeUnit.DAYS);
      logger.info("Stage {} is complete after {}", stage, sw);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      // Runs even after an interrupt, so worker threads never outlive the stage.
      fetchExecutorService.shutdownNow();
    }


  }

  /**
   * Sends each work item to the exporter for its type. The running counter is incremented before
   * the work and decremented in finally, so processItemsInQueue's end test stays correct even when
   * an exporter throws. Exceptions are logged and the item is dropped.
   */
  private void exportFetchItem(AtomicInteger numRunningThreads, ToFetchBase toFetch) {
    try {
      numRunningThreads.incrementAndGet();
      if (toFetch instanceof ToFetchSiteCollection) {
        siteCollectionExporter.export((ToFetchSiteCollection) toFetch);
      } else if (toFetch instanceof ToFetchSite) {
        siteExporter.export((ToFetchSite) toFetch);
      } else if (toFetch instanceof ToFetchList) {
        listExporter.export((ToFetchList) toFetch);
      } else if (toFetch instanceof ToFetchListPage) {
        listItemExporter.export((ToFetchListPage) toFetch);
      } else if (toFetch instanceof ToFetchListItemChange) {
        listItemExporter.export((ToFetchListItemChange) toFetch);
      } else if (toFetch instanceof ToFetchListChange) {
        listExporter.export((ToFetchListChange) toFetch);
      } else if (toFetch instanceof ToFetchSiteChange) {
        siteExporter.export((ToFetchSiteChange) toFetch);
      } else if (toFetch instanceof ToFetchWebChange) {
        siteExporter.export((ToFetchWebChange) toFetch);
      } else if (toFetch instanceof ToFetchGroupChange) {
        siteCollectionExporter.export((ToFetchGroupChange) toFetch);
      }
    } catch (Exception e) {
      logger.error("Fetch {} encountered exception", toFetch, e);
    } finally {
      numRunningThreads.decrementAndGet();
    }
  }

  /**
   * Lists the site collections, drops those the regex filter rejects, handles ones that vanished,
   * then runs the site, list and list item stages in that order. The list and list item stores are
   * built from their sinks only after the stage before them has drained.
   */
  private void runFetchJobs() {
    this.siteQueue = newQueue(SharepointObjectType.SITE.getName());
    this.listQueue = newQueue(SharepointObjectType.LIST.getName());
    this.listItemQueue = newQueue(SharepointObjectType.LIST_ITEM.getName());

    Set<String> siteCollections = sharepointClient.getSiteCollections(this.webApplicationConfig);

    Iterator<String> siteCollectionIter = siteCollections.iterator();
    while (siteCollectionIter.hasNext()) {
      String siteCollectionUrl = siteCollectionIter.next();
      // Removal goes through the iterator, which edits the set while walking it; excluded
      // collections are then never deleted from the index either, since they are absent from the
      // set passed below.
      if (regexChecker.apply(() -> siteCollectionUrl).failed()) {
        logger.info("Site collection {} is outside of regex filter. Skipping.", siteCollectionUrl);
        stats.inc("numExcludedSiteCollections");
        siteCollectionIter.remove();
      }
    }

    // Called before and after the stages: the first call clears records for collections that are
    // present, the second takes the listing again through the threshold check.
    emitDeletedSiteCollections(webApplicationConfig.webApplicationUrl(), siteCollections);

    AtomicInteger numScs = new AtomicInteger();
    siteCollections.forEach(siteCollectionUrl -> {
      stats.inc("numSiteCollections");
      addToSiteQueue(new ToFetchSiteCollection(this.webApplicationConfig.webApplicationUrl(), siteCollectionUrl));

      // Logs progress every 1000 site collections.
      if (numScs.incrementAndGet() % 1000 == 0) {
        logger.info("Fetching the list of site collections. So far found {} site collections.", numScs.get());
      }
    });

    // sites first
    processItemsInQueue(SharepointObjectType.SITE.getName(), siteQueue);

    // create the list db and run the tasks
    sharepointMapdb.createListsFromSink();
    processItemsInQueue(SharepointObjectType.LIST.getName(), listQueue);

    // create the list item db and run the tasks
    sharepointMapdb.createListItemsFromSink();
    processItemsInQueue(SharepointObjectType.LIST_ITEM.getName(), listItemQueue);

    // handle site collections that we can't find
    emitDeletedSiteCollections(webApplicationConfig.webApplicationUrl(), siteCollections);

  }

  /**
   * Each stage queue lives as files under the export directory under the given name, and
   * restoreFromDisk(false) means entries left by an earlier run are not loaded.
   */
  private FileQueue<ToFetchBase> newQueue(String s) {
    return FileQueue.synced()
        .folder(exportDirectory.toPath())
        .restoreFromDisk(false)
        .name(s)
        .build();
  }

  /**
   * Sets up the per-run filters and exporters, runs all fetch stages, then tells the ACL indexers
   * no more documents are coming and waits up to eight days for them to drain the queue. Status
   * writes stop only after that.
   */
  private void runFetcher() {

    this.statusExecutorService.scheduleWithFixedDelay(
        () -> insertCountersToJobState("running"),
        EXPORTER_STATUS_SERVICE_INITIAL_DELAY, EXPORTER_STATUS_SERVICE_JOB_DELAY, TimeUnit.MILLISECONDS);

    this.siteCollectionExporter = new SiteCollectionExporter(this);
    this.siteExporter = new SiteExporter(this);
    this.listExporter = new ListExporter(this);
    this.listItemExporter = new ListItemExporter(this);

    stats.fetcherStopwatch = Stopwatch.createStarted();

    // Base type names are upper-cased and parsed with Enum.valueOf, so an unknown name throws
    // here.
    for (String baseTypeStr : exporterMain.getIncludedListBaseTypes()) {
      listBaseTypes.add(SharepointListBaseType.valueOf(StringUtils.upperCase(baseTypeStr)));
    }

    this.webApplicationConfig = config.properties().webApplication();

    // Configured inclusive regexes are copied into a new set, so the extra patterns generated from
    // restrict-to-specific-items settings do not change the config.
    Set<String> inclusiveRegexesSet = new HashSet<>();
    if (this.webApplicationConfig.inclusiveRegexes() != null) {
      inclusiveRegexesSet.addAll(this.webApplicationConfig.inclusiveRegexes());
    }

    SharepointUtil.generateInclusiveRegexesFromRestrictToSpecificItems(
        inclusiveRegexesSet,
        this.webApplicationConfig);

    RegexConfig regexConfig = Builder.create(RegexConfig.class)
        .set(RegexConfig::regexConfig, Builder.create(RegexConfig.Properties.class)
            .set(RegexConfig.Properties::exclusiveRegexes, this.webApplicationConfig.exclusiveRegexes())
            .set(RegexConfig.Properties::inclusiveRegexes, inclusiveRegexesSet)
            .get())
        .get();

    ExtensionConfig extensionConfig = Builder.create(ExtensionConfig.class)
        .set(ExtensionConfig::extensionConfig, Builder.create(ExtensionConfig.Properties.class)
            .set(ExtensionConfig.Properties::excludedFileExtensions, explodeExtensions(this.webApplicationConfig.excludedFileExtensions()))
            .set(ExtensionConfig.Properties::includedFileExtensions, explodeExtensions(this.webApplicationConfig.includedFileExtensions()))
            .get())
        .get();

    // This checker filters site collection URLs in runFetchJobs; the map entry makes it available
    // to the per-type exporters.
    this.regexChecker = new RegexChecker(regexConfig.regexConfig());
    this.regexCheckerMap.put(this.webApplicationConfig.webApplicationUrl(), this.regexChecker);

    ExtensionChecker extensionChecker = new ExtensionChecker(extensionConfig.extensionConfig());
    this.extensionCheckerMap.put(this.webApplicationConfig.webApplicationUrl(), extensionChecker);

    runFetchJobs();

    doneAddingAccessControlDocs.set(true);
    this.accessControlExecutorService.shutdown();

    try {
      this.accessControlExecutorService.awaitTermination(8, TimeUnit.DAYS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    this.statusExecutorService.shutdownNow();
  }

  /**
   * Writes a status document with the current counters to the content cluster; runFetcher calls it
   * every few seconds with "running" and close() calls it with "complete".
   */
  public void insertCountersToJobState(String state) {
    SolrInputDocument exporterStateDoc = new SolrInputDocument();
    exporterStateDoc.setField("state_s", state);
    exporterStateDoc.setField("last_status_on_l", System.currentTimeMillis());
    JobStateUtil.insertCountersToJobState(contentSolrClient, RetryPolicyUtil.RETRY_POLICY, config.id(), exporterStateDoc, stats.counters);
  }

  /**
   * Each configured entry may hold several comma-separated extensions, for example
   * {"pdf,docx","txt"} becomes {"pdf","docx","txt"}. A null set stays null.
   */
  private Set<String> explodeExtensions(Set<String> exts) {
    if (exts == null) {
      return null;
    }
    Set<String> result = new HashSet<>();
    for (String ext : exts) {
      // each entry may hold several comma separated extensions
      result.addAll(Arrays.asList(ext.split(",")));
    }
    return result;
  }

  /**
   * Starts the indexer tasks that move queued ACL documents into Solr. They are submitted to a
   * pool sized by the fetch thread count, so tasks beyond that size wait for a free thread. Each
   * task keeps its own batch and AclDocumentGenerator.
   */
  private void runAccessControl() {
    if (!indexToSolr) {
      return;
    }
    for (int i = 0; i < exporterMain.getNumAccessControlIndexerThreads(); i++) {
      final AclDocumentGenerator aclDocumentGenerator = new AclDocumentGenerator(this.aclSolrClient, aclCollectionId());
      this.accessControlExecutorService.submit(() -> {
        try {
          MDC.put(JOB_RUN_ID, exporterMain.getBatchId());
          List<SolrInputDocument> batch = Lists.newArrayList();
          try {
            SharepointAccessControlUpdate solrAccessControlUpdate;
            // The loop keeps going while items arrive or fetching is unfinished. Each empty poll
            // waits up to 1.5 seconds, so after doneAddingAccessControlDocs is set a thread exits
            // within one poll once the queue is empty.
            while (((solrAccessControlUpdate = accessControlQueue.poll(1500, TimeUnit.MILLISECONDS)) != null) || !doneAddingAccessControlDocs.get()) {
              try {
                if (solrAccessControlUpdate == null) {
                  continue;
                }
                MDC.put("process", "accessControl");
                final SolrInputDocument solrInputDocument = solrAccessControlUpdate.getInputDocument();
                if (solrInputDocument != null) {
                  logger.trace("Processing access control doc {}", solrInputDocument.getField("id"));
                  int numSoFar = (int) stats.inc("numAccessControlDocs");
                  if (numSoFar % 1000 == 0) {
                    logger.info("Indexed {} access control docs so far", numSoFar);
                  }
                  // In same-core mode one queued document can expand into several ACL documents,
                  // so a batch can exceed ACL_BATCH_SIZE before it is flushed.
                  if (isSameCoreSameField()) { // If content solr col equals acl collection then add the virtual acl document(s) to the content collection
                    batch.addAll(aclDocumentGenerator.createAclDocuments(solrInputDocument, "_lw_acl_ss"));
                  } else {
                    batch.add(solrInputDocument);
                  }
                  if (batch.size() >= ACL_BATCH_SIZE) {
                    SolrUtil.add(aclSolrClient, aclCollectionId(), batch, exporterMain.getAclCommitAfter());
                    batch.clear();
                  }
                } else if (StringUtils.isNotBlank(solrAccessControlUpdate.getDeleteQuery())) {
                  logger.info("Running delete query from fetch queue: {}", solrAccessControlUpdate.getDeleteQuery());
                  aclSolrClient.deleteByQuery(aclCollectionId(), solrAccessControlUpdate.getDeleteQuery(), exporterMain.getAclCommitAfter());
                }
              } catch (SolrServerException e) {
                logger.error("Failed to index access control document to solr", e);
              }
            }
            // Sends what is left of the batch after the loop ends, so a final partial batch is not
            // lost.
            if (!batch.isEmpty()) {
              SolrUtil.add(aclSolrClient, aclCollectionId(), batch, exporterMain.getAclCommitAfter());
              batch.clear();
            }
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          } catch (Exception e) {
            logger.error("Could not run access control", e);
          }
        } catch (Exception e) {
          logger.error("Access control indexer thread failed", e);

        } finally {
          MDC.remove(JOB_RUN_ID);
        }
        logger.debug("Finished with access document processing");
      });
    }
  }

  /**
   * Marks ACL input done and force-stops all pools, so it also ends a run that was interrupted
   * partway. The mapdb store is closed by export(), not here.
   */
  @Override
  public void close() throws Exception {
    insertCountersToJobState("complete");

    doneAddingAccessControlDocs.set(true);
    if (this.accessControlExecutorService != null && !this.accessControlExecutorService.isShutdown()) {
      this.accessControlExecutorService.shutdownNow();
    }
    if (this.fetchExecutorService != null && !this.fetchExecutorService.isShutdown()) {
      this.fetchExecutorService.shutdownNow();
    }
    if (this.statusExecutorService != null && !this.statusExecutorService.isShutdown()) {
      this.statusExecutorService.shutdownNow();
    }

    sharepointClient.close();

    if (aclSolrClient != null) {
      aclSolrClient.close();
    }

    if (contentSolrClient != null) {
      contentSolrClient.close();
    }
  }

  /**
   * Records the item so its old attachment documents are deleted after the crawl. Skipped when no
   * content collection is set, or when the included base types are restricted and do not include
   * GENERICLIST.
   */
  public void deleteListItemAttachmentsFromIndex(SharepointListItem listItem) {
    if (StringUtils.isBlank(exporterMain.getSolrCollection()) ||
        (!exporterMain.getIncludedListBaseTypes().isEmpty() && !exporterMain.getIncludedListBaseTypes().contains(SharepointListBaseType.GENERICLIST.name()))) {
      return;
    }
    updatedListItemObjectGuids.add(SharepointUtil.formatListItemObjectGUID(listItem.getListGuid(), listItem.getItemId()));
  }

  /**
   * Uses its own short-lived content client. Any failure is logged and does not stop the rest of
   * export().
   */
  private void runListItemAttachmentDeletes() {
    if (StringUtils.isBlank(exporterMain.getSolrCollection())) {
      logger.info("No need to run list item attachment deletes because solr collection is not specified");
      return;
    }
    if (updatedListItemObjectGuids.isEmpty()) {
      return;
    }
    try (CloudSolrClient contentSolrClient = createContentSolrClient(exporterMain)) {
      contentSolrClient.setDefaultCollection(exporterMain.getSolrCollection());
      clearUpdatedListItemAttachments(contentSolrClient);
    } catch (Exception e) {
      logger.error("Could not do incremental deletes of list item keys.", e);
    }
  }

  /**
   * Walks the recorded GUIDs in groups of 500, runs one terms query per group for attachment
   * documents of this datasource, and deletes the found ids in groups of 500. Example: 1200 GUIDs
   * give queries for 500, 500 and 200.
   */
  private void clearUpdatedListItemAttachments(CloudSolrClient contentSolrClient) throws SolrServerException, IOException {
    Iterator<String> iter = updatedListItemObjectGuids.iterator();

    List<String> itemsToCheck = Lists.newArrayList();
    List<String> idsToDelete = Lists.newArrayList();
    int deletedSoFar = 0;
    int count = 0;
    SolrQuery query = new SolrQuery();
    query.addFilterQuery("_lw_data_source_s:\"" + datasourceId + "\"");
    query.addFilterQuery("_lw_sp_object_type_s:attachment");
    query.setRows(GET_LIST_ITEM_ATTACHMENT_BATCH_SIZE);
    query.setFields("id");
    query.set("cache", false);
    while (iter.hasNext()) {
      String next = iter.next();
      itemsToCheck.add(next);
      count++;

      // The !iter.hasNext() test flushes the last, shorter group; without it, the final GUIDs
      // would never be checked.
      if (itemsToCheck.size() >= GET_LIST_ITEM_ATTACHMENT_BATCH_SIZE || !iter.hasNext()) {
        // time to flush itemsToCheck to idsToDelete since we have enough in the buffer (500) or this is the last batch

        // build query
        query.setQuery("{!terms f=_lw_sharepoint_listitem_guid_ss}" + StringUtils.join(itemsToCheck, ","));

        // query solr
        QueryResponse resp = SolrUtil.query(contentSolrClient, exporterMain.getSolrCollection(), query);

        logger.info("Checking for batch of {} updated list item attachments on {}/{} with q={}, numResults={}",
            itemsToCheck.size(), count, updatedListItemObjectGuids.size(), query, resp.getResults().getNumFound());
        for (SolrDocument sd : resp.getResults()) {
          idsToDelete.add((String) sd.getFieldValue("id"));
        }
        itemsToCheck.clear();
      }

      // The && binds tighter than ||, so a final partial delete happens only when ids are pending,
      // and a full buffer is deleted at any time.
      if (idsToDelete.size() >= GET_LIST_ITEM_ATTACHMENT_BATCH_SIZE || !iter.hasNext() && !idsToDelete.isEmpty()) {
        // time to delete because we have enough in idsToDelete (500) or this is the last batch

        logger.info("Deleting batch of {} attachments. Deleted so far: {}", idsToDelete.size(), (deletedSoFar += idsToDelete.size()));
        contentSolrClient.deleteById(exporterMain.getSolrCollection(), idsToDelete);
        idsToDelete.clear();
      }

    }

    if (deletedSoFar > 0) {
      SolrUtil.commit(contentSolrClient, config.collectionId(), "Saving clearUpdatedListItemAttachments result");
    }
  }

  /**
   * Finds every indexed item whose _lw_sharepoint_listitem_guid_ss holds the given folder GUID.
   * Since emitListItem stores every ancestor folder GUID there, this covers all descendants. Each
   * id goes to the consumer with its parsed item id. Paging uses a Solr cursor sorted by the
   * unique id, 5000 rows a page.
   */
  public void processChildItems(
      String siteObjectIdentity,
      String listGuid,
      String listItemGuid,
      Consumer<FolderRename> folderRenameConsumer) {
    try {
      StringBuilder queryGetFileRef = new StringBuilder()
          .append("_lw_sharepoint_site_oi_ss").append(":").append(ClientUtils.escapeQueryChars(siteObjectIdentity)).append(" AND ")
          .append("_lw_list_guid_s").append(":").append(ClientUtils.escapeQueryChars(listGuid)).append(" AND ")
          .append("_lw_sharepoint_listitem_guid_ss").append(":").append(ClientUtils.escapeQueryChars(listItemGuid));

      SolrQuery queryGetFileRefSq = new SolrQuery();
      queryGetFileRefSq.set("q", queryGetFileRef.toString());
      queryGetFileRefSq.set("rows", CHILD_ITEM_BATCH_SIZE);
      queryGetFileRefSq.set("sort", "id asc");
      queryGetFileRefSq.setFields("id");
      queryGetFileRefSq.set("cache", false);

      // "*" starts a Solr cursor; the loop ends when Solr returns the same cursor mark it was
      // given, which means no more results.
      String cursorMark = "*";
      // a folder rename can happen on a folder object or a file object. if it's a rename on a folder object then this routine needs to be
      // run. if it is on a file object, then we only need to update the file object
      AtomicInteger idCount = new AtomicInteger();
      boolean done = false;
      while (!done) {
        queryGetFileRefSq.set("cursorMark", cursorMark);
        QueryResponse qr = SolrUtil.query(contentSolrClient, exporterMain.getSolrCollection(), queryGetFileRefSq);
        String nextCursorMark = qr.getNextCursorMark();

        for (SolrDocument sd : qr.getResults()) {
          String nextItemSolrId = (String) sd.getFirstValue("id");
          int nextItemId = SharepointUtil.getListItemIdFromId(nextItemSolrId);
          // An id with no item number aborts the whole walk; the exception is caught below and
          // logged, so later children are not reported.
          if (nextItemId == -1) {
            throw new SharepointRuntimeException("Could not extract itemID from ID " + nextItemSolrId);
          }

          folderRenameConsumer.accept(new FolderRename(nextItemSolrId, nextItemId));
        }

        if (cursorMark.equals(nextCursorMark)) {
          done = true;
        } else {
          // The count grows by the full page size each page, so the logged figure is pages times
          // 5000, not the exact number of documents.
          logger.info("Getting child items for folder site={}, list={}, listItem={} is at {} records",
              siteObjectIdentity, listGuid, listItemGuid, idCount.addAndGet(CHILD_ITEM_BATCH_SIZE));
        }
        cursorMark = nextCursorMark;
      }
    } catch (Exception e) {
      logger.error("Could not do incremental folder renames.", e);
    }
  }

  /**
   * Stores the site collection's role definitions as JSON and queues one ACL document per
   * definition with id "<siteCollectionOi>:rdef:<id>". The documents are marked not unique, so
   * they get no outbound field.
   */
  public void saveRoleDefinitions(String siteCollectionObjectIdentity, List<SharepointRoleDefinition> roleDefinitions) {
    stats.inc("numRoleDefinitions", roleDefinitions.size());
    sharepointMapdb.roleDefinitions.treeMap.put(siteCollectionObjectIdentity, GSON.toJson(roleDefinitions));

    for (SharepointRoleDefinition roleDefinition : roleDefinitions) {
      String roleDefOi = siteCollectionObjectIdentity + ":rdef:" + roleDefinition.getId();
      String description = roleDefinition.getDescription();
      Map<String, Object> props = Maps.newHashMap();
      if (StringUtils.isNotBlank(description)) {
        props.put("description_s", description);
      }

      createAccessControlDocument(roleDefOi, SharepointObjectType.ROLE_DEFINITION.getName(), roleDefOi,
          Collections.emptySet(), Collections.emptySet(), roleDefOi, siteCollectionObjectIdentity,
          false, Optional.of(roleDefinition.getName()), props);
    }
  }

  public void saveInheritsRolesFrom(String guid, String inheritsRolesFrom) {
    sharepointMapdb.inheritsRolesFrom.treeMap.put(guid, inheritsRolesFrom);
  }

  /**
   * Reduces the role assignments to a set of principal ids. Null members, Limited Access
   * assignments and principal types other than SharePoint group, user, security group or
   * distribution list are skipped. The site collection principal "sa-<siteCollectionOi>" is always
   * added. The set is stored under objectGuid, and serverRelativeUrl is mapped to objectGuid,
   * which is what getInheritedPermissions searches.
   */
  public void saveRoleAssignments(String siteCollectionObjectIdentity, String objectGuid, List<SharepointRoleAssignment> roleAssignments, SharepointObjectType objectType, String url, String serverRelativeUrl) {
    stats.inc("numRoleAssignments", roleAssignments.size());
    Set<String> usersAndGroups = new HashSet<>();
    roleAssignments.forEach(ra -> {
      if (ra.getMember() == null) {
        logger.info("Skipping role assignment because member is null: {}", ra);
      } else if (!ra.isNotLimitedAccess()) { // e.g., 'Limited Access' role assignment that isn't necessary to include
        logger.info("Skipping role assignment because ra is Limited Access: {}", ra);
      } else if (SharepointPrincipalType.SHAREPOINT_GROUP.equals(ra.getMember().getPrincipalType())) {
        long sharepointGroupId = SharepointUtil.getSharepointGroupIdFromObjectIdentity(ra.getMember().getId());
        usersAndGroups.add(SharepointUtil.formatSharepointGroupObjectGuid(siteCollectionObjectIdentity, sharepointGroupId));
      } else if ((SharepointPrincipalType.USER.equals(ra.getMember().getPrincipalType()) ||
          SharepointPrincipalType.SECURITY_GROUP.equals(ra.getMember().getPrincipalType()) ||
          SharepointPrincipalType.DISTRIBUTION_LIST.equals(ra.getMember().getPrincipalType())) && ra.getMember() != null &&
          ra.getMember().getLoginName() != null) {
        // Principals that stand for all users collapse into the shared "all-users" id, which
        // createAccessControlDocument tags with a placeholder datasource.
        if (SharepointUtil.isGroupWithAllAccessUsers(ra.getMember().getLoginName())) {
          usersAndGroups.add("all-users");
        } else {
          usersAndGroups.add(SharepointUtil.formatLoginName(ra.getMember().getLoginName()));
        }
      }
    });
    usersAndGroups.add(String.format("sa-%s", siteCollectionObjectIdentity));

    logger.debug("Adding users and groups to objectGuid={}, usersAndGroups={}", objectGuid, usersAndGroups);
    sharepointMapdb.roleAssignments.treeMap.put(objectGuid, GSON.toJson(usersAndGroups));
    // This URL-to-GUID map is what setAcls uses to find the nearest object with its own
    // assignments, so an object never saved here can only inherit from a parent path.
    sharepointMapdb.roleAssignmentsByServerUrl.treeMap.put(serverRelativeUrl, objectGuid);

    // object.role.assignment.id (set to <object.id>:ra)
    String roleAssignmentId = objectGuid + ":ra";
    Map<String, Object> additionalParams = Maps.newHashMap();
    if (StringUtils.isNotBlank(url)) {
      additionalParams.put("url_s", url);
    }
    if (StringUtils.isNotBlank(serverRelativeUrl)) {
      additionalParams.put("server_relative_url_s", serverRelativeUrl);
    }
    additionalParams.put("object_type_s", objectType.getName());
    // The ACL document id is objectGuid + ":ra", matching the "<guid>:ra" value that setAcls
    // writes into _lw_acl on content documents.
    createAccessControlDocument(roleAssignmentId, "roleAssignment", roleAssignmentId, usersAndGroups, Collections.emptySet(), objectGuid, siteCollectionObjectIdentity, false, Optional.empty(), additionalParams);
  }

  /**
   * Pairs an ACL document id with its site collection identity; equality covers both fields, so an
   * object returned on several cursor pages is updated once.
   */
  public static class RoleObjToUpdate {
    public String siteCollectionOi;
    public String id;

    public RoleObjToUpdate(String siteCollectionOi, String id) {
      this.siteCollectionOi = siteCollectionOi;
      this.id = id;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      RoleObjToUpdate that = (RoleObjToUpdate) o;
      return Objects.equals(siteCollectionOi, that.siteCollectionOi) && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
      return Objects.hash(siteCollectionOi, id);
    }

    @Override
    public String toString() {
      return MoreObjects
          .toStringHelper(this)
          .add("siteCollectionOi", siteCollectionOi)
          .add("id", id)
          .toString();
    }
  }

  /**
   * For each stored inheritance change, finds the ACL documents still tied to the old role
   * assignment and rewrites their _lw_acl_ss to the new one with a Solr atomic "set" update. The
   * new inheritance is also recorded in the store. Changes are handled in RoleInheritanceChange's
   * natural order, since they are copied into a TreeSet.
   */
  private void runRoleInheritanceUpdates() {
    // This local client shadows the aclSolrClient field for the block.
    try (CloudSolrClient aclSolrClient = createAclSolrClient(exporterMain)) {
      aclSolrClient.setDefaultCollection(exporterMain.getSolrCollection());

      SortedSet<RoleInheritanceChange> roleInheritanceChanges = new TreeSet<>(sharepointMapdb.roleInheritanceChanges.treeMap.values());

      logger.info("Found {} possible role inheritance updates to check for in the solr collection {}",
          roleInheritanceChanges.size(), exporterMain.getSolrCollection());
      for (RoleInheritanceChange roleInheritanceChange : roleInheritanceChanges) {
        String uniqueId = roleInheritanceChange.getUniqueId();
        boolean currentlyHasUniqueRoleAssignments = roleInheritanceChange.uniqueRoleAssignments;

        StringBuilder querySb = new StringBuilder();
        // get inheritedFromGuid
        String parentInheritedRolesFrom = roleInheritanceChange.getInheritsRolesFrom().orElse(roleInheritanceChange.siteCollectionObjectIdentity);

        String newIr;
        // Scenario 1, unique to inherited: documents pointing at "<uniqueId>:ra" move to the
        // parent. Example: uniqueId "X", parent "P" gives query _lw_acl_ss:"X:ra" and new value
        // "P:ra".
        if (!currentlyHasUniqueRoleAssignments) {
          // scenario 1 - inheritedFromGuid = "back to site collection" (set to site collection ra)
          stats.inc("numRoleInheritanceToggledTrueToFalse");
          querySb.append("_lw_acl_ss").append(":\"").append(uniqueId);
          if (!StringUtils.endsWith(uniqueId, ":ra")) {
            querySb.append(":ra");
          }
          querySb.append("\"");
          newIr = parentInheritedRolesFrom;
        } else {
          // scenario 2 - inheritedFromGuid = "stops inheriting"
          stats.inc("numRoleInheritanceToggledFalseToTrue");
          querySb.append("_lw_acl_ss").append(":\"").append(parentInheritedRolesFrom);
          if (!StringUtils.endsWith(parentInheritedRolesFrom, ":ra")) {
            querySb.append(":ra");
          }
          querySb.append("\" AND ").append("(")
              .append("_lw_sharepoint_site_collection_oi_s").append(":\"").append(uniqueId).append("\" OR ")
              .append("_lw_sharepoint_site_oi_ss").append(":\"").append(uniqueId).append("\" OR ")
              .append("_lw_list_guid_s").append(":\"").append(uniqueId).append("\" OR ")
              .append("_lw_sharepoint_listitem_guid_ss").append(":\"").append(uniqueId).append("\")");
          newIr = uniqueId;
        }
        // Restricting to this datasource keeps other sources in a shared collection from being
        // rewritten.
        querySb.append(" AND ").append("_lw_data_source_s").append(":\"").append(datasourceId).append("\"");

        SolrQuery query = new SolrQuery();
        query.set("q", querySb.toString());
        query.setRows(CHILD_ITEM_BATCH_SIZE + 1000);
        query.setFields("id", "_lw_object_identity_s", "_lw_sharepoint_site_collection_oi_s");
        query.set("cache", false);
        // A Solr cursor needs a sort on the unique key, which is why the results are ordered by
        // id.
        query.setSort(SolrQuery.SortClause.asc("id"));

        Set<RoleObjToUpdate> roleObjsToUpdate = new HashSet<>();
        String cursorMark = "*";
        boolean done = false;
        while (!done) {
          query.set("cursorMark", cursorMark);
          QueryResponse qr = SolrUtil.query(aclSolrClient, aclCollectionId(), query);
          String nextCursorMark = qr.getNextCursorMark();

          for (SolrDocument sd : qr.getResults()) {
            roleObjsToUpdate.add(new RoleObjToUpdate((String) sd.getFirstValue("_lw_sharepoint_site_collection_oi_s"), (String) sd.getFirstValue("id")));
          }

          if (cursorMark.equals(nextCursorMark)) {
            done = true;
          } else {
            logger.info("Obtaining inherited permissions for {} is at {} records", uniqueId, roleObjsToUpdate.size());
          }
          cursorMark = nextCursorMark;
        }


        logger.info("Acl inheritance update - type={}, uniqueId={}, timestamp={}, query={}, docsAffected={}",
            roleInheritanceChange.type, uniqueId, roleInheritanceChange.timestamp, querySb, roleObjsToUpdate.size());

        Map<String, Object> setIr = Maps.newHashMap();
        // Adds the ":ra" suffix only when it is missing, so a parent id that already ends in ":ra"
        // is not doubled.
        if (!StringUtils.endsWith(newIr, ":ra")) {
          newIr += ":ra";
        }
        setIr.put("set", newIr);
        for (RoleObjToUpdate roleObjToUpdate : roleObjsToUpdate) {
          String objectGuid = SharepointUtil.roleAssignmentInheritGuid(roleObjToUpdate);
          SolrInputDocument updateDoc = new SolrInputDocument();
          updateDoc.addField("id", roleObjToUpdate.id);
          updateDoc.addField("_lw_acl_ss", setIr);

          logger.info("Acl ID update: nextUpdateRecord.id={}, nextUpdateRecord.siteCollectionOi={}, objectGuidToUpdate={}, _lw_acl_ss={}",
              roleObjToUpdate.id, roleObjToUpdate.siteCollectionOi, objectGuid, newIr);

          SolrUtil.add(aclSolrClient, aclCollectionId(), updateDoc, exporterMain.getAclCommitAfter());

          // When roleAssignmentInheritGuid gives a blank value, the Solr id is used as the store
          // key instead.
          sharepointMapdb.inheritsRolesFrom.treeMap.put(StringUtils.defaultIfBlank(objectGuid, roleObjToUpdate.id), newIr);
        }
      }
    } catch (IOException | SolrServerException e) {
      logger.error("Could not update acls in content collection. Solr may have died.", e);
    }

    // clear orphaned acls
    if (config.properties().debug().onlyFetchAcls()) {
      try {
        String clearOldAcls = String.format("_lw_data_source_s:\"%s\" AND _lw_acl_doc_b:true AND -_lw_batch_id_s:%s", datasourceId, exporterMain.getBatchId());
        SolrQuery clearOldAclsQuery = new SolrQuery(clearOldAcls);
        clearOldAclsQuery.setRows(0);
        QueryResponse qr = SolrUtil.query(this.aclSolrClient, aclCollectionId(), clearOldAclsQuery);
        stats.inc("clearOldAcls", qr.getResults().getNumFound());
        logger.info("Clearing out the acls using delete query={}, numResultsToDelete={}", clearOldAcls,
            qr.getResults().getNumFound());
        SolrUtil.deleteByQuery(this.aclSolrClient, aclCollectionId(), clearOldAcls);
      } catch (SolrServerException | IOException e) {
        logger.error("Could not clear orphaned ACLs due to error", e);
      }
    }
  }

  /**
   * Returns empty when the GUID has no recorded inheritance.
   */
  public synchronized Optional<String> getCurrentInheritsRoleFrom(String guid) {
    return Optional.ofNullable(sharepointMapdb.inheritsRolesFrom.treeMap.get(guid));
  }

  /**
   * Queues a site-level DELETED_OBJECT change for the collection and forgets its last fetch token
   * and deletion record. A collection that comes back is then fetched from scratch, and it is not
   * queued for deletion twice.
   */
  void emitSiteCollectionDelete(String webApplicationUrl, String siteCollectionUrl, String siteCollectionObjectIdentity) {
    addToSiteQueue(new ToFetchSiteChange(
        new SharepointExporterChangeToken("", webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity),
        new SharepointChangeSiteEvent(SharepointEventType.SITE, SharepointChangeType.DELETED_OBJECT, "", new Date(), siteCollectionObjectIdentity),
        new Date().getTime())
    );
    sharepointMapdb.siteCollectionLastFetchToken.treeMap.remove(siteCollectionUrl);
    sharepointMapdb.siteCollectionDeletionRecords.treeMap.remove(siteCollectionUrl);
  }


  /**
   * An empty set of included base types means every list passes.
   */
  public boolean isIncludedListBaseType(SharepointList list) {
    return listBaseTypes.isEmpty() || listBaseTypes.contains(list.getSharepointListBaseType());
  }

  /**
   * Pages through content documents of this datasource that match q and emits a delete for each
   * id. Solr errors are logged and end the paging early, so some matches may be left in place.
   */
  public void emitIdsFromQueryToBeDeleted(String q, String type) {
    SolrQuery query = new SolrQuery();
    query.setQuery(q);
    query.setFilterQueries("_lw_data_source_s:\"" + datasourceId + "\"");
    query.setRows(CHILD_ITEM_BATCH_SIZE);
    query.setFields("id");
    query.set("cache", false);
    query.setSort(SolrQuery.SortClause.asc("id"));

    String cursorMark = "*";
    boolean done = false;
    try {
      while (!done) {
        query.set("cursorMark", cursorMark);
        QueryResponse qr = SolrUtil.query(
            contentSolrClient,
            exporterMain.getSolrCollection(),
            query
        );
        logger.info("Finding IDs of docs to be deleted for type={}, q={}, numResults={}", type, q, qr.getResults().getNumFound());
        String nextCursorMark = qr.getNextCursorMark();
        for (SolrDocument sd : qr.getResults()) {
          emitDelete((String) sd.getFieldValue("id"));
        }
        // The cursor mark repeats only after the last page, which ends the loop.
        if (cursorMark.equals(nextCursorMark)) {
          done = true;
        }

        cursorMark = nextCursorMark;
      }
    } catch (SolrServerException e) {
      logger.error("Solr server error", e);
    } catch (IOException e) {
      logger.error("IOException while running solr query", e);
    }
  }

  public SharepointExporter setStats(SharepointExportStats stats) {
    this.stats = stats;
    return this;
  }

  public void emitDelete(String id) {
    logger.info("Emitting a delete for {}", id);
    fetchContext.newDelete(id).emit();
  }

  /**
   * A delete by query needs its own id, so a random id is generated for the delete request.
   */
  public void emitDeleteQuery(Map<String, Object> query) {
    logger.info("Emitting a delete for {}", query);
    fetchContext.newDelete(ModelGenerator.randomId()).withQuery(query, true).emit();
  }

  /**
   * Sends a stored candidate to the emitter for its type; a candidate type matching none of the
   * three is ignored. In ACL-only debug runs nothing is emitted. Lists and list items are keyed in
   * the store by a numeric index parsed from mapDbIdx, while sites use the string as is.
   */
  public void emitFetchItem(String candidateType, String mapDbIdx, String url, Long idx) throws IOException {
    if (config.properties().debug().onlyFetchAcls()) {
      logger.debug("Because onlyFetchAcls=true skipping emit for: {}", url);
      return;
    }

    if (StringUtils.equals(candidateType, SharepointObjectType.SITE.toString())) {
      fetchSite(url, mapDbIdx);
    } else if (StringUtils.equals(candidateType, SharepointObjectType.LIST.toString())) {
      fetchList(url, Long.parseLong(mapDbIdx));
    } else if (StringUtils.equals(candidateType, SharepointObjectType.LIST_ITEM.toString())) {
      emitListItem(url, Long.parseLong(mapDbIdx));
    }
  }

  /**
   * Only when async parsing is on and a URL exists: adds a random id run through Math.abs, plus
   * the download URL in raw and encoded form, so a later parser can fetch the content.
   */
  private void putAsyncParsingMetadata(Map<String, Object> metadata, String url) {
    if (config.properties().asyncParsing() && StringUtils.isNotBlank(url)) {
      metadata.put("_lw_async_parsing_id", Math.abs(random.nextInt()));
      metadata.put("_lw_download_url_encoded", SharepointUtil.encodeSharepointUrl(url));
      metadata.put("_lw_download_url", url);
    }
  }

  public void emitListItem(String url, Long mapDbIdx) {
    Map<String, Object> metadata = GSON.fromJson(sharepointMapdb.getListItems().get(mapDbIdx), Map.class);
    emitListItem(url, metadata);
  }

  /**
   * Builds the list item document from its stored metadata: parent site titles and descriptions,
   * ACL, ancestor folder GUIDs, flattened additional fields, id parts parsed from the object
   * identity, and a download URL unless the contents are excluded. It then emits the item and,
   * when "attachments" is true, each stored attachment.
   */
  public void emitListItem(String url, Map<String, Object> metadata) {
    logger.info("Fetch {} - numListItemsSoFar={}, url={}", SharepointObjectType.LIST_ITEM, stats.inc("list items indexed"), url);

    @SuppressWarnings("unchecked")
    List<String> siteOis = (List<String>) metadata.get("_lw_sharepoint_site_oi_ss");

    List<String> parentSiteTitles = Lists.newArrayList();
    List<String> parentSiteDescs = Lists.newArrayList();
    try {
      if (siteOis != null) {
        for (String siteOi : siteOis) {
          // Site metadata is loaded once per object identity and cached; a site missing from the
          // store becomes an empty map, so its title and description become empty strings.
          Map<String, Object> siteMetadata = siteMetadataCache.get(siteOi, () -> {
            Map siteMetadataMap = GSON.fromJson(sharepointMapdb.getSites().get(siteOi), Map.class);
            if (siteMetadataMap == null) {
              logger.warn("Fetching list item {}, but cannot find the parent site: {}", url, siteOi);
              return Collections.emptyMap();
            } else {
              return siteMetadataMap;
            }
          });
          parentSiteTitles.add(StringUtils.stripToEmpty((String) siteMetadata.get("title")));
          parentSiteDescs.add(StringUtils.stripToEmpty((String) siteMetadata.get("description")));
        }
      }
    } catch (ExecutionException e) {
      logger.error("Could not get site metadata used to populate parent data", e);
    }
    metadata.put("_lw_parent_site_title", parentSiteTitles);
    metadata.put("_lw_parent_site_desc", parentSiteDescs);
    metadata.put("_lw_guid", metadata.get("guid"));
    Object sizeObj = metadata.get("size");
    // Size may arrive as a JSON number such as 1234.0, so it is parsed as a double and truncated
    // to a long; absent size stays null and never counts as disallowed.
    Long size = sizeObj == null ? null : new Double(Double.parseDouble(String.valueOf(sizeObj))).longValue();

    setAcls(metadata);

    metadata.put("_lw_sp_object_type", SharepointObjectType.LIST_ITEM.getName());
    String listItemGuid = (String) metadata.get("guid");

    // Starts with the item's own GUID and adds every enclosing folder's GUID, so processChildItems
    // can find this item by any ancestor folder.
    Set<String> parentGuids = new HashSet<>(Collections.singletonList(listItemGuid));
    getParentFolderGuids(metadata, parentGuids);
    metadata.put("_lw_sharepoint_listitem_guid", parentGuids);

    @SuppressWarnings("unchecked")
    Map<String, Object> additionalFields = (Map<String, Object>) metadata.remove("additionalFields");
    if (additionalFields != null) {
      metadata.putAll(additionalFields);
    }

    if (metadata.containsKey("fileDirRef")) {
      metadata.put("_lw_file_dir_ref", metadata.get("fileDirRef"));
    }

    metadata.put("_lw_webapp_url", SharepointUtil.getWebApplicationUrl(url));

    // The reasons are checked in order link, extension, size, and only the first match is recorded
    // in _lw_contents_excluded_s.
    boolean excluded = false;
    String contentTypeName = (String) metadata.get("contentTypeName_s");
    if (isLink(contentTypeName, metadata)) {
      metadata.put("_lw_contents_excluded_s", "link to another document");
      excluded = true;
    } else if (isFileExtensionContentsExcluded(url)) {
      metadata.put("_lw_contents_excluded_s", "excluded extension");
      excluded = true;
    } else if (isFileSizeDisallowed(size)) {
      metadata.put("_lw_contents_excluded_s", "file size");
      excluded = true;
    }

    String listItemObjectIdentity = (String) metadata.get("objectIdentity");
    String siteGuid = SharepointUtil.getSiteGuidFromObjectIdentity(listItemObjectIdentity);
    String webGuid = SharepointUtil.getWebGuidFromObjectIdentity(listItemObjectIdentity);
    String listGuid = SharepointUtil.getListGuidFromObjectIdentity(listItemObjectIdentity);

    String siteCollectionUrl = (String) metadata.get("siteCollectionUrl");
    String webappUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl);
    String serverRelativeUrl = (String) metadata.get("serverRelativeUrl");

    String fileRef = (String) metadata.get("fileRef");

    boolean hasFile = Boolean.TRUE.equals(metadata.get("hasFile"));
    // A null download URL makes emitDocument send a metadata-only document.
    String downloadUrl = (excluded || !hasFile) ? null : listItemDownloadUrl(siteCollectionUrl, fileRef);
    putAsyncParsingMetadata(metadata, downloadUrl);

    metadata.put("_lw_web_guid", webGuid);
    metadata.put("_lw_webapp_url", webappUrl);
    metadata.put("_lw_site_guid", siteGuid);
    metadata.put("_lw_site_url", webappUrl + serverRelativeUrl);
    metadata.put("_lw_list_guid", listGuid);
    metadata.put("_lw_item_id", metadata.get("itemId"));
    metadata.put("_lw_site_collection_url", siteCollectionUrl);
    metadata.put("_lw_site_url", metadata.get("siteUrl"));
    metadata.put("_lw_sharepoint_site_oi", metadata.get("_lw_sharepoint_site_oi_ss"));
    metadata.put("url_s", url);

    // Example: host "h", site "s", web "w", list "l", item 7 gives id "list-item_h_sp_s_w_l_7";
    // attachments reuse the part after "list-item_".
    String idPostfix = String.format("%s_sp_%s_%s_%s_%s", webappHostName, siteGuid, webGuid, listGuid, metadata.get("itemId"));
    String id = String.format("list-item_%s", idPostfix);
    emitDocument(id, webappUrl, downloadUrl, metadata);

    // The cast assumes "attachments" holds a Boolean whenever the key is present.
    if (metadata.containsKey("attachments") && (boolean) metadata.get("attachments")) {
      List attachments = GSON.fromJson(sharepointMapdb.getListItemAttachments().get(listItemGuid), List.class);
      if (attachments != null) {
        for (Object attachmentObj : attachments) {
          Map attachment = (Map) attachmentObj;
          emitAttachment(webappUrl, attachment, metadata, idPostfix);
        }
      }
    }
  }

  public void emitAttachment(String webappUrl, Map<String, Object> attachmentMetadata, Map<String, Object> parentListItemMetadata, String idPostfix) {
    String url = (String) attachmentMetadata.get("id");
    logger.info("Fetch attachment - numAttachmentsSoFar={}, url={}", attachmentCounter.incrementAndGet(), url);

    String siteCollectionUrl = (String) parentListItemMetadata.get("siteCollectionUrl");
    setAcls(parentListItemMetadata);

    Map<String, Object> metadata = Maps.newHashMap();
    metadata.putAll(parentListItemMetadata);
    metadata.put("_lw_sharepoint_site_collection_url_s", siteCollectionUrl);
    if (parentListItemMetadata.get("fileRef") != null) {
      metadata.put("parent_file_ref", parentListItemMetadata.get("fileRef"));
    }
    if (parentListItemMetadata.get("viewUrl") != null) {
      metadata.put("parent_view_url", parentListItemMetadata.get("viewUrl"));
    }

    Set<String> parentGuids = new HashSet<>(Collections.singletonList((String) parentListItemMetadata.get("guid")));
    getParentFolderGuids(parentListItemMetadata, parentGuids);
    metadata.put("_lw_sharepoint_listitem_guid", parentGuids);

    // parent site titles and descs
    @SuppressWarnings("unchecked")
    List<String> siteOis = (List<String>) parentListItemMetadata.get("_lw_sharepoint_site_oi_ss");

    List<String> parentSiteTitles = Lists.newArrayList();
    List<String> parentSiteDescs = Lists.newArrayList();
    try {
      if (siteOis != null) {
        for (String siteOi : siteOis) {
          Map<String, Object> siteMetadata = siteMetadataCache.get(siteOi, () -> GSON.fromJson(sharepointMapdb.getSites().get(siteOi), Map.class));
          parentSiteTitles.add(StringUtils.stripToEmpty((String) siteMetadata.get("title")));
          parentSiteDescs.add(StringUtils.stripToEmpty((String) siteMetadata.get("description")));
        }
      }
    } catch (ExecutionException e) {
      logger.error("Could not get site metadata used o populate parent data", e);
    }
    metadata.put("_lw_parent_site_title", parentSiteTitles);
    metadata.put("_lw_parent_site_desc", parentSiteDescs);

    // copy all the _lw_ metadata of the parent onto this doc
    for (Map.Entry<String, Object> listField : parentListItemMetadata.entrySet()) {
      if (listField.getKey().startsWith("_lw_")) {
        metadata.put(listField.getKey(), listField.getValue());
      }
    }
    metadata.put("_lw_sp_object_type", "attachment");

    metadata.put("url_s", url);

    String downloadUrl = AttachmentDownloadUrl.builder()
        .listGuid((String) metadata.get("_lw_list_guid"))
        .siteUrl((String) metadata.get("siteUrl"))
        .oAuth(isSharepointAppAuth())
        .attachmentUrl(url)
        .build()
        .downloadUrl();

    metadata.put("download_url_s", downloadUrl);

    // Async parsing metadata uses the attachment's own URL, not the built download URL.
    putAsyncParsingMetadata(metadata, url);
    emitDocument("attachment_" + idPostfix + "_" + FilenameUtils.getName(url), webappUrl, downloadUrl, metadata);
  }

  /**
   * Sends only metadata when async parsing is on, there is no download URL, or the metadata-only
   * debug flag is set; otherwise content is fetched through filesClient.
   */
  private void emitDocument(String id, String webappUrl, String downloadUrl, Map<String, Object> metadata) {
    addUrlFields(webappUrl, downloadUrl, metadata);
    Map<String, Object> normalizedMd = SharepointUtil.getNormalizedMetadata(metadata);
    if (config.properties().asyncParsing() || downloadUrl == null || config.properties().debug().onlyFetchMetadata()) {
      emitMetadataDocument(id, normalizedMd);
    } else {
      emitContent(id, downloadUrl, normalizedMd);
    }
  }

  /**
   * The file is opened only when the fetch context calls the supplier. Every call is counted:
   * failures under downloadFailRetry_<n> and success under downloadSuccessRetry_<failures so far>.
   * Example: two failures then success give downloadFailRetry_0, downloadFailRetry_1 and
   * downloadSuccessRetry_2.
   */
  private void emitContent(String id, String downloadUrl, Map<String, Object> normalizedMd) {
    try {
      AtomicInteger failCount = new AtomicInteger();
      Content.Emitter contentEmitter = fetchContext.newContent(
          id,
          () -> {
            try {
              InputStream is = filesClient.getFile(downloadUrl);
              exporterMain.getStats().inc("downloadSuccess");
              exporterMain.getStats().inc("downloadSuccessRetry_" + failCount.get());
              return is;
            } catch (Exception e) {
              int fc = failCount.getAndIncrement();
              logger.error("Failed attempt to download file logged - id={}, url={}, numRetriesSoFar={}", id, downloadUrl, fc, e);
              exporterMain.getStats().inc("downloadFail");
              exporterMain.getStats().inc("downloadFailRetry_" + fc);
              throw new SharepointRuntimeException(e);
            }
          }
      ).metadata(f -> {}).fields(f -> f.merge(normalizedMd));
      contentEmitter.emit();
    } catch (Exception e) {
      logger.error("Error processing item with downloadUrl={} ", downloadUrl, e);
    }
  }

  private void emitList(String id, String webappUrl, Map<String, Object> metadata) {
    addUrlFields(webappUrl, null, metadata);
    Map<String, Object> normalizedMd = SharepointUtil.getNormalizedMetadata(metadata);
    emitMetadataDocument(id, normalizedMd);
  }

  /**
   * Site pages are downloaded only when async parsing, app auth and the metadata-only flag are all
   * off and a URL is present. The whole HTML is read into memory first, so a failed download falls
   * back to a metadata-only document.
   */
  private void emitSite(String id, String webappUrl, String downloadUrl, Map<String, Object> metadata) {
    addUrlFields(webappUrl, downloadUrl, metadata);
    Map<String, Object> normalizedMd = SharepointUtil.getNormalizedMetadata(metadata);
    if (config.properties().asyncParsing() || downloadUrl == null || isSharepointAppAuth() || config.properties().debug().onlyFetchMetadata()) {
      emitMetadataDocument(id, normalizedMd);
    } else {
      try {
        Stopwatch sw;
        byte[] siteHtmlBytes;
        try (InputStream is = filesClient.getFile(URLEncoderFormatter.encodeUrl(downloadUrl))) {
          sw = Stopwatch.createStarted();
          siteHtmlBytes = IOUtils.toByteArray(is);
        }
        logger.info("Downloading Site URL: {} got {} bytes and took {} ms", downloadUrl, siteHtmlBytes.length, sw.elapsed(TimeUnit.MILLISECONDS));
        Content.Emitter contentEmitter = fetchContext.newContent(id, () -> new ByteArrayInputStream(siteHtmlBytes)).fields(f -> f.merge(normalizedMd));
        contentEmitter.emit();
      } catch (Exception e) {
        logger.warn("Could not fetch HTML body from site id={}, url={}. Will emit the metadata without body.", id, downloadUrl, e);
        emitMetadataDocument(id, normalizedMd);
      }
    }
  }

  private void emitMetadataDocument(String id, Map<String, Object> normalizedMd) {
    exporterMain.getStats().inc("metadataDoc");
    fetchContext.newDocument(id).fields(f -> f.merge(normalizedMd)).emit();
  }

  /**
   * A list item without fileRef has no download URL, so it is emitted as metadata only.
   */
  private String listItemDownloadUrl(String siteCollectionUrl, String fileRef) {
    if (fileRef == null) {
      return null;
    }
    return FileDownloadUrl.builder().siteCollectionUrl(siteCollectionUrl).filePath(fileRef).oAuth(isSharepointAppAuth()).build().downloadUrl();
  }

  /**
   * Only positive sizes are tested, and a limit of -1 disables that bound. Example: max 1000 and
   * size 1500 means disallowed; max -1 and min 100 with size 50 also means disallowed.
   */
  private boolean isFileSizeDisallowed(Long fileSize) {
    SharepointConfig.Properties props = config.properties();
    return fileSize != null && fileSize > 0 && (
        (props.sizeLimitProperties().maxSizeBytes().intValue() > -1 && fileSize > props.sizeLimitProperties().maxSizeBytes().intValue()) ||
            (props.sizeLimitProperties().minSizeBytes().intValue() > -1 && fileSize < props.sizeLimitProperties().minSizeBytes().intValue())
    );
  }

  public void fetchList(String url, Long mapDbIdx) {
    Map<String, Object> metadata = GSON.fromJson(sharepointMapdb.getLists().get(mapDbIdx), Map.class);
    fetchList(url, metadata);
  }

  /**
   * Builds the list document: the list GUID moves from "guid" into _lw_list_guid_s and _lw_guid,
   * id parts come from the object identity, and the default view URL becomes the download URL. The
   * id has the form "list_<host>_sp_<site>_<web>_<list>".
   */
  public void fetchList(String url, Map<String, Object> metadata) {

    logger.info("Fetch {} - numListsSoFar={}, url={}", SharepointObjectType.LIST, stats.inc("lists indexed"), url);

    setAcls(metadata);

    metadata.putIfAbsent("_lw_sp_object_type", SharepointObjectType.LIST.getName());
    // The guid is removed before being copied, so the document does not also carry a raw "guid"
    // field.
    String guid = (String) metadata.remove("guid");
    if (StringUtils.isNotBlank(guid)) {
      metadata.put("_lw_list_guid_s", guid);
    }
    metadata.put("_lw_guid", guid);

    String listObjectIdentity = (String) metadata.get("objectIdentity");
    if (StringUtils.isNotBlank(listObjectIdentity)) {
      metadata.put("_lw_sharepoint_list_oi_s", listObjectIdentity);
    }

    String listItemObjectIdentity = (String) metadata.get("objectIdentity");
    String siteGuid = SharepointUtil.getSiteGuidFromObjectIdentity(listItemObjectIdentity);
    String webGuid = SharepointUtil.getWebGuidFromObjectIdentity(listItemObjectIdentity);
    String listGuid = SharepointUtil.getListGuidFromObjectIdentity(listItemObjectIdentity);

    String siteCollectionUrl = (String) metadata.get("siteCollectionUrl");
    String webappUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl);
    String siteUrl = (String) metadata.get("siteUrl");

    metadata.put("_lw_web_guid", webGuid);
    metadata.put("_lw_webapp_url", webappUrl);
    metadata.put("_lw_site_guid", siteGuid);
    metadata.put("_lw_site_url", siteUrl);
    metadata.put("_lw_list_guid", listGuid);
    metadata.put("_lw_site_collection_url", metadata.get("siteCollectionUrl"));
    metadata.put("_lw_sharepoint_site_oi", metadata.get("_lw_sharepoint_site_oi_ss"));
    metadata.put("url_s", url);

    String downloadUrl = webappUrl + metadata.get("defaultViewUrl");
    metadata.put("_lw_download_url", downloadUrl);

    String id = String.format("list_%s_sp_%s_%s_%s", webappHostName, siteGuid, webGuid, listGuid);
    emitList(id, webappUrl, metadata);
  }

  /**
   * Builds and emits a site document with the id "web_<host>_sp_<site>_<web>". The parent identity
   * list is read before _lw_sharepoint_site_oi_ss is overwritten with the site's own identity;
   * when no parent list is stored it defaults to just that identity.
   */
  private void fetchSite(String url, String mapDbIdx) {
    logger.info("Fetch {} - numSitesSoFar={}, url={}", SharepointObjectType.SITE, stats.inc("sites indexed"), url);
    Map<String, Object> metadata = GSON.fromJson(sharepointMapdb.getSites().get(mapDbIdx), Map.class);

    String siteCollectionUrl = (String) metadata.get("siteCollectionUrl");

    setAcls(metadata);

    metadata.putIfAbsent("_lw_sp_object_type", SharepointObjectType.SITE.getName());
    metadata.put("_lw_guid", metadata.get("guid"));

    @SuppressWarnings("unchecked")
    List<String> siteParentObjectIdentities = (List<String>) metadata.get("_lw_sharepoint_site_oi_ss");
    if (siteParentObjectIdentities == null) {
      siteParentObjectIdentities = Lists.newArrayList();
      String oi = (String) metadata.get("objectIdentity");
      if (oi != null) {
        siteParentObjectIdentities.add(oi);
      }
    }

    String siteObjectIdentity = (String) metadata.get("objectIdentity");
    if (StringUtils.isNotBlank(siteObjectIdentity)) {
      metadata.put("_lw_sharepoint_site_oi_ss", siteObjectIdentity);
    }

    String siteGuid = SharepointUtil.getSiteGuidFromObjectIdentity(siteObjectIdentity);
    String webGuid = SharepointUtil.getWebGuidFromObjectIdentity(siteObjectIdentity);

    String id = String.format("web_%s_sp_%s_%s", webappHostName, siteGuid, webGuid);

    String webappUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl);
    String serverRelativeUrl = (String) metadata.get("serverRelativeUrl");

    metadata.put("_lw_web_guid", webGuid);
    metadata.put("_lw_webapp_url", webappUrl);
    metadata.put("_lw_site_guid", siteGuid);
    metadata.put("_lw_site_collection_url", metadata.get("siteCollectionUrl"));
    metadata.put("_lw_site_url", webappUrl + serverRelativeUrl);
    metadata.put("_lw_sharepoint_site_oi", siteParentObjectIdentities);
    metadata.put("url_s", url);

    // Async parsing fields are skipped under app auth, matching emitSite, which never downloads
    // site HTML in that mode.
    if (!isSharepointAppAuth()) {
      putAsyncParsingMetadata(metadata, url);
    }
    emitSite(id, webappUrl, url, metadata);
  }

  /**
   * Gives the document a single ACL value "<guid>:ra" for the nearest role assignment, and records
   * the path it was inherited from.
   */
  private void setAcls(Map<String, Object> metadata) {
    InheritedPermission inheritedPermission = getInheritedPermissions(metadata);
    String inheritsRolesFromGuid = inheritedPermission.inheritsRolesFrom;

    metadata.put("_lw_inherits_from_relative_url", inheritedPermission.fileDirRef);
    List<String> lwAcls = Lists.newArrayList();
    lwAcls.add(inheritsRolesFromGuid + ":ra");
    metadata.put("_lw_acl", lwAcls);
  }

  public static class InheritedPermission {

    public String inheritsRolesFrom, fileDirRef;

    public InheritedPermission(String inheritsRolesFrom, String fileDirRef) {
      this.inheritsRolesFrom = inheritsRolesFrom;
      this.fileDirRef = fileDirRef;
    }
  }

  /**
   * Walks from the item's full server-relative path up through each parent path to "/", returning
   * the first path with a saved role assignment. Example: fileRef "/sites/a/Docs/f.docx" tries
   * "/sites/a/Docs/f.docx", "/sites/a/Docs", "/sites/a", "/sites", then "/". fileRef takes
   * priority over serverRelativeUrl. If no level matches, it throws.
   */
  private InheritedPermission getInheritedPermissions(Map metadata) {
    String serverRelativeUrl = (String) metadata.get("fileRef");
    if (serverRelativeUrl == null) {
      serverRelativeUrl = (String) metadata.get("serverRelativeUrl");
    }
    List<String> urlSplit = Arrays.asList(StringUtils.split(serverRelativeUrl, '/'));
    for (int i = urlSplit.size(); i >= 0; i--) {
      String nextServerRelativeUrl = "/" + StringUtils.join(urlSplit.subList(0, i), '/');
      String uniqueRoleAssignmentGuid = sharepointMapdb.roleAssignmentsByServerUrl.treeMap.get(nextServerRelativeUrl);
      if (StringUtils.isNotBlank(uniqueRoleAssignmentGuid)) {
        return new InheritedPermission(uniqueRoleAssignmentGuid, nextServerRelativeUrl);
      }
    }
    throw new SharepointRuntimeException("Could not find a role assignment for " + serverRelativeUrl);
  }

  /**
   * Climbs the folder chain through fileDirRef, adding each folder's GUID, until a fileDirRef is
   * absent or not a stored folder. Example: an item in "/l/a/b" adds the GUIDs of "/l/a/b" and
   * "/l/a", then stops at "/l" when the list root is not stored as a folder.
   */
  private void getParentFolderGuids(Map metadata, Set<String> parentGuids) {
    if (!metadata.containsKey("fileDirRef") || !sharepointMapdb.getFolders().containsKey(metadata.get("fileDirRef"))) {
      return;
    }
    Map<String, Object> parentMetadata = GSON.fromJson(sharepointMapdb.getFolders().get(metadata.get("fileDirRef")), Map.class);
    parentGuids.add((String) parentMetadata.get("guid"));
    getParentFolderGuids(parentMetadata, parentGuids);
  }

  /**
   * A link item has a content type containing "link" in any case and a "URL.Url_s" field.
   */
  private boolean isLink(String contentTypeName, Map<String, Object> metadata) {
    return (StringUtils.containsIgnoreCase(contentTypeName, "link") && metadata != null && metadata.containsKey("URL.Url_s"));
  }

  private List<String> splitOnCommas(Set<String> extList) {
    if (extList == null) {
      return null;
    }
    List<String> res = Lists.newArrayList();
    for (String ext : extList) {
      Collections.addAll(res, ext.split(","));
    }
    return res;
  }

  /**
   * A non-empty include list takes precedence: contents are kept only for URLs ending in a listed
   * extension, and the exclude list is then ignored. Without one, contents are excluded for URLs
   * ending in an excluded extension. Entries without a dot get one prepended. Example: include
   * "pdf,docx" keeps ".../a.PDF" and excludes ".../a.txt".
   */
  private boolean isFileExtensionContentsExcluded(String origUri) {
    SharepointConfig.Properties props = config.properties();
    Set<String> includeContentsExtensions = props.webApplication().includeContentsExtensions() == null ? Collections.emptySet() : props.webApplication().includeContentsExtensions();
    String[] includeFileContentsFileExtensions = splitOnCommas(includeContentsExtensions).toArray(new String[]{});
    if (includeFileContentsFileExtensions.length == 0) {
      // no include list, so fall back to the exclude list
      Set<String> excludeContentsExtensions = props.webApplication().excludeContentsExtensions() == null ? Collections.emptySet() : props.webApplication().excludeContentsExtensions();
      String[] excludeFileContentsFileExtensions = splitOnCommas(excludeContentsExtensions).toArray(new String[]{});
      for (String excludeFileContentsFileExtension : excludeFileContentsFileExtensions) {
        if (excludeFileContentsFileExtension.indexOf('.') == -1) {
          excludeFileContentsFileExtension = "." + excludeFileContentsFileExtension;
        }
        excludeFileContentsFileExtension = StringUtils.trim(excludeFileContentsFileExtension);
        if (StringUtils.isNotBlank(excludeFileContentsFileExtension) && StringUtils.endsWithIgnoreCase(origUri, excludeFileContentsFileExtension)) {
          return true;
        }
      }
      return false;
    } else {
      for (String includeFileContentsFileExtension : includeFileContentsFileExtensions) {
        if (includeFileContentsFileExtension.indexOf('.') == -1) {
          includeFileContentsFileExtension = "." + includeFileContentsFileExtension;
        }
        includeFileContentsFileExtension = StringUtils.trim(includeFileContentsFileExtension);
        if (StringUtils.isNotBlank(includeFileContentsFileExtension) && StringUtils.endsWithIgnoreCase(origUri, includeFileContentsFileExtension)) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Turns each known relative path field into an absolute URL under the web application, and sets
   * "url" when a download URL is given.
   */
  private void addUrlFields(String webappUrl, String url, Map<String, Object> metadata) {
    if (StringUtils.isNotBlank(url)) {
      metadata.put("url", url);
    }
    if (metadata.containsKey("viewUrl")) {
      metadata.put("view_url", combineSiteColWithPath(webappUrl, (String) metadata.get("viewUrl")));
    }
    if (metadata.containsKey("fileDirRef")) {
      metadata.put("file_dir_ref_url", combineSiteColWithPath(webappUrl, (String) metadata.get("fileDirRef")));
    }
    if (metadata.containsKey("fileRef")) {
      metadata.put("file_ref_url", combineSiteColWithPath(webappUrl, (String) metadata.get("fileRef")));
    }
    if (metadata.containsKey("defaultViewUrl")) {
      metadata.put("default_view_url", combineSiteColWithPath(webappUrl, (String) metadata.get("defaultViewUrl")));
    }
    if (metadata.containsKey("defaultEditFormUrl")) {
      metadata.put("default_edit_url", combineSiteColWithPath(webappUrl, (String) metadata.get("defaultEditFormUrl")));
    }
    if (metadata.containsKey("defaultNewFormUrl")) {
      metadata.put("default_new_form_url", combineSiteColWithPath(webappUrl, (String) metadata.get("defaultNewFormUrl")));
    }
    if (metadata.containsKey("defaultDisplayFormUrl")) {
      metadata.put("default_display_form_url", combineSiteColWithPath(webappUrl, (String) metadata.get("defaultDisplayFormUrl")));
    }
    if (metadata.containsKey("documentTemplateUrl")) {
      metadata.put("document_template_url", combineSiteColWithPath(webappUrl, (String) metadata.get("documentTemplateUrl")));
    }
  }

  // appends the path to the base url, dropping one leading slash from the path
  private String combineSiteColWithPath(String siteColUrl, String path) {
    // Example: base "B" and path "/sites/a" give "B/sites/a"; a path without the slash gives the
    // same result.
    return siteColUrl + "/" + (path.startsWith("/") ? path.substring(1) : path);
  }

  /**
   * Unlike isAppAuth(), this also requires some SharePoint Online setting to be present, so an app
   * client id alone is enough only because isSharepointOnline also accepts it.
   */
  private boolean isSharepointAppAuth() {
    return isSharepointOnline() && StringUtils.isNotBlank(config.properties().sharepointOnlineAuthProperties().appAuthClientId());
  }

  private boolean isSharepointOnline() {
    SharepointOnlineAuthConfig.Properties onlineProps = config.properties().sharepointOnlineAuthProperties();
    if (onlineProps == null) {
      return false;
    }
    // Any one of account, keystore or client id counts as an online setup.
    return StringUtils.isNotBlank(onlineProps.account()) ||
        StringUtils.isNotBlank(onlineProps.appAuthPkcs12KeystoreBase64String()) ||
        StringUtils.isNotBlank(onlineProps.appAuthClientId());
  }

  /**
   * Always writes id "exporterBlob", so it replaces the earlier blob list that
   * getExportBlobUrlsFromJobStateCollection reads.
   */
  public void saveExportBlobToJobStateCollection(CloudSolrClient solrClient, List<String> blobUrls) {
    SolrInputDocument doc = new SolrInputDocument();
    doc.setField("id", "exporterBlob");
    doc.setField("uploaded_at_dt", new Date());
    doc.setField("blob_url_ss", blobUrls);
    Failsafe.with(RetryPolicyUtil.RETRY_POLICY).run(() -> {
      SolrUtil.add(
          solrClient,
          config.id() + "_job_state",
          doc,
          100
      );
    });
  }

  /**
   * The stage queues exist only after runFetchJobs creates them; these are how the exporters and
   * the site collection delete path enqueue follow-up work.
   */
  public boolean addToSiteQueue(ToFetchBase toFetch) {
    return this.siteQueue.add(toFetch);
  }

  public boolean addToListQueue(ToFetchBase toFetch) {
    return this.listQueue.add(toFetch);
  }

  public boolean addToListItemQueue(ToFetchBase toFetch) {
    return this.listItemQueue.add(toFetch);
  }
}
