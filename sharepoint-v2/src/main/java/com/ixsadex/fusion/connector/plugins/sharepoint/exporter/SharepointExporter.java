/*
 * Runs one SharePoint export. The constructor prepares a local map database, a CSV writer and two
 * thread pools, and export() then runs the phases in a fixed order. Site collections from each
 * configured web application are filtered by regex and queued as work items, and fetch threads
 * dispatch each item to a per-type exporter that receives this instance. Access-control documents
 * pass through a second queue to indexer threads that write them to Solr until fetching ends.
 * Afterwards, recorded deletes and inherited-ACL updates are applied to the content collection,
 * stats are stored, and the CSV is sorted by its first column and reduced so that only one line is
 * kept per run of lines with the same first two columns.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.code.externalsorting.ExternalSort;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.common.ExtensionPatternValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeSiteEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleDefinition;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointEventType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.fusion.schema.Builder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrQuery.SortClause;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CursorMarkParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Holds the queues, pools, map database and filter maps shared by the per-type exporters. Closing
 * it stops both pools, closes the CSV writer, the SharePoint client and the map database.
 */
public class SharepointExporter implements AutoCloseable {
  private static final Logger logger = LoggerFactory.getLogger(SiteCollectionExporter.class);
  /**
   * Both files live in the export directory. The unsorted name is also reused as a temporary file
   * during the de-duplication pass in export().
   */
  public static final String EXPORT_CSV_FILE = "export-sorted.csv";
  public static final String EXPORT_CSV_FILE_UNSORTED = "export-unsorted.csv";
  /**
   * Gson target type used in runAclUpdates to read a stored role-assignment JSON array back as a
   * list of strings.
   */
  private static Type LIST_OF_STRING_TYPE = new TypeToken<ArrayList<String>>(){}.getType();

  /**
   * Shared serializer that turns role definitions and assignment sets into JSON strings for the
   * map database.
   */
  static Gson GSON = new Gson();
  /**
   * True only when Solr ZooKeeper hosts are configured. When false, no access-control documents,
   * site collection mappings or deletion checks are produced.
   */
  boolean indexToSolr;
  String datasourceId;
  SharepointConfig config;
  SharepointExporterMain exporterMain;
  SharepointMapdb sharepointMapdb;
  TaxonomyExporter taxonomyExporter;
  ExportStats stats;
  SharepointClient sharepointClient;
  File fileDownloadDir;
  boolean clean;
  /**
   * Unbounded hand-off from fetch threads, through createAccessControlDocument and
   * saveSiteCollection, to the indexer threads started in runAccessControl.
   */
  BlockingQueue<SharepointAccessControlUpdate> accessControlQueue = new LinkedBlockingQueue<>();
  /**
   * Work items for the fetch threads. Site collections and synthetic site deletions are queued
   * here in runFetcher before any fetch thread starts.
   */
  BlockingQueue<ToFetchBase> fetchQueue = new LinkedBlockingQueue<>();
  Set<SharepointObjectType> includedObjectTypes;
  /**
   * Keyed by web application URL and filled in runFetcher before the fetch threads are submitted.
   */
  Map<String, RegexChecker> regexCheckerMap = Maps.newHashMap();
  Map<String, ExtensionPatternValidator> extensionCheckerMap = Maps.newHashMap();
  /**
   * Delete queries collected during fetching and run in runListItemAttachmentDeletes. Because this
   * is a set, identical queries run only once.
   */
  Set<String> listItemDeletions = Sets.newHashSet();
  /**
   * Folder keys collected during fetching. Each key is later resolved to a prefix delete query in
   * runListItemAttachmentDeletes.
   */
  Set<ContentDeletionKey> contentDeletionKeys = Sets.newHashSet();

  private File exportDirectory;
  /**
   * True when the map database has not recorded a completed full export. This selects full-crawl
   * behaviour, such as creating and converting the list sinks.
   */
  boolean isFullCrawl;
  private ExecutorService accessControlExecutorService;
  private ExecutorService fetchExecutorService;
  /**
   * Set once no more access-control documents will be queued. Indexer threads keep polling until
   * it is true and the queue is empty.
   */
  private AtomicBoolean doneAddingAccessControlDocs = new AtomicBoolean(false);
  private BufferedWriter bwCsv;
  private File exportCsvUnsorted;
  private File exportCsvSorted;
  /**
   * Assigned only for the duration of export(). getCurrentInheritsRoleFrom and initAllUsersRecord
   * depend on it, so they work only while export() is running.
   */
  private CloudSolrClient solrClient;

  /**
   * Derives every setting from exporterMain. Steps that depend on a previous run happen in order:
   * optional clean, then open, then reading the full-export flag.
   */
  public SharepointExporter(String datasourceId, SharepointConfig config, SharepointClient sharepointClient,
      SharepointExporterMain exporterMain) throws Exception {
    this.datasourceId = datasourceId;
    this.config = config;
    this.exporterMain = exporterMain;
    this.sharepointClient = sharepointClient;
    this.clean = exporterMain.isClean();
    this.stats = new ExportStats();
    // Both pools are sized by the fetch thread count. The access-control pool runs the tasks
    // submitted by runAccessControl.
    this.accessControlExecutorService =
        Executors.newFixedThreadPool(exporterMain.getNumFetchThreads(),
            new ThreadFactoryBuilder().setNameFormat("accessctl-%d").build());
    this.fetchExecutorService =
        Executors.newFixedThreadPool(exporterMain.getNumFetchThreads(),
            new ThreadFactoryBuilder().setNameFormat("fetch-%d").build());
    // A blank or null ZooKeeper host string turns off all access-control indexing for this run.
    this.indexToSolr = StringUtils.isNotBlank(exporterMain.getSolrZkHosts());
    this.includedObjectTypes = Sets.newHashSet();
    // Each configured name must exactly match a SharepointObjectType constant. Otherwise valueOf
    // throws IllegalArgumentException and construction fails.
    for (String includedType : exporterMain.getIncludedTypes()) {
      this.includedObjectTypes.add(SharepointObjectType.valueOf(includedType));
    }
    exportDirectory = new File(exporterMain.getExportDirectoryPath());
    exportDirectory.mkdirs();

    fileDownloadDir = new File(exportDirectory, "file-export");
    exportCsvUnsorted = new File(exportDirectory, EXPORT_CSV_FILE_UNSORTED);
    exportCsvSorted = new File(exportDirectory, EXPORT_CSV_FILE);

    sharepointMapdb = new SharepointMapdb(exportDirectory);
    // Cleaning happens before open() so the database starts empty. The data source's documents in
    // the access-control collection are also removed.
    if (clean) {
      sharepointMapdb.clean();
      // delete this data source's access control documents
      clearAccessControlSolrCollection();
    }
    sharepointMapdb.open();
    // Read after open(), because the flag's value comes from the opened database.
    isFullCrawl = !sharepointMapdb.fullExportComplete.get();

    // Old outputs are removed so the CSV reflects only this run. The writer created next truncates
    // or creates the unsorted file.
    FileUtils.deleteQuietly(exportCsvUnsorted);
    FileUtils.deleteQuietly(exportCsvSorted);
    bwCsv = Files.newBufferedWriter(Paths.get(exportCsvUnsorted.getAbsolutePath()));

    // The sinks are created only for a full crawl. They are converted into lists and list items at
    // the end of runFetcher.
    if (isFullCrawl) {
      sharepointMapdb.createListsSink();
      sharepointMapdb.createListItemsSink();
    }
    // Created last because it receives this instance, with the map database already open.
    this.taxonomyExporter = new TaxonomyExporter(this, sharepointClient, sharepointMapdb);
  }

  /**
   * Phase order matters. Indexer threads start first so they are polling before fetchers queue
   * documents, and runFetcher blocks until both pools finish. Deletes and ACL updates then see all
   * recorded changes, and stats are stored in the database before the CSV post-processing. Returns
   * the stats map.
   */
  public Map<String,String> export() throws Exception {
    try (CloudSolrClient solrClient = new CloudSolrClient.Builder()
        .withZkHost(exporterMain.getSolrZkHosts())
        .withZkChroot(exporterMain.getSolrZkChroot())
        .withConnectionTimeout(10000)
        .withSocketTimeout(60000)
        .build()) {
      // Kept in a field so the synchronized lookup methods can query while fetching. The try block
      // closes it when export() returns.
      this.solrClient = solrClient;
      runAccessControl();
      runFetcher();
      runListItemAttachmentDeletes();
      runAclUpdates();
      Map<String,String> exportMap = this.stats.toMap();
      sharepointMapdb.finish(exportMap);

      // Closing flushes every buffered line before the file is sorted.
      bwCsv.close();

      if (exportCsvUnsorted.exists()) {
        // Sorts on the first tab-separated field. Lines without a tab compare as the empty string
        // and therefore sort first.
        ExternalSort.sort(exportCsvUnsorted, exportCsvSorted, (lhs, rhs) -> {
          String lhsUrl = lhs.indexOf('\t') == -1? "" : StringUtils.split(lhs, '\t')[0];
          String rhsUrl = rhs.indexOf('\t') == -1? "" : StringUtils.split(rhs, '\t')[0];
          return lhsUrl.compareTo(rhsUrl);
        });

        // The unsorted file is no longer needed, so its path is reused for the de-duplicated
        // output.
        FileUtils.deleteQuietly(exportCsvUnsorted);
        try (LineIterator lineIterator = new LineIterator(new FileReader(exportCsvSorted))) {
          try (BufferedWriter bufferedWriter = Files.newBufferedWriter(Paths.get(exportCsvUnsorted.getAbsolutePath()))) {
            String previousLine = null;
            String previousId = null;
            String previousOp = null;
            // Each line is held until the next one is read. It is written only if the next line
            // has a different first or second field, so the last line of each consecutive run
            // survives. For example, "a ADD 1", "a ADD 2", "b DEL" write "a ADD 2" and then "b
            // DEL". "a ADD", "a DEL", "a ADD" keep all three lines, because the op changes between
            // them.
            while (lineIterator.hasNext()) {
              String nextLine = lineIterator.nextLine();
              // Lines without a tab carry no id and are dropped.
              if (nextLine.indexOf('\t') == -1) {
                continue;
              }
              String[] split = StringUtils.split(nextLine, '\t');
              String nextId = nextLine.indexOf('\t') == -1 ? "" : split[0];
              String nextOp = nextLine.indexOf('\t') == -1 ? "" : split[1];
              // The first line only initialises the held state. Repeated id and op pairs replace
              // the held line without writing it.
              if (previousLine == null || (nextId.equals(previousId) && nextOp.equals(previousOp))) {
                // skip this line, for the moment
              } else {
                bufferedWriter.write(String.format("%s\n", previousLine));
              }
              previousLine = nextLine;
              previousId = nextId;
              previousOp = nextOp;
            }
            // Writes the held line of the final run, which the loop never flushes.
            if (StringUtils.isNotBlank(previousLine)) {
              bufferedWriter.write(String.format("%s\n", previousLine));
            }
          }
        }
        // The de-duplicated file replaces the sorted one under the sorted file name.
        FileUtils.deleteQuietly(exportCsvSorted);
        FileUtils.moveFile(exportCsvUnsorted, exportCsvSorted);
      }

      return exportMap;
    }
  }

  /**
   * Queues one access-control document when Solr indexing is enabled. inbound_ss always contains
   * the id itself plus any given inbound values. For example, id "g1" with inbound {"u1"} gives
   * {"g1","u1"}. outbound_ss is written only when hasUniquePermissions is Boolean.TRUE, so null
   * counts as false.
   */
  protected void createAccessControlDocument(String id, String type, String uniqueId,
      Set<String> inbound, Set<String> outbound,
      String objectIdentity, String siteCollectionObjectIdentity,
      Boolean hasUniquePermissions) {
    if (!this.indexToSolr) {
      return;
    }
    SolrInputDocument solrDoc = new SolrInputDocument();
    solrDoc.setField("id", id);

    // The "all-users" record is never tagged with the data source. As a result,
    // clearAccessControlSolrCollection's delete by data source leaves it in place.
    if (StringUtils.isNotBlank(datasourceId) && !id.equals("all-users")) {
      solrDoc.setField("_lw_data_source_s", datasourceId);
    }
    solrDoc.setField("type_s", type);
    if (StringUtils.isNotBlank(uniqueId)) {
      solrDoc.setField("uid_s", uniqueId);
    }
    Set<String> inboundCopy = Sets.newHashSet(id);
    if (inbound != null && !inbound.isEmpty()) {
      inbound.forEach(i -> inboundCopy.add(i));
    }
    solrDoc.setField("inbound_ss", inboundCopy);
    if (Boolean.TRUE.equals(hasUniquePermissions)) {
      // if we have unique permissions, outbound should contain at least the id.
      Set<String> outboundCopy = Sets.newHashSet(id);
      if (outbound != null && !outbound.isEmpty()) {
        outbound.forEach(i -> outboundCopy.add(i));
      }
      solrDoc.setField("outbound_ss", outboundCopy);
    }

    if (StringUtils.isNotBlank(siteCollectionObjectIdentity)) {
      solrDoc.setField("_lw_sharepoint_site_collection_oi_s", siteCollectionObjectIdentity);
    }

    if (StringUtils.isNotBlank(objectIdentity)) {
      solrDoc.setField("_lw_sharepoint_oi_s", objectIdentity);
    }

    logger.trace("Creating access control document {}", solrDoc);
    // Indexer threads write the document to the access-control collection with commitWithin set to
    // the ACL commit interval.
    this.accessControlQueue.add(new SharepointAccessControlUpdate(solrDoc));
  }

  /**
   * Records a site collection URL to object identity mapping. emitDeletedSiteCollections reads
   * these mappings on later runs. Each call gets a random id, so saving the same URL again adds a
   * separate document instead of replacing the earlier one.
   */
  protected void saveSiteCollection(String siteCollectionUrl, String siteCollectionObjectIdentity) {
    if (!this.indexToSolr) {
      return;
    }
    SolrInputDocument solrDoc = new SolrInputDocument();
    solrDoc.setField("id", UUID.randomUUID().toString());
    solrDoc.setField("site_collection_url_s", siteCollectionUrl);
    solrDoc.setField("type_s", "siteCollectionUrlToOi");
    solrDoc.setField("_lw_sharepoint_site_collection_oi_s", siteCollectionObjectIdentity);
    if (StringUtils.isNotBlank(datasourceId)) {
      solrDoc.setField("_lw_data_source_s", datasourceId);
    }
    // Site collection url to object identity mapping, used later to detect deleted site collections.
    this.accessControlQueue.add(new SharepointAccessControlUpdate(solrDoc));
  }

  /**
   * Pages through this data source's stored site collection mappings. For each URL missing from
   * the current set, it queues a synthetic DELETED_OBJECT site change and forgets the last fetch
   * token for that URL. The set passed in has already been regex-filtered, so collections now
   * excluded by regex are treated as deleted too.
   */
  private void emitDeletedSiteCollections(String webApplicationUrl, Set<String> siteCollections) {
    if (!this.indexToSolr) {
      return;
    }
    try (CloudSolrClient solrClient = new CloudSolrClient.Builder()
        .withZkHost(exporterMain.getSolrZkHosts())
        .withZkChroot(exporterMain.getSolrZkChroot())
        .withConnectionTimeout(10000)
        .withSocketTimeout(60000)
        .build()) {
      solrClient.setDefaultCollection(exporterMain.getAccessControlSolrCollection());
      SolrQuery query = new SolrQuery();
      query.set("q", "type_s:siteCollectionUrlToOi AND _lw_data_source_s:\"" + datasourceId + "\"");
      // Cursor paging in Solr needs a sort that includes the unique key, which is why the query
      // sorts by id. Each page holds up to 6000 documents.
      query.setRows(6000);
      query.setSort(SortClause.asc("id"));
      String cursorMark = CursorMarkParams.CURSOR_MARK_START;
      boolean done = false;
      try {
        while (!done) {
          query.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);
          QueryResponse qr = solrClient.query(query);
          String nextCursorMark = qr.getNextCursorMark();
          for (SolrDocument sd : qr.getResults()) {
            String siteCollectionUrl = ((String) sd.getFieldValue("site_collection_url_s"));
            String siteCollectionObjectIdentity = ((String) sd.getFieldValue("_lw_sharepoint_site_collection_oi_s"));
            if (!siteCollections.contains(siteCollectionUrl)) {
              fetchQueue.add(new ToFetchSiteChange(new SharepointExporterChangeToken("", webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity),
                  new SharepointChangeSiteEvent(SharepointEventType.SITE, SharepointChangeType.DELETED_OBJECT, "", new Date(), siteCollectionObjectIdentity), new Date().getTime()));
              sharepointMapdb.siteCollectionLastFetchToken.remove(siteCollectionUrl);
            }
          }
          // Solr returns the same cursor mark once there are no further results, so the loop ends
          // after the last page has been handled.
          if (cursorMark.equals(nextCursorMark)) {
            done = true;
          }
          cursorMark = nextCursorMark;
        }
      } catch (SolrServerException e) {
        logger.error("Solr may have died while getting last cookie.", e);
      } catch (IOException e) {
        logger.error("Solr may have died while getting last cookie.", e);
      }
    } catch (IOException e) {
      logger.error("Could not get incrementally deleted site collections. Solr may have died.", e);
    }
  }

  /**
   * Skipped without Solr or a data source id, so a blank id never produces a delete-all-unscoped
   * query. The id is escaped and the delete is committed immediately.
   */
  private void clearAccessControlSolrCollection() {
    if (!indexToSolr || StringUtils.isBlank(datasourceId)) {
      return;
    }
    try (CloudSolrClient solrClient = new CloudSolrClient.Builder()
        .withZkHost(exporterMain.getSolrZkHosts())
        .withZkChroot(exporterMain.getSolrZkChroot())
        .withConnectionTimeout(10000)
        .withSocketTimeout(60000)
        .build()) {
      solrClient.setDefaultCollection(exporterMain.getAccessControlSolrCollection());
      solrClient.deleteByQuery("_lw_data_source_s:" + ClientUtils.escapeQueryChars(datasourceId));
      solrClient.commit();
    } catch (SolrServerException e) {
      logger.error("Could not clear collection.", e);
    } catch (IOException e) {
      logger.error("Could not clear collection.", e);
    }
  }

  /**
   * Each exporter is created once and shared by every fetch thread. This method returns only after
   * fetching and access-control indexing have both finished.
   */
  private void runFetcher() {
    SiteCollectionExporter siteCollectionExporter = new SiteCollectionExporter(this);
    SiteExporter siteExporter = new SiteExporter(this);
    ListExporter listExporter = new ListExporter(this);
    ListItemExporter listItemExporter = new ListItemExporter(this);
    FileExporter fileExporter = new FileExporter(this);
    this.stats.fetcherStopwatch = Stopwatch.createStarted();

    // Add site collections to fetch queue for all web applications.
    config.properties().webApplications().forEach(webApplicationConfig -> {
      // Builds the inclusive and exclusive regex filters and the extension filters separately for
      // each web application from its own config.
      RegexConfig regexConfig =
          Builder.create(RegexConfig.class)
              .set(RegexConfig::regexConfig,
                  Builder.create(RegexConfig.Properties.class)
                      .set(RegexConfig.Properties::exclusiveRegexes,
                          webApplicationConfig.exclusiveRegexes())
                      .set(RegexConfig.Properties::inclusiveRegexes,
                          webApplicationConfig.inclusiveRegexes())
                      .get()).get();

      NamePatternConfig namePatternConfig =
          Builder.create(NamePatternConfig.class)
              .set(NamePatternConfig::namePatternConfig,
                  Builder.create(NamePatternConfig.Properties.class)
                      .set(NamePatternConfig.Properties::excludedFileExtensions,
                          webApplicationConfig.excludedFileExtensions())
                      .set(NamePatternConfig.Properties::includedFileExtensions,
                          webApplicationConfig.includedFileExtensions())
                      .get()).get();

      RegexChecker regexChecker = new RegexChecker(regexConfig.regexConfig());
      regexCheckerMap.put(webApplicationConfig.webApplicationUrl(), regexChecker);

      ExtensionPatternValidator extMatcher =
          new ExtensionPatternValidator(namePatternConfig.namePatternConfig());
      extensionCheckerMap.put(webApplicationConfig.webApplicationUrl(), extMatcher);

      // Site collections that fail the regex check are removed from the returned set in place, so
      // that set must support iterator removal.
      Set<String> siteCollections = sharepointClient.getSiteCollections(webApplicationConfig);

      // Filter out site collections based on regex
      for (Iterator<String> siteCollectionIter = siteCollections.iterator(); siteCollectionIter.hasNext(); ) {
        String siteCollectionUrl = siteCollectionIter.next();
        // A failed check excludes the URL. It is counted in stats and is neither fetched nor
        // treated as present by the deletion check.
        if (regexChecker.apply(() -> siteCollectionUrl).failed()) {
          logger.info("Site collection {} is outside of regex filter. Skipping.", siteCollectionUrl);
          this.stats.numExcludedSiteCollections.incrementAndGet();
          siteCollectionIter.remove();
        }
      }
      // Runs against the filtered set before anything is queued. Missing collections therefore
      // become delete events on the same fetch queue.
      emitDeletedSiteCollections(webApplicationConfig.webApplicationUrl(), siteCollections);
      AtomicInteger numScs = new AtomicInteger();
      siteCollections.forEach(siteCollectionUrl -> {
        this.stats.numSiteCollections.incrementAndGet();
        this.fetchQueue.add(new ToFetchSiteCollection(webApplicationConfig.webApplicationUrl(), siteCollectionUrl));
        // Logs progress every 1000 site collections of a web application.
        if (numScs.incrementAndGet() % 1000 == 0) {
          logger.info("Fetching the list of site collections. So far found {} site collections.", numScs.get());
        }
      });
    });

    // Submit the fetch tasks to the fetch threads
    AtomicInteger numRunningThreads = new AtomicInteger(0);
    for (int i = 0; i < exporterMain.getNumFetchThreads(); i++) {
      this.fetchExecutorService.submit(() -> {
        try {
          while (true) {
            ToFetchBase toFetch = null;
            try {
              toFetch = this.fetchQueue.poll(1000, TimeUnit.MILLISECONDS);
              // A thread quits only when its one-second poll timed out, no thread is processing,
              // and the queue is empty. Checking the running count keeps an idle thread alive
              // while another thread is still busy, so work queued during that processing is not
              // left behind.
              if (toFetch == null && numRunningThreads.get() == 0 && this.fetchQueue.isEmpty()) {
                break;
              }
              try {
                // Incremented even when the poll returned null. No branch below matches null, and
                // the finally block restores the count.
                numRunningThreads.incrementAndGet();
                // Dispatches on the runtime type of the item. An item of any other type is ignored
                // without error.
                if (toFetch instanceof ToFetchSiteCollection) {
                  siteCollectionExporter.export((ToFetchSiteCollection)toFetch);
                } else if (toFetch instanceof ToFetchSite) {
                  siteExporter.export((ToFetchSite)toFetch);
                } else if (toFetch instanceof ToFetchList) {
                  listExporter.export((ToFetchList)toFetch);
                } else if (toFetch instanceof ToFetchListPage) {
                  listItemExporter.export((ToFetchListPage)toFetch);
                } else if (toFetch instanceof ToFetchListAttachmentPage) {
                  listItemExporter.export((ToFetchListAttachmentPage)toFetch);
                } else if (toFetch instanceof ToFetchFile) {
                  fileExporter.export((ToFetchFile)toFetch);
                } else if (toFetch instanceof ToFetchListItemChange) {
                  listItemExporter.export((ToFetchListItemChange)toFetch);
                } else if (toFetch instanceof ToFetchListChange) {
                  listExporter.export((ToFetchListChange)toFetch);
                } else if (toFetch instanceof ToFetchSiteChange) {
                  siteExporter.export((ToFetchSiteChange)toFetch);
                } else if (toFetch instanceof ToFetchWebChange) {
                  siteExporter.export((ToFetchWebChange)toFetch);
                } else if (toFetch instanceof ToFetchGroupChange) {
                  siteCollectionExporter.export((ToFetchGroupChange)toFetch);
                }
              } catch (Exception e) {
                logger.error("Fetch {} encountered exception", toFetch, e);
              } finally {
                numRunningThreads.decrementAndGet();
              }
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
            }
          }
          logger.debug("Fetch thread complete!");
        } catch (Exception e) {
          logger.error("Fetcher thread aborted with exception", e);
        }
      });
    }

    // Wait for the fetch threads to complete
    try {
      // shutdown() accepts no new tasks but lets the submitted loops run to completion. The wait
      // lasts up to 8 days.
      this.fetchExecutorService.shutdown();
      this.fetchExecutorService.awaitTermination(8, TimeUnit.DAYS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      // Set only after fetching ends, because fetch work is what queues access-control documents.
      // Being in finally, it also lets indexer threads exit if the wait was interrupted.
      this.doneAddingAccessControlDocs.set(true);

      this.accessControlExecutorService.shutdown();
      try {
        this.accessControlExecutorService.awaitTermination(8, TimeUnit.DAYS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // The sinks filled during a full crawl are converted only after every fetch thread has
      // stopped writing to them.
      if (isFullCrawl) {
        sharepointMapdb.createListsFromSink();
        sharepointMapdb.createListItemsFromSink();
      }
    }
  }


  /**
   * Does nothing without Solr. Otherwise each task builds its own client. Its loop continues while
   * a poll returns an update or the done flag is unset, so it ends only when a 1.5-second poll
   * finds nothing after the flag is set. Updates still queued when the flag flips are therefore
   * drained first.
   */
  private void runAccessControl() {
    if (!indexToSolr) {
      return;
    }
    for (int i = 0; i < exporterMain.getNumAccessControlIndexerThreads(); i++) {
      this.accessControlExecutorService.submit(() -> {
        try(CloudSolrClient solrClient = new CloudSolrClient.Builder()
            .withZkHost(exporterMain.getSolrZkHosts())
            .withZkChroot(exporterMain.getSolrZkChroot())
            .withConnectionTimeout(10000)
            .withSocketTimeout(60000)
            .build()) {
          try {
            SharepointAccessControlUpdate solrAccessControlUpdate;
            while ((solrAccessControlUpdate = accessControlQueue.poll(1500, TimeUnit.MILLISECONDS)) != null ||
                !this.doneAddingAccessControlDocs.get()) {

              // A timed-out poll before the done flag is set simply polls again.
              if (solrAccessControlUpdate == null) continue;

              try {
                // Tags this thread's log lines with the process name through the logging MDC.
                MDC.put("process", "accessControl");
                SolrInputDocument solrInputDocument = solrAccessControlUpdate.getInputDocument();
                if (solrInputDocument != null) {
                  logger.trace("Processing access control doc {}", solrInputDocument.getField("id"));
                  int numSoFar = stats.numAccessControlDocs.incrementAndGet();
                  if (numSoFar % 1000 == 0) {
                    logger.info("Indexed {} access control docs so far", numSoFar);
                  }
                  // An update may name its own collection. Otherwise the default access-control
                  // collection is used, with commitWithin set to the ACL commit interval.
                  solrClient.add(solrAccessControlUpdate.getCollection() == null? exporterMain.getAccessControlSolrCollection() : solrAccessControlUpdate.getCollection(), solrInputDocument, exporterMain.getAclCommitAfter());
                } else if (StringUtils.isNotBlank(solrAccessControlUpdate.getDeleteQuery())){
                  logger.info("Running delete query for ACLs: {}", solrAccessControlUpdate.getDeleteQuery());
                  solrClient.deleteByQuery(exporterMain.getAccessControlSolrCollection(), solrAccessControlUpdate.getDeleteQuery(), exporterMain.getAclCommitAfter());
                }
              } catch (SolrServerException | IOException | RuntimeException e) {
                logger.error("Failed to index access control document to solr", e);
              }
            }
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          } catch (Exception e) {
            logger.error("Could not acl", e);
          }
        } catch (Exception e) {
          logger.error("Access control indexer thread failed", e);
          System.exit(1);
        }
        logger.debug("Finished with access document processing");
      });
    }
  }

  /**
   * Setting the done flag lets indexer loops exit, and shutdownNow interrupts running tasks.
   * Closing the CSV writer again after export() has already closed it has no effect.
   */
  @Override
  public void close() throws Exception {
    this.doneAddingAccessControlDocs.set(true);
    if (this.accessControlExecutorService != null && !this.accessControlExecutorService.isShutdown()) {
      this.accessControlExecutorService.shutdownNow();
    }
    if (this.fetchExecutorService != null && !this.fetchExecutorService.isShutdown()) {
      this.fetchExecutorService.shutdownNow();
    }
    if (this.bwCsv != null) {
      this.bwCsv.close();
    }
    sharepointClient.close();
    sharepointMapdb.close();
  }

  /**
   * Callers supply complete lines, including the newline. The first tab-separated field is the
   * sort key and the second is the op, both of which export() relies on when sorting and
   * de-duplicating.
   */
  public void writeToCsv(String line) throws IOException {
    this.bwCsv.write(line);
  }

  /**
   * Matches attachment documents of this data source that belong to one list item. The item is
   * identified by the GUID that SharepointUtil formats from the list GUID and item id.
   */
  private String createListItemAttachmentDeleteQuery(String listGuid, Long itemId) {
    return new StringBuilder()
        .append("_lw_data_source_s").append(":\"").append(datasourceId).append("\" AND ")
        .append("_lw_sp_object_type_s").append(":")
            .append("attachment").append(" AND ")
        .append("_lw_sharepoint_listitem_guid_ss").append(":\"")
            .append(SharepointUtil.formatListItemObjectGUID(listGuid, itemId)).append("\"").toString();
  }

  /**
   * Matches attachments and list items of this data source whose directory ref starts with the
   * escaped fileRef. The trailing * makes it a prefix match, so everything stored under that
   * folder path is selected.
   */
  private String createFolderDeleteQuery(String fileRef) {
    return new StringBuilder()
        .append("_lw_data_source_s").append(":\"").append(datasourceId).append("\" AND ")
        .append("(")
        .append("_lw_sp_object_type_s").append(":")
            .append("attachment").append(" OR ")
        .append("_lw_sp_object_type_s").append(":")
            .append("listItem").append(") AND ")
        .append("_lw_file_dir_ref_s").append(":")
            .append(ClientUtils.escapeQueryChars(fileRef)).append("*")
        .toString();
  }

  /**
   * Only records the query, and only when a content collection is configured. It runs after
   * fetching, in runListItemAttachmentDeletes.
   */
  public void deleteListItemAttachmentsFromIndex(SharepointListItem listItem) {
    if (StringUtils.isBlank(exporterMain.getSolrCollection())) {
      return;
    }
    listItemDeletions.add(createListItemAttachmentDeleteQuery(listItem.getListGuid(), listItem.getItemId()));
  }

  /**
   * Recorded only when a content collection is configured. The key is resolved to a folder path
   * after fetching.
   */
  public void deleteFileRefFromIndex(ContentDeletionKey contentDeletionKey) {
    if (StringUtils.isBlank(exporterMain.getSolrCollection())) {
      return;
    }
    contentDeletionKeys.add(contentDeletionKey);
  }

  /**
   * First turns each content deletion key into a folder prefix delete by looking up that folder's
   * fileRef. Then every collected query runs against the content collection, followed by one
   * commit. Any exception aborts the remaining deletes and is logged.
   */
  private void runListItemAttachmentDeletes() {
    if (StringUtils.isBlank(exporterMain.getSolrCollection())) {
      logger.info("No need to run list item attachment deletes because solr collection is not specified");
      return;
    }
    if (listItemDeletions.isEmpty() && contentDeletionKeys.isEmpty()) {
      return;
    }
    try (CloudSolrClient solrClient = new CloudSolrClient.Builder()
        .withZkHost(exporterMain.getSolrZkHosts())
        .withZkChroot(exporterMain.getSolrZkChroot())
        .withConnectionTimeout(10000)
        .withSocketTimeout(60000)
        .build()) {

      solrClient.setDefaultCollection(exporterMain.getSolrCollection());

      logger.info("After incremental crawl, there are {} content deletion keys.", contentDeletionKeys.size());

      for (ContentDeletionKey contentDeletionKey : contentDeletionKeys) {
        // Finds the folder document identified by the key's site, list and list item identities.
        // Only its fileRef field is returned.
        StringBuilder queryGetFileRef = new StringBuilder()
            .append("contentTypeName_s:Folder ").append(" AND ")
            .append("_lw_sharepoint_site_oi_ss").append(":")
                .append(ClientUtils.escapeQueryChars(contentDeletionKey.siteObjectIdentity)).append(" AND ")
            .append("_lw_sharepoint_list_guid_s").append(":")
                .append(ClientUtils.escapeQueryChars(contentDeletionKey.listGuid)).append(" AND ")
            .append("_lw_sharepoint_listitem_guid_ss").append(":")
                .append(ClientUtils.escapeQueryChars(contentDeletionKey.listItemGuid));
        SolrQuery queryGetFileRefSq = new SolrQuery();
        queryGetFileRefSq.set("fl", "fileRef_s");
        queryGetFileRefSq.set("q", queryGetFileRef.toString());
        logger.info("Content deletion key query: {}", queryGetFileRef);
        QueryResponse response = solrClient.query(queryGetFileRefSq);
        // Only the first hit is used. A key with no matching folder adds no delete.
        if (response.getResults().getNumFound() > 0) {
          listItemDeletions.add(createFolderDeleteQuery((String)response.getResults().get(0).getFieldValue("fileRef_s")));
        }
      }

      logger.info("Running {} deletes to handle incremental updates.", listItemDeletions.size());
      // Each delete is given commitWithin set to the ACL commit interval, and the commit after the
      // loop makes all of them visible.
      for (String listItemDeleteQuery : listItemDeletions) {
        solrClient.deleteByQuery(listItemDeleteQuery, exporterMain.getAclCommitAfter());
        logger.info("Executed list item delete query: {}", listItemDeleteQuery);
      }
      solrClient.commit();
    } catch (Exception e) {
      logger.error("Could not do incremental deletes of list item keys.", e);
    }
  }

  /**
   * Stored as JSON under the object identity, replacing any earlier entry for that identity.
   */
  public void saveRoleDefinitions(String objectIdentity, List<SharepointRoleDefinition> roleDefinitions) {
    stats.numRoleDefinitions.addAndGet(roleDefinitions.size());
    sharepointMapdb.roleDefinitions.put(objectIdentity, GSON.toJson(roleDefinitions));
  }

  /**
   * Builds the set of principals with read access for one object and stores it as a JSON array
   * under objectGuid. SharePoint groups become site-collection-scoped group GUIDs. Users, security
   * groups and distribution lists with a login name become formatted login names, or "all-users"
   * for all-access groups. For example, site collection "sc1" with one reading user gives
   * {formatted login, "sa-sc1"}.
   */
  public void saveRoleAssignments(String siteCollectionObjectIdentity, String objectGuid, List<SharepointRoleAssignment> roleAssignments) {
    stats.numRoleAssignments.addAndGet(roleAssignments.size());
    Set<String> usersAndGroups = Sets.newHashSet();
    roleAssignments.forEach(ra -> {
      // Assignments without a member or without a read role add nothing. Principal types other
      // than the four checked here are ignored as well.
      if (ra.getMember() != null && ra.hasReadRole()) {
        if (SharepointPrincipalType.SHAREPOINT_GROUP.equals(ra.getMember().getPrincipalType())) {
          long sharepointGroupId = SharepointUtil.getSharepointGroupIdFromObjectIdentity(ra.getMember().getId());
          usersAndGroups.add(SharepointUtil.formatSharepointGroupObjectGuid(siteCollectionObjectIdentity, sharepointGroupId));
        } else if ((SharepointPrincipalType.USER.equals(ra.getMember().getPrincipalType())
            || (SharepointPrincipalType.SECURITY_GROUP.equals(ra.getMember().getPrincipalType())
            || SharepointPrincipalType.DISTRIBUTION_LIST.equals(ra.getMember().getPrincipalType()))) && ra.getMember() != null
            && ra.getMember().getLoginName() != null) {
          if (SharepointUtil.isGroupWithAllAccessUsers(ra.getMember().getLoginName())) {
            usersAndGroups.add("all-users");
          } else {
            usersAndGroups.add(SharepointUtil.formatLoginName(ra.getMember().getLoginName()));
          }
        }
      }
    });
    // The "sa-" entry for the site collection is always added, so even an object with no readers
    // gets a non-empty list.
    usersAndGroups.add(String.format("sa-%s", siteCollectionObjectIdentity));
    logger.debug("Adding users and groups to objectGuid={}, usersAndGroups={}", objectGuid, usersAndGroups);
    sharepointMapdb.roleAssignments.put(objectGuid, GSON.toJson(usersAndGroups));
  }

  /**
   * Applies each recorded roles change to the content collection. For every update it finds the
   * affected documents of this data source through cursor paging, then atomically sets their ACL
   * list and inherits-roles-from value. A commit follows each update. A Solr failure stops the
   * remaining updates.
   */
  public void runAclUpdates() {
    if (StringUtils.isBlank(exporterMain.getSolrCollection())) {
      logger.info("No need to run acl updates because solr collection is not specified");
      return;
    }
    try (CloudSolrClient solrClient = new CloudSolrClient.Builder()
            .withZkHost(exporterMain.getSolrZkHosts())
            .withZkChroot(exporterMain.getSolrZkChroot())
            .withConnectionTimeout(10000)
            .withSocketTimeout(60000)
            .build()) {

      solrClient.setDefaultCollection(exporterMain.getSolrCollection());

      // Updates are applied in RolesUpdate's natural order. Entries that compare as equal collapse
      // into one in the TreeSet.
      SortedSet<RolesUpdate> sortedRoleUpdates = new TreeSet<>(sharepointMapdb.aclUpdates.values());
      logger.info("Found {} acl updates to make in the solr collection {}", sortedRoleUpdates.size(), exporterMain.getSolrCollection());
      for (RolesUpdate rolesUpdate : sortedRoleUpdates) {
        String objectGuid = rolesUpdate.objectGuid;
        // Matches documents whose site collection, site, list or list item identity equals
        // objectGuid. The clause is left ending in AND so the inherits-roles-from condition can be
        // appended below.
        StringBuilder querySb = new StringBuilder()
                .append("(")
                .append("_lw_sharepoint_site_collection_oi_s").append(":\"").append(objectGuid).append("\" OR ")
                .append("_lw_sharepoint_site_oi_ss").append(":\"").append(objectGuid).append("\" OR ")
                .append("_lw_sharepoint_list_guid_s").append(":\"").append(objectGuid).append("\" OR ")
                .append("_lw_sharepoint_listitem_guid_ss").append(":\"").append(objectGuid).append("\"")
                .append(")")
                .append(" AND ").append("_lw_data_source_s").append(":\"").append(datasourceId).append("\" AND ");
        List<String> acls;
        String newIr;
        // With unique roles the object becomes its own source, and its own stored assignments form
        // the new ACL. For example, objectGuid "o1" with source "p1" and previous "p0" matches
        // documents inheriting from "o1", "p1" or "p0".
        if (rolesUpdate.isUniqueRoles()) {
          newIr = objectGuid;
          // If nothing is stored for the GUID, the lookup returns null and Gson yields null. A
          // null "set" in an atomic update removes the field.
          acls = GSON.fromJson(sharepointMapdb.roleAssignments.get(objectGuid), LIST_OF_STRING_TYPE);
          if (rolesUpdate.getInheritsRolesFrom().isPresent()) {
            querySb.append("(").append("_lw_inherits_roles_from_s").append(":\"").append(objectGuid).append("\"");
            if (!objectGuid.equals(rolesUpdate.getInheritsRolesFrom().get())) {
              querySb.append(" OR ").append("_lw_inherits_roles_from_s").append(":\"").append(rolesUpdate.getInheritsRolesFrom().get()).append("\"");
            }
            if (rolesUpdate.previousInheritsRolesFrom.isPresent()) {
              querySb.append(" OR ").append("_lw_inherits_roles_from_s").append(":\"").append(rolesUpdate.getPreviousInheritsRolesFrom().get()).append("\"");
            }
            querySb.append(")");
          } else {
            querySb.append("_lw_inherits_roles_from_s").append(":\"").append(objectGuid).append("\"");
          }
        } else {
          // Without unique roles a source is required. Updates lacking one are logged and skipped.
          if (!rolesUpdate.getInheritsRolesFrom().isPresent()) {
            logger.error("No inheritsRolesFrom value found for roles update: {}", rolesUpdate);
            continue;
          }
          // Documents inheriting from this object switch to its source, and the source's stored
          // assignments become their ACL.
          newIr = rolesUpdate.getInheritsRolesFrom().get();
          acls = GSON.fromJson(sharepointMapdb.roleAssignments.get(newIr), LIST_OF_STRING_TYPE);
          querySb.append("_lw_inherits_roles_from_s").append(":\"").append(objectGuid).append("\"");
        }

        SolrQuery query = new SolrQuery();
        query.set("q", querySb.toString());
        // Pages of 6000 ids sorted by the unique key, as cursor paging requires. Ids are gathered
        // into a set before any update is sent.
        query.setRows(6000);
        query.setFields("id");
        query.setSort(SortClause.asc("id"));

        Set<String> ids = Sets.newHashSet();
        String cursorMark = CursorMarkParams.CURSOR_MARK_START;
        boolean done = false;
        while (!done) {
          query.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);
          QueryResponse qr = solrClient.query(query);
          String nextCursorMark = qr.getNextCursorMark();
          for (SolrDocument sd : qr.getResults()) {
            ids.add((String)sd.getFirstValue("id"));
          }

          if (cursorMark.equals(nextCursorMark)) {
            done = true;
          } else {
            logger.info("Obtaining inherited permissions for {} is at {} records", objectGuid, ids.size());
          }
          cursorMark = nextCursorMark;
        }

        logger.info("Acl update - type={}, objectGuid={}, timestamp={}, query={}, docsAffected={}",
                rolesUpdate.type, objectGuid, rolesUpdate.timestamp, querySb, ids.size());

        // Atomic update operations. "set" replaces the field value, and the same two maps are
        // reused for every matched id.
        Map<String, Object> setAcls = Maps.newHashMap();
        setAcls.put("set", acls);

        Map<String, Object> setIr = Maps.newHashMap();
        setIr.put("set", newIr);

        for (String nextId : ids) {
          SolrInputDocument updateDoc = new SolrInputDocument();
          updateDoc.addField("id", nextId);
          updateDoc.addField("_lw_acl_ss", setAcls);
          updateDoc.addField("_lw_inherits_roles_from_s", setIr);
          logger.info("Acl ID update: ID={}, acls={}, ir={}", nextId, setAcls, setIr);
          // Each partial update gets commitWithin set to the content commit interval. The commit
          // after the loop makes the update visible before the next RolesUpdate queries.
          solrClient.add(updateDoc, exporterMain.getSolrCommitAfter());
        }
        solrClient.commit();
      }
    } catch (IOException | SolrServerException e) {
      logger.error("Could not update acls in content collection. Solr may have died.", e);
    }
  }

  /**
   * Returns the current inherits-roles-from value of one content document, looked up by escaped
   * id. The result is empty without Solr, when no document matches, or when the query fails. It
   * uses the client opened by export(), so it works only during export().
   */
  public synchronized Optional<String> getCurrentInheritsRoleFrom(String id) {
    Optional<String> result = Optional.empty();
    if (!indexToSolr) {
      return result;
    }
    SolrQuery query = new SolrQuery();
    String qStr = "id:" + ClientUtils.escapeQueryChars(id);
    query.set("q", qStr);
    query.set("rows", 1);
    query.setFields("_lw_inherits_roles_from_s");
    QueryResponse qr = null;
    try {
      qr = this.solrClient.query(exporterMain.getSolrCollection(), query);
    } catch (SolrServerException | IOException e) {
      logger.error("Failed to get current inherits roles from value from " + id, e);
    }
    if (qr != null && !qr.getResults().isEmpty()) {
      result = Optional.of(((String) qr.getResults().get(0).getFieldValue("_lw_inherits_roles_from_s")));
    }
    logger.info("From collection={} ran query='{}' and got inheritsRolesFrom={}", exporterMain.getSolrCollection(), qStr, result.isPresent() ? result.get() : "(empty)");
    return result;
  }

  /**
   * Guards initAllUsersRecord so the record is checked or created at most once per exporter.
   */
  private Boolean allUsersInitializedVal = false;

  /**
   * Checks the access-control collection for the "all-users" record and queues it if missing, with
   * inbound_ss {"all-users"} and no outbound field. The flag is set only after a successful query,
   * so a failed query is retried on the next call.
   */
  public synchronized void initAllUsersRecord() {
    if (!allUsersInitializedVal && indexToSolr) {
      SolrQuery query = new SolrQuery();
      String qStr = "id:all-users";
      query.set("q", qStr);
      query.set("rows", 1);
      query.setFields("_lw_inherits_roles_from_s");
      QueryResponse qr = null;
      try {
        qr = this.solrClient.query(exporterMain.getAccessControlSolrCollection(), query);
      } catch (SolrServerException | IOException e) {
        logger.error("Could fetch the all users record from solr", e);
        return;
      }
      if (qr.getResults().isEmpty()) {
        createAccessControlDocument("all-users", "all-users", null, Sets.newHashSet(), null, null, null, false);
      }
      allUsersInitializedVal = true;
    }
  }
}
