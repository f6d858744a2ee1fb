/*
 * Exports a SharePoint web application's site collections, sites, lists, items, files and
 * permissions into a tab-separated change list, and, when Solr hosts are configured, indexes
 * access-control documents and job state into Solr. The constructor prepares the thread pools, the
 * Solr clients, the local crawl store and the unsorted CSV writer, and it decides whether this run
 * is a full crawl or an incremental one. export() runs its stages in a fixed order: access-control
 * indexers, the fetch loop, attachment deletes, role-inheritance updates, and finally the sort and
 * de-duplication of the CSV. Fetch work items on fetchQueue are dispatched by type to per-level
 * exporters that share this object, and ACL updates flow through accessControlQueue to indexer
 * threads. doneAddingAccessControlDocs signals the indexer threads that producers are finished,
 * and close() releases the pools, the writer, the store and the clients.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.code.externalsorting.ExternalSort;
import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;
import com.ixsadex.fusion.connector.acls.AclDocumentGenerator;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.SharepointOptimizedFetcher;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeSiteEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleDefinition;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointEventType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointListBaseType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.fusion.connector.retry.RetryPolicyUtil;
import com.ixsadex.fusion.connector.solr.SolrUtil;
import com.ixsadex.fusion.connector.state.JobStateUtil;
import com.ixsadex.fusion.schema.Builder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.jodah.failsafe.Failsafe;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Holds the state that the site collection, site, list, list item, file and taxonomy exporters
 * share: both work queues, the filters keyed by web application URL, the crawl store and the stats
 * counters.
 */
public class SharepointExporter implements AutoCloseable {
  private static final Logger logger = LoggerFactory.getLogger(SiteCollectionExporter.class);
  /**
   * Final output name; after export() it holds the de-duplicated lines, sorted by action and then
   * by id.
   */
  public static final String EXPORT_CSV_FILE = "export-sorted.csv";
  /**
   * Raw lines appended by writeToCsv during the crawl; export() also reuses this path as the
   * temporary output of the de-duplication pass.
   */
  public static final String EXPORT_CSV_FILE_UNSORTED = "export-unsorted.csv";

  /**
   * Page size (rows per cursor request) for the child-item and delete-id queries against the
   * content collection.
   */
  public static final int CHILD_ITEM_BATCH_SIZE = 5_000;
  /**
   * Used twice in clearUpdatedListItemAttachments: as the number of list item GUIDs per terms
   * query, and as the number of pending ids that triggers a delete.
   */
  public static final int GET_LIST_ITEM_ATTACHMENT_BATCH_SIZE = 500;

  /**
   * The first job-state status write happens 10 s after runFetcher starts; scheduleWithFixedDelay
   * then waits another 10 s after each write completes before the next one.
   */
  public static final long EXPORTER_STATUS_SERVICE_INITIAL_DELAY = 10_000; // milliseconds
  public static final long EXPORTER_STATUS_SERVICE_JOB_DELAY = 10_000; // milliseconds
  /**
   * Number of ACL documents each indexer thread buffers before it sends them to Solr in one add
   * call.
   */
  public static final int ACL_BATCH_SIZE = 1000;

  /**
   * Serializes role definitions and user/group sets into JSON strings for the crawl store maps.
   */
  static Gson GSON = new Gson();
  /**
   * True when Solr ZooKeeper hosts are configured; most Solr-related methods return early when
   * this is false.
   */
  boolean indexToSolr;
  String datasourceId;
  SharepointConfig config;
  SharepointExporterMain exporterMain;
  SharepointMapdb sharepointMapdb;
  TaxonomyExporter taxonomyExporter;
  SharepointExportStats stats;
  SharepointClient sharepointClient;
  File fileDownloadDir;
  /**
   * Unbounded hand-off between createAccessControlDocument (producers on fetch threads) and the
   * indexer threads started by runAccessControl.
   */
  BlockingQueue<SharepointAccessControlUpdate> accessControlQueue = new LinkedBlockingQueue<>();
  /**
   * Work items for the fetch threads; it is seeded with site collections in runFetcher and can
   * grow while workers run, because the exporters receive this object.
   */
  BlockingQueue<ToFetchBase> fetchQueue = new LinkedBlockingQueue<>();
  /**
   * Filled in the constructor from the configured type names; an unknown name makes
   * SharepointObjectType.valueOf throw, which fails construction.
   */
  Set<SharepointObjectType> includedObjectTypes;
  /**
   * Filters keyed by web application URL, filled in runFetcher before any fetch thread starts.
   */
  Map<String, RegexChecker> regexCheckerMap = Maps.newHashMap();
  Map<String, ExtensionChecker> extensionCheckerMap = Maps.newHashMap();
  /**
   * Object GUIDs of list items whose indexed attachments must be removed by
   * runListItemAttachmentDeletes after the fetch finishes.
   */
  Set<String> updatedListItemObjectGuids = Sets.newHashSet();
  Set<String> fileRefsDeleted = Sets.newHashSet();
  /**
   * Filled in runFetcher; an empty set means every list base type is included (see
   * isIncludedListBaseType).
   */
  Set<SharepointListBaseType> listBaseTypes = Sets.newHashSet();
  private final File exportDirectory;
  /**
   * True when the crawl store does not record a completed full export, so lists and list items are
   * collected through sinks instead of being updated incrementally.
   */
  boolean isFullCrawl;

  private final ExecutorService accessControlExecutorService;
  private final ExecutorService fetchExecutorService;
  private final ScheduledExecutorService statusExecutorService;
  /**
   * Set once the fetch threads are finished, or by close(); the indexer threads keep polling until
   * this is true and the queue is drained.
   */
  private final AtomicBoolean doneAddingAccessControlDocs = new AtomicBoolean(false);
  /**
   * Opened in the constructor; export() closes it before sorting, and close() closes it again,
   * which has no effect on an already closed BufferedWriter.
   */
  private final BufferedWriter bwCsv;
  private final File exportCsvUnsorted;
  private final File exportCsvSorted;
  /**
   * Both clients are null when indexToSolr is false, so any code that uses them has to stay behind
   * an indexToSolr check.
   */
  private final CloudSolrClient contentSolrClient;
  private final CloudSolrClient aclSolrClient;

  public SharepointExporter(String datasourceId, SharepointConfig config,
                            SharepointClient sharepointClient,
                            SharepointExporterMain exporterMain) throws Exception {
    // The statements below run in a required order: Solr clients before the blob lookup, the clean
    // before open(), and open() before isFullCrawl is read.
    this.datasourceId = datasourceId;
    this.config = config;
    this.exporterMain = exporterMain;
    this.sharepointClient = sharepointClient;
    this.stats = new SharepointExportStats();
    // runAccessControl submits numAccessControlIndexerThreads tasks to this pool, but at most
    // numFetchThreads of them run at once; any extra tasks wait until an earlier task ends.
    this.accessControlExecutorService = Executors.newFixedThreadPool(exporterMain.getNumFetchThreads(), new ThreadFactoryBuilder().setNameFormat("accessctl-%d").build());
    this.fetchExecutorService = Executors.newFixedThreadPool(exporterMain.getNumFetchThreads(), new ThreadFactoryBuilder().setNameFormat("fetch-%d").build());
    this.statusExecutorService = Executors.newSingleThreadScheduledExecutor();
    // Any non-blank ZooKeeper host string turns on all Solr interaction for this exporter.
    indexToSolr = StringUtils.isNotBlank(exporterMain.getSolrZkHosts());
    includedObjectTypes = Sets.newHashSet();
    for (String includedType : exporterMain.getIncludedTypes()) {
      // Names are upper-cased before lookup, so a configured "file" resolves to FILE.
      includedObjectTypes.add(SharepointObjectType.valueOf(StringUtils.upperCase(includedType)));
    }

    exportDirectory = new File(exporterMain.getExportDirectoryPath());
    // Creates the directory along with any missing parents; the return value is ignored, so a
    // directory that already exists is not an error.
    exportDirectory.mkdirs();
    this.fileDownloadDir = new File(exportDirectory, "file-export");
    this.exportCsvUnsorted = new File(exportDirectory, EXPORT_CSV_FILE_UNSORTED);
    this.exportCsvSorted = new File(exportDirectory, EXPORT_CSV_FILE);
    // Both clients must exist before the blob lookup and the ACL clear below, because both of them
    // go through aclSolrClient.
    this.contentSolrClient = indexToSolr ? createContentSolrClient(exporterMain) : null;
    this.aclSolrClient = indexToSolr ? createAclSolrClient(exporterMain) : null;

    // A forced full crawl always cleans the store; otherwise the blob-store check below can still
    // turn this into a clean run.
    boolean clean = config.properties().webApplication().forceFullCrawl();
    this.sharepointMapdb = new SharepointMapdb(exportDirectory);

    // The blob store is consulted only when no persistent store path was given; otherwise the
    // local store is used as it is.
    if (!SharepointOptimizedFetcher.CONNECTORS_PERSISTENT_STORE_PATH_SPECIFIED) {
      String blobUrl = indexToSolr ? getExportBlobFromJobStateCollection() : null;
      // Without Solr, blobUrl is null, so every run without Solr that reaches this check becomes a
      // full crawl.
      if (config.properties().webApplication().forceFullCrawl() || StringUtils.isBlank(blobUrl)) {
        logger.info("No crawl database in the blob store. This is a full crawl.");
        clean = true;
      } else {
        this.sharepointMapdb.loadLatestFromBlobStore(blobUrl);
      }
    }

    // A clean run wipes the local store and deletes this datasource's ACL documents in Solr, so
    // permissions from an earlier crawl do not survive into the new one.
    if (clean) {
      this.sharepointMapdb.clean();
      clearAccessControlSolrCollection();
    }

    // fullExportIsComplete is read from the opened store, so a store that has just been cleaned
    // yields isFullCrawl = true.
    this.sharepointMapdb.open();
    this.isFullCrawl = !sharepointMapdb.fullExportIsComplete();
    // Removing both CSVs means each run's change list contains only lines written during that run.
    FileUtils.deleteQuietly(this.exportCsvUnsorted);
    FileUtils.deleteQuietly(this.exportCsvSorted);
    this.bwCsv = Files.newBufferedWriter(Paths.get(this.exportCsvUnsorted.getAbsolutePath()));

    // On full crawls, lists and list items go to sinks that runFetcher turns into store maps after
    // all fetch threads finish.
    if (this.isFullCrawl) {
      this.sharepointMapdb.createListsSink();
      this.sharepointMapdb.createListItemsSink();
    }

    // Created last because it receives this exporter, and at this point that object is fully
    // initialised.
    this.taxonomyExporter = new TaxonomyExporter(this, sharepointClient, sharepointMapdb);
  }

  /**
   * App authentication is chosen whenever a non-blank app client id is configured.
   */
  public static boolean isAppAuth(SharepointConfig config) {
    return StringUtils.isNotBlank(config.properties().sharepointOnlineAuthProperties().appAuthClientId());
  }

  public boolean isAppAuth() {
    return StringUtils.isNotBlank(config.properties().sharepointOnlineAuthProperties().appAuthClientId());
  }

  /**
   * A blank chroot becomes Optional.empty(), so the builder connects at the ZooKeeper root.
   */
  private static Optional<String> getZkChroot(String zkChroot) {
    if (StringUtils.isNotBlank(zkChroot)) {
      return Optional.of(zkChroot);
    }
    return Optional.empty();
  }

  /**
   * ACL entries go into the content collection's _lw_acl_ss field when no separate ACL collection
   * is set or when it has the same name; for example, both set to "docs" returns true, while
   * "docs" and "acls" returns false.
   */
  public boolean isSameCoreSameField() {
    return StringUtils.isBlank(exporterMain.getAccessControlSolrCollection())
        || StringUtils.equals(exporterMain.getAccessControlSolrCollection(), exporterMain.getSolrCollection());
  }

  /**
   * The collection that receives ACL documents: the ACL collection if one is set, otherwise the
   * content collection.
   */
  public String aclCollectionId() {
    return StringUtils.defaultIfBlank(exporterMain.getAccessControlSolrCollection(), exporterMain.getSolrCollection());
  }

  public static CloudSolrClient createContentSolrClient(SharepointExporterMain exporterMain) {
    return createSolrClientImpl(exporterMain.getZkConnectTimeout(), exporterMain.getZkSocketTimeout(),
        exporterMain.getSolrZkHosts(), exporterMain.getSolrZkChroot());
  }

  /**
   * Falls back to the content ZooKeeper hosts and chroot when no ACL hosts are configured.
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
   * Retries construction under the shared retry policy; the host string is split on whitespace, so
   * "a:2181 b:2181" yields two hosts.
   */
  public static CloudSolrClient createSolrClientImpl(int connectTimeout, int socketTimeout, String solrZkHosts, String solrZkChroot) {
    return Failsafe.with(RetryPolicyUtil.RETRY_POLICY).get(() -> {
      CloudSolrClient client = new CloudSolrClient.Builder(Arrays.asList(StringUtils.split(solrZkHosts)),
          getZkChroot(solrZkChroot))
          .withConnectionTimeout(connectTimeout)
          .withSocketTimeout(socketTimeout).build();
      return client;
    });
  }

  public Map<String, String> export() throws Exception {
    // Clears any fatal errors recorded earlier for this config id before the run starts.
    FatalErrors.remove(config.id());
    sharepointMapdb.printSummary();
    sharepointMapdb.loadManualOperations();
    // Indexer threads start before the fetcher so they consume ACL updates as they are produced;
    // runFetcher blocks until both fetching and ACL indexing are done.
    runAccessControl();
    runFetcher();
    // Must follow runFetcher, because it uses the list item GUIDs collected during fetching.
    runListItemAttachmentDeletes();
    runRoleInheritanceUpdates();
    Map<String, String> exportMap = stats.toMap();
    // Hands the stats map to the store as the final step of the crawl state, before the stats are
    // also written to Solr.
    sharepointMapdb.finish(exportMap);
    saveExportStatsToJobStateCollection(exportMap);
    // The writer must be flushed and closed before ExternalSort reads the file, or buffered lines
    // would be missing from the sort.
    bwCsv.flush();
    bwCsv.close();

    /*
     * Sort the export CSV file. If the same document changes twice, then there will be two
     * separate lines for it in the CSV file. The sort groups the lines by action and then by id,
     * so all lines for the same doc-operation pair end up next to each other.
     *
     * The loop below then keeps only the _last_ line for a given doc-operation pair, which strips
     * out all of the unneeded duplicated updates.
     */
    if (this.exportCsvUnsorted.exists()) {
      // Orders lines by action in reverse (so UPDATE sorts before DELETE) and then by id
      // ascending; a line with no tab gets id "" and a line with fewer than two fields gets action
      // "".
      Comparator<String> compareFiles = (lhs, rhs) -> {
        String[] lhsSpl = StringUtils.split(lhs, '\t');
        String[] rhsSpl = StringUtils.split(rhs, '\t');
        String lhsUrl = (lhs.indexOf('\t') == -1) ? "" : lhsSpl[0];
        String rhsUrl = (rhs.indexOf('\t') == -1) ? "" : rhsSpl[0];
        String lhsAction = (lhsSpl.length < 2) ? "" : lhsSpl[1];
        String rhsAction = (rhsSpl.length < 2) ? "" : rhsSpl[1];

        //We sort the actions in reverse alphabetical order (rhs, lhs), then the ids in alphabetical order.
        return ComparisonChain.start()
            .compare(rhsAction, lhsAction)
            .compare(lhsUrl, rhsUrl)
            .result();
      };
      // ExternalSort works through temporary chunk files, so the CSV does not need to fit in
      // memory.
      ExternalSort.sort(this.exportCsvUnsorted, this.exportCsvSorted, compareFiles);
      // The unsorted path is free now, and the de-duplication pass below writes its result there.
      FileUtils.deleteQuietly(this.exportCsvUnsorted);

      try (LineIterator lineIterator = new LineIterator(new FileReader(this.exportCsvSorted));
           BufferedWriter bufferedWriter = Files.newBufferedWriter(Paths.get(this.exportCsvUnsorted.getAbsolutePath()))) {
        // Keeps one pending line and writes it only when the next line has a different id or
        // action, so only the last line of each run of equal id/action pairs survives; for
        // example, a/UPDATE, a/UPDATE, b/DELETE writes the second a line and then b.
        String previousLine = null, nextLine, nextOp, nextId, previousOp = null, previousId = null;
        while (lineIterator.hasNext()) {
          nextLine = lineIterator.nextLine();
          // Lines without a tab carry no id/action pair and are dropped.
          if (nextLine.indexOf('\t') == -1) continue;
          String split[] = StringUtils.split(nextLine, '\t');
          nextId = (nextLine.indexOf('\t') == -1) ? "" : split[0];
          nextOp = (nextLine.indexOf('\t') == -1) ? "" : split[1];

          if (previousLine != null && (!nextId.equals(previousId) || !nextOp.equals(previousOp))) {
            bufferedWriter.write(String.format("%s\n", previousLine));
          }
          previousLine = nextLine;
          previousId = nextId;
          previousOp = nextOp;
        }
        // Writes the pending line of the final run, which the loop itself never reaches.
        if (StringUtils.isNotBlank(previousLine)) {
          bufferedWriter.write(String.format("%s\n", previousLine));
        }
      }

      FileUtils.deleteQuietly(this.exportCsvSorted);
      // The de-duplicated file ends up under the sorted name, replacing the intermediate sorted
      // output.
      FileUtils.moveFile(this.exportCsvUnsorted, this.exportCsvSorted);
    }
    return exportMap;
  }

  /**
   * Stats keys become Solr dynamic text fields; for example, "Num Sites" becomes num_sites_txt.
   * The document is written to the "<config id>_job_state" collection.
   */
  private void saveExportStatsToJobStateCollection(Map<String, String> exportMap) {
    if (!indexToSolr) return;
    SolrInputDocument doc = new SolrInputDocument();
    doc.setField("id", "exporterStats");
    doc.setField("finished_at_l", System.currentTimeMillis());
    doc.setField("finished_at_dt", new Date());
    exportMap.forEach((key, value) -> {
      doc.setField(key.replace(" ", "_").toLowerCase(Locale.ROOT) + "_txt", value);
    });
    Failsafe.with(RetryPolicyUtil.RETRY_POLICY).run(() -> {
      SolrUtil.add(aclSolrClient, this.config.id() + "_job_state", doc, 100);
    });
  }

  /**
   * Returns blob_url_s from the exporterBlob document in the job-state collection, or null when
   * that document does not exist; Solr failures are retried by the policy.
   */
  private String getExportBlobFromJobStateCollection() {
    SolrQuery q = new SolrQuery("id:exporterBlob");
    List<SolrDocument> results = Failsafe.with(RetryPolicyUtil.RETRY_POLICY).get(() -> {
      return SolrUtil.query(aclSolrClient, this.config.id() + "_job_state", q).getResults();
    });
    if (results.isEmpty()) return null;
    SolrDocument sd = results.get(0);
    return (String) sd.getFirstValue("blob_url_s");
  }

  /**
   * Builds one ACL Solr document and queues it for the indexer threads; nothing is built unless
   * Solr indexing and ACL fetching are both enabled. additionalFields must not be null.
   */
  protected void createAccessControlDocument(String id, String type, String uniqueId, Set<String> inbound, Set<String> outbound,
                                             String objectIdentity, String siteCollectionObjectIdentity,
                                             Boolean hasUniquePermissions,
                                             Optional<String> label,
                                             Map<String, Object> additionalFields) {
    if (!indexToSolr || !config.properties().fetchACLs()) return;

    SolrInputDocument solrDoc = new SolrInputDocument();
    solrDoc.setField("_lw_batch_id_s", exporterMain.getBatchId());
    // In shared-collection mode the id is written as an ACL value, which AclDocumentGenerator
    // later expands; in a separate collection it becomes the document id.
    if (isSameCoreSameField()) {
      // write to the acl-id field in the same collection
      solrDoc.setField("_lw_acl_ss", Arrays.asList(id));
    } else {
      // write to a separate collection
      solrDoc.setField("id", id);
    }
    // The "all-users" principal gets a fixed placeholder source value instead of the datasource
    // id.
    if (id.equals("all-users")) {
      solrDoc.setField("_lw_data_source_s", "all users placeholder");
    } else if (StringUtils.isNotBlank(datasourceId)) {
      solrDoc.setField("_lw_data_source_s", datasourceId);
    }
    solrDoc.setField("type_s", type);
    if (StringUtils.isNotBlank(uniqueId)) {
      solrDoc.setField("uid_s", uniqueId);
    }
    Set<String> vlgs = Sets.newHashSet();
    // The document's own id is always included, so id "x:ra" with inbound {u1} produces inbound_ss
    // {"x:ra", "u1"}.
    Set<String> inboundCopy = Sets.newHashSet(id);
    if (inbound != null && !inbound.isEmpty()) {
      inbound.forEach(i -> inboundCopy.add(i));
    }
    solrDoc.setField("inbound_ss", inboundCopy);
    if (!vlgs.isEmpty()) {
      solrDoc.setField("vlg_ss", vlgs);
    }
    solrDoc.setField("inbound_ss", inboundCopy);
    // outbound_ss is written only for Boolean.TRUE; a null or false value leaves the field out.
    if (Boolean.TRUE.equals(hasUniquePermissions)) {
      Set<String> outboundCopy = Sets.newHashSet(id);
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
    // Entries with null values are skipped, so callers can pass optional fields without checking
    // them first.
    for (Map.Entry<String, Object> entry : additionalFields.entrySet()) {
      if (entry.getValue() != null) {
        solrDoc.setField(entry.getKey(), entry.getValue());
      }
    }
    if (config.properties().debug().logAclInserts()) {
      logger.info("Creating access control document {}", solrDoc);
    }
    // Indexing happens asynchronously; the document reaches Solr only when an indexer thread polls
    // it.
    accessControlQueue.add(new SharepointAccessControlUpdate(solrDoc));
  }

  /**
   * Recorded so that emitDeletedSiteCollections can later find site collections that are no longer
   * listed.
   */
  protected void saveSiteCollectionUrlToGuidMapping(String siteCollectionUrl, String siteCollectionObjectIdentity) {
    this.sharepointMapdb.siteCollectionUrlToOi.treeMap.put(siteCollectionUrl, siteCollectionObjectIdentity);
  }

  /**
   * Returns early on an empty listing, so a failed or filtered-out listing does not start deletion
   * timers for every known site collection.
   */
  private void emitDeletedSiteCollections(String webApplicationUrl, Set<String> siteCollections) {
    if (!indexToSolr) return;
    if (siteCollections.isEmpty()) {
      logger.warn("Site collection list is empty. Not checking for emitted site collections.");
      return;
    }
    // Site collections that are present again lose any pending deletion record.
    for (String siteCollection : siteCollections) {
      sharepointMapdb.siteCollectionDeletionRecords.treeMap.remove(siteCollection);
    }
    // Every known URL is checked against the current listing.
    Iterator<Map.Entry<String, String>> siteCollectionToOiIter = sharepointMapdb.siteCollectionUrlToOi.treeMap.entryIterator();
    while (siteCollectionToOiIter.hasNext()) {
      Map.Entry<String, String> nextSiteCollectionToOiEntry = siteCollectionToOiIter.next();
      emitSiteCollectionDeleteIfNeeded(webApplicationUrl, siteCollections, nextSiteCollectionToOiEntry.getKey(), nextSiteCollectionToOiEntry.getValue());
    }
  }

  /**
   * A missing site collection is deleted only after the threshold in hours has passed since it
   * first went missing; for example, with a 24-hour threshold and a first miss at 10:00, the first
   * run after 10:00 the next day emits the delete.
   */
  void emitSiteCollectionDeleteIfNeeded(String webApplicationUrl, Set<String> siteCollections, String siteCollectionUrl, String siteCollectionObjectIdentity) {
    if (!siteCollections.contains(siteCollectionUrl)) {
      SiteCollectionDeletionRecord siteCollectionDeletionRecord = sharepointMapdb.siteCollectionDeletionRecords.treeMap.get(siteCollectionUrl);
      if (siteCollectionDeletionRecord == null) {
        siteCollectionDeletionRecord = new SiteCollectionDeletionRecord()
            .setUnavailableSince(LocalDateTime.now())
            .setSiteCollectionUrl(siteCollectionUrl);
        sharepointMapdb.siteCollectionDeletionRecords.treeMap.put(siteCollectionUrl, siteCollectionDeletionRecord);
      }
      // The threshold is counted from the stored unavailableSince, which is set only when the
      // record is first created.
      boolean deleteNow = LocalDateTime.now().isAfter(siteCollectionDeletionRecord.getUnavailableSince().plusHours(exporterMain.getSiteCollectionDeletionThreshold()));
      if (deleteNow) {
        ChangeApiLogger.logDeleteSiteCollection(siteCollectionUrl, siteCollectionDeletionRecord, exporterMain.getSiteCollectionDeletionThreshold());
        emitSiteCollectionDelete(webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity);
      } else {
        ChangeApiLogger.logNoticeOfDeleteSiteCollection(siteCollectionUrl, siteCollectionDeletionRecord, exporterMain.getSiteCollectionDeletionThreshold());
      }
    } else {
      // A site collection that reappears before the threshold loses its record, so a later
      // disappearance starts a new grace period.
      sharepointMapdb.siteCollectionDeletionRecords.treeMap.remove(siteCollectionUrl);
    }
  }

  /**
   * Deletes only this datasource's ACL documents and commits; it does nothing without a datasource
   * id, and Solr or IO errors are logged without being thrown.
   */
  private void clearAccessControlSolrCollection() {
    if (!indexToSolr || StringUtils.isBlank(datasourceId)) return;
    try (CloudSolrClient aclSolrClient = SharepointExporter.createAclSolrClient(this.exporterMain)) {
      SolrUtil.deleteByQuery(aclSolrClient, aclCollectionId(), "_lw_data_source_s:" + datasourceId + " AND _lw_acl_doc_b:true");
      SolrUtil.commit(aclSolrClient, aclCollectionId(), "Cleared access control collection");
    } catch (SolrServerException e) {
      logger.error("Could not clear collection.", e);
    } catch (IOException e) {
      logger.error("Could not clear collection.", e);
    }
  }

  /**
   * Seeds the fetch queue with filtered site collections, runs worker threads until no work
   * remains, then waits for ACL indexing to finish and builds the sink maps on full crawls.
   */
  private void runFetcher() {
    // Writes a "running" status every 10 s until the shutdownNow at the end of this method.
    statusExecutorService.scheduleWithFixedDelay(() -> {
      insertCountersToJobState("running");
    }, EXPORTER_STATUS_SERVICE_INITIAL_DELAY, EXPORTER_STATUS_SERVICE_JOB_DELAY, TimeUnit.MILLISECONDS);

    SiteCollectionExporter siteCollectionExporter = new SiteCollectionExporter(this);
    SiteExporter siteExporter = new SiteExporter(this);
    ListExporter listExporter = new ListExporter(this);
    ListItemExporter listItemExporter = new ListItemExporter(this);
    FileExporter fileExporter = new FileExporter(this);

    stats.fetcherStopwatch = Stopwatch.createStarted();
    // Names are upper-cased, so "genericlist" resolves to GENERICLIST; an unknown name throws.
    for (String baseTypeStr : exporterMain.getIncludedListBaseTypes()) {
      listBaseTypes.add(SharepointListBaseType.valueOf(StringUtils.upperCase(baseTypeStr)));
    }

    WebApplicationConfig webApplicationConfig = config.properties().webApplication();
    Set<String> inclusiveRegexesSet = Sets.newHashSet();
    if (webApplicationConfig.inclusiveRegexes() != null) {
      inclusiveRegexesSet.addAll(webApplicationConfig.inclusiveRegexes());
    }
    // Adds to the inclusive set the regexes derived from the restrict-to-specific-items settings,
    // so they also apply to the site collection filter below.
    SharepointUtil.generateInclusiveRegexesFromRestrictToSpecificItems(inclusiveRegexesSet, webApplicationConfig);
    RegexConfig regexConfig = Builder.create(RegexConfig.class).set(RegexConfig::regexConfig,
        Builder.create(RegexConfig.Properties.class)
            .set(RegexConfig.Properties::exclusiveRegexes, webApplicationConfig.exclusiveRegexes())
            .set(RegexConfig.Properties::inclusiveRegexes, inclusiveRegexesSet)
            .get()
    ).get();
    // Configured extension entries may hold comma-separated values, which explodeExtensions splits
    // into single entries.
    ExtensionConfig extensionConfig = Builder.create(ExtensionConfig.class).set(ExtensionConfig::extensionConfig,
        Builder.create(ExtensionConfig.Properties.class)
            .set(ExtensionConfig.Properties::excludedFileExtensions, explodeExtensions(webApplicationConfig.excludedFileExtensions()))
            .set(ExtensionConfig.Properties::includedFileExtensions, explodeExtensions(webApplicationConfig.includedFileExtensions()))
            .get()
    ).get();
    RegexChecker regexChecker = new RegexChecker(regexConfig.regexConfig());
    // Keyed by web application URL so that the exporters can look up the filters for the URL they
    // are working under.
    regexCheckerMap.put(webApplicationConfig.webApplicationUrl(), regexChecker);
    ExtensionChecker extensionChecker = new ExtensionChecker(extensionConfig.extensionConfig());
    extensionCheckerMap.put(webApplicationConfig.webApplicationUrl(), extensionChecker);

    Set<String> siteCollections = sharepointClient.getSiteCollections(webApplicationConfig);
    Iterator<String> siteCollectionIter = siteCollections.iterator();
    // Site collections that fail the regex are removed from the set before the deletion check, so
    // a known site collection that now fails the filter is treated like a missing one.
    while (siteCollectionIter.hasNext()) {
      String siteCollectionUrl = siteCollectionIter.next();
      if (regexChecker.apply(() -> siteCollectionUrl).failed()) {
        logger.info("Site collection {} is outside of regex filter. Skipping.", siteCollectionUrl);
        stats.inc("numExcludedSiteCollections");
        siteCollectionIter.remove();
      }
    }
    // delete site collections if we know about one that is now gone
    emitDeletedSiteCollections(webApplicationConfig.webApplicationUrl(), siteCollections);

    AtomicInteger numScs = new AtomicInteger();
    siteCollections.forEach(siteCollectionUrl -> {
      stats.inc("numSiteCollections");
      fetchQueue.add(new ToFetchSiteCollection(webApplicationConfig.webApplicationUrl(), siteCollectionUrl));
      // Logs progress once every 1000 site collections.
      if (numScs.incrementAndGet() % 1000 == 0) {
        logger.info("Fetching the list of site collections. So far found {} site collections.", numScs.get());
      }
    });

    // Counts workers that are in the middle of an item; a worker exits only when its poll times
    // out, no worker is busy and the queue is empty, so a busy worker that may still enqueue
    // children keeps the others waiting.
    AtomicInteger numRunningThreads = new AtomicInteger(0);
    for (int i = 0; i < exporterMain.getNumFetchThreads(); i++) {
      fetchExecutorService.submit(() -> {
        try {
          MDC.put("jobRunId", exporterMain.getBatchId());
          while (true) {
            try {
              // The one-second timeout lets idle workers recheck the exit condition regularly
              // instead of blocking forever.
              ToFetchBase toFetch = fetchQueue.poll(1000L, TimeUnit.MILLISECONDS);
              if (toFetch == null && numRunningThreads.get() == 0 && fetchQueue.isEmpty()) {
                logger.debug("Fetch thread complete!");
                return;
              }
              try {
                // A null poll result while other workers are busy matches no branch below and only
                // bumps the counter up and down.
                numRunningThreads.incrementAndGet();
                if (toFetch instanceof ToFetchSiteCollection) {
                  siteCollectionExporter.export((ToFetchSiteCollection) toFetch);
                } else if (toFetch instanceof ToFetchSite) {
                  siteExporter.export((ToFetchSite) toFetch);
                } else if (toFetch instanceof ToFetchList) {
                  listExporter.export((ToFetchList) toFetch);
                } else if (toFetch instanceof ToFetchListPage) {
                  listItemExporter.export((ToFetchListPage) toFetch);
                } else if (toFetch instanceof ToFetchListAttachmentPage) {
                  listItemExporter.export((ToFetchListAttachmentPage) toFetch);
                } else if (toFetch instanceof ToFetchFile) {
                  fileExporter.export((ToFetchFile) toFetch);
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
                // Failures are logged per item and the worker moves on to the next one, so one bad
                // item does not stop the crawl.
                logger.error("Fetch {} encountered exception", toFetch, e);
              } finally {
                numRunningThreads.decrementAndGet();
              }
            } catch (InterruptedException e) {
              // An interrupt ends this worker and restores the interrupt flag.
              Thread.currentThread().interrupt();
              return;
            }
          }
        } catch (Exception e) {
          logger.error("Fetcher thread aborted with exception", e);
        } finally {
          MDC.remove("jobRunId");
        }
      });
    }

    try {
      // shutdown() accepts no new tasks, and the wait lets the workers drain the queue for up to 8
      // days.
      fetchExecutorService.shutdown();
      fetchExecutorService.awaitTermination(8, TimeUnit.DAYS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      // In the finally block so that the indexer threads are released to finish draining even if
      // this wait is interrupted.
      doneAddingAccessControlDocs.set(true);
      accessControlExecutorService.shutdown();
      try {
        accessControlExecutorService.awaitTermination(8, TimeUnit.DAYS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // Sinks are turned into store maps only after every fetch thread has stopped writing to
      // them.
      if (isFullCrawl) {
        sharepointMapdb.createListsFromSink();
        sharepointMapdb.createListItemsFromSink();
      }
    }
    statusExecutorService.shutdownNow();
  }

  /**
   * Sends the counters with a state label and timestamp to the job state through the content
   * client; it does nothing without Solr.
   */
  public void insertCountersToJobState(String state) {
    if (!indexToSolr) return;
    SolrInputDocument exporterStateDoc = new SolrInputDocument();
    exporterStateDoc.setField("state_s", state);
    exporterStateDoc.setField("last_status_on_l", System.currentTimeMillis());
    JobStateUtil.insertCountersToJobState(contentSolrClient, RetryPolicyUtil.RETRY_POLICY, config.id(),
        exporterStateDoc, stats.counters);
  }

  /**
   * Splits comma-separated entries without trimming, so {"pdf,docx", "txt"} becomes {"pdf",
   * "docx", "txt"}; a null input is returned as null.
   */
  private Set<String> explodeExtensions(Set<String> exts) {
    if (exts == null) {
      return null;
    }
    Set<String> result = Sets.newHashSet();
    for (String ext : exts) {
      result.addAll(Arrays.asList(ext.split(",")));
    }
    return result;
  }

  /**
   * Starts indexer tasks, each with its own generator and batch; they run until the fetcher sets
   * doneAddingAccessControlDocs and the queue is empty.
   */
  private void runAccessControl() {
    if (!indexToSolr) return;
    for (int i = 0; i < exporterMain.getNumAccessControlIndexerThreads(); i++) {
      AclDocumentGenerator aclDocumentGenerator = new AclDocumentGenerator(aclSolrClient, aclCollectionId());
      accessControlExecutorService.submit(() -> {
        try {
          MDC.put("jobRunId", exporterMain.getBatchId());
          SharepointAccessControlUpdate solrAccessControlUpdate;
          List<SolrInputDocument> batch = Lists.newArrayList();
          try {
            // The loop keeps going while an item was polled or producers are still running; it
            // exits only when a 1.5 s poll returns nothing after the done flag is set.
            while ((solrAccessControlUpdate = accessControlQueue.poll(1_500L, TimeUnit.MILLISECONDS)) != null || !doneAddingAccessControlDocs.get()) {
              if (solrAccessControlUpdate == null) {
                continue;
              }
              try {
                MDC.put("process", "accessControl");
                SolrInputDocument solrInputDocument = solrAccessControlUpdate.getInputDocument();
                if (solrInputDocument != null) {
                  logger.trace("Processing access control doc {}", solrInputDocument.getField("id"));
                  // The shared counter is used only for logging, with a message once every 1000
                  // documents.
                  int numSoFar = (int) stats.inc("numAccessControlDocs");
                  if (numSoFar % 1_000 == 0) {
                    logger.info("Indexed {} access control docs so far", numSoFar);
                  }
                  // In shared-collection mode the generator derives ACL documents from the
                  // _lw_acl_ss field; otherwise the document is indexed as built.
                  if (isSameCoreSameField()) {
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
              } catch (SolrServerException | IOException e) {
                // Solr and IO errors are logged per document; the loop continues, and a batch that
                // was being sent is kept for the next send.
                logger.error("Failed to index access control document to solr", e);
              }
            }
            // Sends the final partial batch that never reached ACL_BATCH_SIZE.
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
          MDC.remove("jobRunId");
        }
        logger.debug("Finished with access document processing");
      });
    }
  }

  @Override
  public void close() throws Exception {
    // Writes a "complete" status, then sets the done flag so that any indexer loop still running
    // can end once its queue is empty.
    insertCountersToJobState("complete");
    doneAddingAccessControlDocs.set(true);
    // shutdownNow interrupts threads that are still running, for example when close() follows an
    // export() that failed.
    if (accessControlExecutorService != null && !accessControlExecutorService.isShutdown()) {
      accessControlExecutorService.shutdownNow();
    }
    if (fetchExecutorService != null && !fetchExecutorService.isShutdown()) {
      fetchExecutorService.shutdownNow();
    }
    if (statusExecutorService != null && !statusExecutorService.isShutdown()) {
      statusExecutorService.shutdownNow();
    }
    // Closing a BufferedWriter that export() already closed has no effect.
    bwCsv.close();
    sharepointClient.close();
    sharepointMapdb.close();
    if (aclSolrClient != null) {
      aclSolrClient.close();
    }
    if (contentSolrClient != null) {
      contentSolrClient.close();
    }
  }

  /**
   * In ACL-only debug mode nothing is written; callers must include the line terminator
   * themselves.
   */
  public void writeToCsv(String line) throws IOException {
    if (!config.properties().debug().onlyFetchAcls()) {
      bwCsv.write(line);
    }
  }

  public void deleteListItemAttachmentsFromIndex(SharepointListItem listItem) {
    if (StringUtils.isBlank(exporterMain.getSolrCollection())) return;
    // When base types are configured, items are tracked only if GENERICLIST is among them; an
    // empty configuration tracks every item.
    if (!exporterMain.getIncludedListBaseTypes().isEmpty() && exporterMain.getIncludedListBaseTypes().stream()
        .noneMatch(t -> StringUtils.equalsIgnoreCase(t, SharepointListBaseType.GENERICLIST.name())))
      return;
    // The formatted GUID is later matched against _lw_sharepoint_listitem_guid_ss on attachment
    // documents.
    updatedListItemObjectGuids.add(SharepointUtil.formatListItemObjectGUID(listItem.getListGuid(), listItem.getItemId()));
  }

  /**
   * After the list items have been crawled, the loop finds every attachment ID whose list item GUID
   * has been updated and deletes it from the content collection.
   */
  private void runListItemAttachmentDeletes() {
    if (StringUtils.isBlank(exporterMain.getSolrCollection())) {
      logger.info("No need to run list item attachment deletes because solr collection is not specified");
      return;
    }
    // With no updated items there is nothing to query, so no client is created.
    if (updatedListItemObjectGuids.isEmpty()) return;
    // Uses its own short-lived client, which the try block closes; any failure is logged and does
    // not fail the export.
    try (CloudSolrClient contentSolrClient = SharepointExporter.createContentSolrClient(this.exporterMain)) {
      contentSolrClient.setDefaultCollection(exporterMain.getSolrCollection());
      clearUpdatedListItemAttachments(contentSolrClient);
    } catch (Exception e) {
      logger.error("Could not do incremental deletes of list item keys.", e);
    }
  }

  /**
   * List item GUIDs are checked 500 at a time with a terms query, and each query is paged 500
   * attachment ids at a time. Deletes go out once 500 ids are pending, or on the last GUID. For example,
   * 1200 GUIDs produce queries after 500, 1000 and 1200 GUIDs.
   */
  private void clearUpdatedListItemAttachments(CloudSolrClient contentSolrClient) throws SolrServerException, IOException {
    Iterator<String> iter = updatedListItemObjectGuids.iterator();
    List<String> itemsToCheck = Lists.newArrayList();
    List<String> idsToDelete = Lists.newArrayList();
    int deletedSoFar = 0, count = 0;
    SolrQuery query = new SolrQuery();
    // Restricts matches to this datasource's attachment documents.
    query.addFilterQuery("_lw_data_source_s:\"" + datasourceId + "\"");
    query.addFilterQuery("_lw_sp_object_type_s:attachment");
    query.setRows(GET_LIST_ITEM_ATTACHMENT_BATCH_SIZE);
    // Sorting on id is needed for Solr cursor paging, and only ids are fetched.
    query.setSort(SolrQuery.SortClause.asc("id"));
    query.setFields("id");
    query.set("cache", false);
    while (iter.hasNext()) {
      itemsToCheck.add(iter.next());
      count++;
      // A terms query is sent when 500 GUIDs are buffered or the last GUID has been added.
      if (itemsToCheck.size() >= GET_LIST_ITEM_ATTACHMENT_BATCH_SIZE || !iter.hasNext()) {
        // The terms parser matches any of the comma-joined GUIDs in the field.
        query.setQuery("{!terms f=_lw_sharepoint_listitem_guid_ss}" + StringUtils.join(itemsToCheck, ","));
        String cursorMark = "*";
        boolean done = false;
        while (!done) {
          query.set("cursorMark", cursorMark);
          QueryResponse resp = SolrUtil.query(contentSolrClient, exporterMain.getSolrCollection(), query);
          logger.info("Checking for batch of {} updated list item attachments on {}/{} with q={}, numResults={}",
              itemsToCheck.size(), count, updatedListItemObjectGuids.size(), query, resp.getResults().getNumFound());
          for (SolrDocument sd : resp.getResults()) {
            idsToDelete.add((String) sd.getFieldValue("id"));
          }
          String nextCursorMark = resp.getNextCursorMark();
          // Solr returns the same cursor mark once all results have been read, and that ends the
          // paging.
          done = cursorMark.equals(nextCursorMark);
          cursorMark = nextCursorMark;
        }
        itemsToCheck.clear();
      }
      // The delete is skipped while fewer than 500 ids are pending and more GUIDs remain; on the
      // last GUID any pending ids are deleted. For example, 30 ids at the final GUID are deleted
      // at once.
      if (idsToDelete.size() < GET_LIST_ITEM_ATTACHMENT_BATCH_SIZE && (iter.hasNext() || idsToDelete.isEmpty())) {
        continue;
      }
      // deletedSoFar is updated inside the log call, so it counts every id passed to deleteById.
      logger.info("Deleting batch of {} attachments. Deleted so far: {}", idsToDelete.size(), deletedSoFar += idsToDelete.size());
      contentSolrClient.deleteById(exporterMain.getSolrCollection(), idsToDelete);
      idsToDelete.clear();
    }
    // A single commit at the end, and only if something was deleted.
    if (deletedSoFar > 0) {
      SolrUtil.commit(contentSolrClient, config.collectionId(), "Saving clearUpdatedListItemAttachments result");
    }
  }

  /**
   * Pages through content documents under the given site, list and list item GUIDs and passes each
   * id, with its parsed item id, to the consumer; any failure, including an unparsable id, is
   * logged and stops the remaining items.
   */
  public void processChildItems(String siteObjectIdentity, String listGuid, String listItemGuid, Consumer<FolderRename> folderRenameConsumer) {
    try {
      // Each value is escaped so that characters such as ':' or '-' in object identities are not
      // read as query syntax.
      final StringBuilder queryGetFileRef = new StringBuilder()
          .append("_lw_sharepoint_site_oi_ss").append(":")
          .append(ClientUtils.escapeQueryChars(siteObjectIdentity))
          .append(" AND ")
          .append("_lw_list_guid_s").append(":")
          .append(ClientUtils.escapeQueryChars(listGuid))
          .append(" AND ")
          .append("_lw_sharepoint_listitem_guid_ss").append(":")
          .append(ClientUtils.escapeQueryChars(listItemGuid));
      SolrQuery queryGetFileRefSq = new SolrQuery();
      queryGetFileRefSq.set("q", queryGetFileRef.toString());
      queryGetFileRefSq.set("rows", CHILD_ITEM_BATCH_SIZE);
      queryGetFileRefSq.set("sort", "id asc");
      queryGetFileRefSq.setFields("id");
      queryGetFileRefSq.set("cache", false);

      String cursorMark = "*";
      AtomicInteger idCount = new AtomicInteger();
      boolean done = false;
      while (!done) {
        queryGetFileRefSq.set("cursorMark", cursorMark);
        QueryResponse qr = SolrUtil.query(contentSolrClient, exporterMain.getSolrCollection(), queryGetFileRefSq);
        String nextCursorMark = qr.getNextCursorMark();
        for (SolrDocument sd : qr.getResults()) {
          String nextItemSolrId = (String) sd.getFirstValue("id");
          int nextItemId = SharepointUtil.getListItemIdFromId(nextItemSolrId);
          // An id from which no item id can be parsed aborts the loop through the outer catch.
          if (nextItemId == -1) {
            throw new SharepointRuntimeException("Could not extract itemID from ID " + nextItemSolrId);
          }
          folderRenameConsumer.accept(new FolderRename(nextItemSolrId, nextItemId));
        }
        if (cursorMark.equals(nextCursorMark)) {
          done = true;
        } else {
          // The logged count adds a full page of 5000 for each page that is not the last, so it is
          // an upper bound rather than an exact count.
          logger.info("Getting child items for folder site={}, list={}, listItem={} is at {} records", siteObjectIdentity, listGuid, listItemGuid, idCount.addAndGet(CHILD_ITEM_BATCH_SIZE));
        }
        cursorMark = nextCursorMark;
      }
    } catch (Exception e) {
      logger.error("Could not do incremental folder renames.", e);
    }
  }


  /**
   * Stores the definitions as JSON under the site collection identity and creates one ACL document
   * per definition, with id "<site collection oi>:rdef:<definition id>", for example "sc1:rdef:5".
   */
  public void saveRoleDefinitions(String siteCollectionObjectIdentity, List<SharepointRoleDefinition> roleDefinitions) {
    stats.inc("numRoleDefinitions", roleDefinitions.size());
    this.sharepointMapdb.roleDefinitions.treeMap.put(siteCollectionObjectIdentity, GSON.toJson(roleDefinitions));
    for (SharepointRoleDefinition roleDefinition : roleDefinitions) {
      String roleDefOi = siteCollectionObjectIdentity + ":rdef:" + roleDefinition.getId();
      String description = roleDefinition.getDescription();
      Map<String, Object> props = Maps.newHashMap();
      if (StringUtils.isNotBlank(description)) {
        props.put("description_s", description);
      }
      createAccessControlDocument(roleDefOi, SharepointObjectType.ROLE_DEFINITION.getName(), roleDefOi,
          Collections.emptySet(), Collections.emptySet(), roleDefOi,
          siteCollectionObjectIdentity, false, Optional.of(roleDefinition.getName()), props);
    }
  }

  /**
   * Records the parent that the object inherits roles from; getCurrentInheritsRoleFrom reads this
   * map later.
   */
  public void saveInheritsRolesFrom(String guid, String inheritsRolesFrom) {
    sharepointMapdb.inheritsRolesFrom.treeMap.put(guid, inheritsRolesFrom);
  }

  /**
   * Turns role assignments into a set of principals, stores it as JSON by object GUID, and queues
   * an ACL document "<objectGuid>:ra" whose inbound set holds those principals.
   */
  public void saveRoleAssignments(String siteCollectionObjectIdentity, String objectGuid,
                                  List<SharepointRoleAssignment> roleAssignments, SharepointObjectType objectType, String url) {
    stats.inc("numRoleAssignments", roleAssignments.size());
    Set<String> usersAndGroups = Sets.newHashSet();
    roleAssignments.forEach(ra -> {
      // Assignments with no member or without read access grant nothing and are skipped.
      if (ra.getMember() == null) {
        logger.info("Skipping role assignment because member is null: {}", ra);
        return;
      }
      if (!ra.hasReadRole()) {
        logger.info("Skipping role assignment because ra is not a read role: {}", ra);
        return;
      }
      // SharePoint groups are keyed by the site collection plus the group id, so groups from
      // different site collections do not collide.
      if (SharepointPrincipalType.SHAREPOINT_GROUP.equals(ra.getMember().getPrincipalType())) {
        long sharepointGroupId = SharepointUtil.getSharepointGroupIdFromObjectIdentity(ra.getMember().getId());
        usersAndGroups.add(SharepointUtil.formatSharepointGroupObjectGuid(siteCollectionObjectIdentity, sharepointGroupId));
      } else if ((SharepointPrincipalType.USER.equals(ra.getMember().getPrincipalType())
          || SharepointPrincipalType.SECURITY_GROUP.equals(ra.getMember().getPrincipalType())
          || SharepointPrincipalType.DISTRIBUTION_LIST.equals(ra.getMember().getPrincipalType())) && ra.getMember() != null
          && ra.getMember().getLoginName() != null) {
        // Users and directory groups use their formatted login name, except the all-access groups,
        // which map to the shared "all-users" principal; other principal types add nothing.
        if (SharepointUtil.isGroupWithAllAccessUsers(ra.getMember().getLoginName())) {
          usersAndGroups.add("all-users");
        } else {
          usersAndGroups.add(SharepointUtil.formatLoginName(ra.getMember().getLoginName()));
        }
      }
    });
    // add a siteAccess entry
    usersAndGroups.add(String.format("sa-%s", siteCollectionObjectIdentity));
    // Every object always gets an "sa-<site collection oi>" entry as well, even when no assignment
    // qualified.
    logger.debug("Adding users and groups to objectGuid={}, usersAndGroups={}", objectGuid, usersAndGroups);
    this.sharepointMapdb.roleAssignments.treeMap.put(objectGuid, GSON.toJson(usersAndGroups));
    // For example, objectGuid "abc" produces ACL document id "abc:ra".
    String roleAssignmentId = objectGuid + ":ra";
    Map<String, Object> additionalParams = Maps.newHashMap();
    if (StringUtils.isNotBlank(url)) {
      additionalParams.put("url_s", url);
    }
    additionalParams.put("object_type_s", objectType.getName());
    createAccessControlDocument(roleAssignmentId, "roleAssignment", roleAssignmentId, usersAndGroups,
        Collections.emptySet(), objectGuid, siteCollectionObjectIdentity, false, Optional.empty(), additionalParams);
  }

  /**
   * Value pair of site collection identity and Solr id; equals and hashCode let the result set
   * drop documents that are returned more than once.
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
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      RoleObjToUpdate that = (RoleObjToUpdate) o;
      return Objects.equals(siteCollectionOi, that.siteCollectionOi) &&
          Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
      return Objects.hash(siteCollectionOi, id);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("siteCollectionOi", siteCollectionOi)
          .add("id", id)
          .toString();
    }
  }

  /**
   * For each recorded inheritance change, finds the affected ACL documents and replaces their
   * _lw_acl_ss with the new role-assignment id, updating the store's inheritsRolesFrom map to
   * match; afterwards, in ACL-only mode, removes ACL documents from earlier batches.
   */
  private void runRoleInheritanceUpdates() {
    if (!indexToSolr) return;
    try (CloudSolrClient aclSolrClient = SharepointExporter.createAclSolrClient(this.exporterMain)) {
      aclSolrClient.setDefaultCollection(exporterMain.getSolrCollection());
      // A TreeSet orders the changes by RoleInheritanceChange's natural order and drops changes
      // that compare as equal.
      SortedSet<RoleInheritanceChange> roleInheritanceChanges = new TreeSet<>(this.sharepointMapdb.roleInheritanceChanges.treeMap.values());
      logger.info("Found {} possible role inheritance updates to check for in the solr collection {}", roleInheritanceChanges.size(), exporterMain.getSolrCollection());
      for (RoleInheritanceChange roleInheritanceChange : roleInheritanceChanges) {
        String uniqueId = roleInheritanceChange.getUniqueId();
        boolean currentlyHasUniqueRoleAssignments = roleInheritanceChange.uniqueRoleAssignments;
        /* Note these are odd choices of naming because we are taking the perspective of what the doc does _to_ other objects.
          We find the docs that _receive_ the inherited permissions. The doc doing the choosing is either the parent, or the parent should be replaced with itself.
         */
        final StringBuilder querySb = new StringBuilder();
        // Objects with no recorded parent fall back to the site collection identity.
        String parentInheritedRolesFrom = roleInheritanceChange.getInheritsRolesFrom().orElse(roleInheritanceChange.siteCollectionObjectIdentity);
        String newIr;
        // When unique permissions were turned off, documents that point at this object's own ":ra"
        // id are switched to the parent's; for example, uniqueId "obj1" matches
        // _lw_acl_ss:"obj1:ra".
        if (!currentlyHasUniqueRoleAssignments) {
          stats.inc("numRoleInheritanceToggledTrueToFalse");
          // Switched from true to false. The doc lies inside the parent, and the parent should be the one choosing IR.
          querySb
              .append("_lw_acl_ss").append(":\"")
              .append(uniqueId);
          // Appends ":ra" only if the id does not already end with it, so ids are never doubled to
          // ":ra:ra".
          if (!StringUtils.endsWith(uniqueId, ":ra")) {
            querySb.append(":ra");
          }
          querySb.append("\"");
          newIr = parentInheritedRolesFrom;
        } else {
          // When unique permissions were turned on, documents inside this object's scope that
          // still point at the parent's ":ra" id are switched to this object's own id.
          stats.inc("numRoleInheritanceToggledFalseToTrue");
          // Switched from false to true.
          // The parent is updating the inherited permissions. The parent doc has chosen its new or old parent to pass permissions to it.
          // The new IR comes from the parent. The parent is passing its inherited permissions to all of its children.
          querySb
              .append("_lw_acl_ss").append(":\"").append(parentInheritedRolesFrom);
          if (!StringUtils.endsWith(parentInheritedRolesFrom, ":ra")) {
            querySb.append(":ra");
          }
          querySb
              .append("\" AND ")
              .append("(")
              .append("_lw_sharepoint_site_collection_oi_s").append(":\"").append(uniqueId).append("\" OR ")
              .append("_lw_sharepoint_site_oi_ss").append(":\"").append(uniqueId).append("\" OR ")
              .append("_lw_list_guid_s").append(":\"").append(uniqueId).append("\" OR ")
              .append("_lw_sharepoint_listitem_guid_ss").append(":\"").append(uniqueId).append("\")");

          newIr = uniqueId; // this value is going to be put into the other docs
        }
        // Limits updates to this datasource's documents.
        querySb.append(" AND _lw_data_source_s:\"").append(datasourceId).append("\"");
        SolrQuery query = new SolrQuery();
        query.set("q", querySb.toString());
        // pull back all of the affected docs instead of trying to update them all as we go. Otherwise things like paging will have issues.
        // This will mitigate possible infinite loops
        query.setRows(6_000);
        query.setFields("id", "_lw_object_identity_s", "_lw_sharepoint_site_collection_oi_s");
        query.set("cache", false);
        query.setSort(SolrQuery.SortClause.asc("id"));

        Set<RoleObjToUpdate> roleObjsToUpdate = Sets.newHashSet();

        String cursorMark = "*";
        boolean done = false;
        while (!done) {
          query.set("cursorMark", cursorMark);
          QueryResponse qr = SolrUtil.query(aclSolrClient, aclCollectionId(), query);
          final String nextCursorMark = qr.getNextCursorMark();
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
        logger.info("Acl inheritance update - type={}, uniqueId={}, timestamp={}, query={}, docsAffected={}", roleInheritanceChange.type, uniqueId, roleInheritanceChange.timestamp, querySb, roleObjsToUpdate.size());
        Map<String, Object> setIr = Maps.newHashMap();
        // Normalises the new value to the ":ra" form, which matches what saveRoleAssignments
        // writes.
        if (!StringUtils.endsWith(newIr, ":ra")) {
          newIr = newIr + ":ra";
        }
        // A Solr atomic "set" replaces every existing _lw_acl_ss value with the single new id.
        setIr.put("set", newIr);

        for (RoleObjToUpdate roleObjToUpdate : roleObjsToUpdate) {
          String objectGuid = SharepointUtil.roleAssignmentInheritGuid(roleObjToUpdate.siteCollectionOi, roleObjToUpdate.id);
          SolrInputDocument updateDoc = new SolrInputDocument();
          updateDoc.addField("id", roleObjToUpdate.id);
          updateDoc.addField("_lw_acl_ss", setIr);
          logger.info("Acl ID update: nextUpdateRecord.id={}, nextUpdateRecord.siteCollectionOi={}, objectGuidToUpdate={}, _lw_acl_ss={}",
              roleObjToUpdate.id, roleObjToUpdate.siteCollectionOi, objectGuid, newIr);
          SolrUtil.add(aclSolrClient, aclCollectionId(), updateDoc, exporterMain.getAclCommitAfter());
          // The store key falls back to the Solr id when no inherit GUID can be derived.
          this.sharepointMapdb.inheritsRolesFrom.treeMap.put(StringUtils.defaultIfBlank(objectGuid, roleObjToUpdate.id), newIr);
        }
      }
    } catch (IOException | SolrServerException e) {
      logger.error("Could not update acls in content collection. Solr may have died.", e);
    }
    // In ACL-only mode, ACL documents for this datasource that were not written by this batch are
    // counted and then deleted.
    if (config.properties().debug().onlyFetchAcls()) {
      // If we are doing acls only, and there are orphaned acl records that do not exist, consider deleting them
      try {
        String clearOldAcls = String.format("_lw_data_source_s:\"%s\" AND _lw_acl_doc_b:true AND -_lw_batch_id_s:%s",
            datasourceId, exporterMain.getBatchId());
        SolrQuery clearOldAclsQuery = new SolrQuery(clearOldAcls);
        // Zero rows are requested because only numFound is needed, for the stats and the log.
        clearOldAclsQuery.setRows(0);
        QueryResponse qr = SolrUtil.query(aclSolrClient, aclCollectionId(), clearOldAclsQuery);
        stats.inc("clearOldAcls", qr.getResults().getNumFound());
        logger.info("Clearing out the acls using delete query={}, numResultsToDelete={}", clearOldAcls, qr.getResults().getNumFound());
        SolrUtil.deleteByQuery(aclSolrClient, aclCollectionId(), clearOldAcls);
      } catch (SolrServerException | IOException e) {
        logger.error("Could not clear orphaned ACLs due to error", e);
      }
    }
  }


  /**
   * Synchronized read of the inheritance map for callers on fetch threads.
   */
  public synchronized Optional<String> getCurrentInheritsRoleFrom(String guid) {
    return Optional.ofNullable(this.sharepointMapdb.inheritsRolesFrom.treeMap.get(guid));
  }

  /**
   * Queues a synthetic site deletion change stamped with the current time, then drops the saved
   * change token and deletion record so that a returning site collection starts fresh.
   */
  void emitSiteCollectionDelete(String webApplicationUrl, String siteCollectionUrl, String siteCollectionObjectIdentity) {
    fetchQueue.add(new ToFetchSiteChange(new SharepointExporterChangeToken("", webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity),
        new SharepointChangeSiteEvent(SharepointEventType.SITE, SharepointChangeType.DELETED_OBJECT, "", new Date(), siteCollectionObjectIdentity), (new Date()).getTime()));
    sharepointMapdb.siteCollectionLastFetchToken.treeMap.remove(siteCollectionUrl);
    sharepointMapdb.siteCollectionDeletionRecords.treeMap.remove(siteCollectionUrl);
  }

  public boolean isIncludedListBaseType(SharepointList list) {
    // An empty set means no base-type filter was configured, so every list is included.
    return listBaseTypes.isEmpty() || listBaseTypes.contains(list.getSharepointListBaseType());
  }

  /**
   * Pages through the ids that match q within this datasource and writes one "<id>\tDELETE" line
   * per document to the CSV; Solr and IO errors are logged and end the paging early.
   */
  public void emitIdsFromQueryToBeDeleted(String q, String type) {
    if (!indexToSolr) return;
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
        QueryResponse qr = SolrUtil.query(contentSolrClient, exporterMain.getSolrCollection(), query);
        logger.info("Finding IDs of docs to be deleted for type={}, q={}, numResults={}", type, q, qr.getResults().getNumFound());
        final String nextCursorMark = qr.getNextCursorMark();
        for (SolrDocument sd : qr.getResults()) {
          writeToCsv(String.format("%s\t%s\n", sd.getFieldValue("id"), "DELETE"));
        }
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

  /**
   * Replaces the stats holder and returns this exporter so calls can be chained.
   */
  public SharepointExporter setStats(SharepointExportStats stats) {
    this.stats = stats;
    return this;
  }
}
