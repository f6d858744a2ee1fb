/*
 * Drives a SharePoint crawl in two phases across repeated fetch calls. The first call, whose input
 * has no id, either starts the exporter on one background thread and queues a transient "waiting"
 * candidate, or, when the exporter is switched off and a sorted CSV already exists, starts
 * emitting at once. Waiting candidates poll a Solr job-state document every five seconds and
 * re-emit themselves until its state reads "complete". The tab-separated export CSV is then read
 * in pages of CANDIDATE_PAGE_SIZE lines, and each page emits deletes or per-item candidates plus a
 * next-page or final-page candidate. Item candidates load a JSON record from a read-only MapDB
 * store, add ACL, parent-site, folder and URL fields, and emit a content or metadata document, or
 * hand it to a pipeline client when ASYNC_PARSING is on. The CSV iterator, its line counter and
 * the lazily built exporter and store persist between calls, so start must run before fetch and
 * stop runs last.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher;

import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.ixsadex.connector.plugins.sharepoint.helper.ThreadDumpUtil;
import com.ixsadex.fusion.connector.indexing.FusionPipelineClient;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointOnlineAuthConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.FatalErrors;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExporter;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExporterMain;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointMapdb;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.fusion.connector.retry.RetryPolicyUtil;
import com.ixsadex.fusion.connector.solr.SolrUtil;
import com.ixsadex.fusion.connector.state.JobStateUtil;
import com.ixsadex.fusion.connector.zk.ZkUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import net.jodah.failsafe.Failsafe;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class SharepointOptimizedFetcher implements ContentFetcher {
  private static final Logger logger = LoggerFactory.getLogger(SharepointOptimizedFetcher.class);

  /**
   * Read once when the class loads; a later change to the environment has no effect on a running
   * process.
   */
  public static final String CONNECTORS_PERSISTENT_STORE_PATH_ENV_VAR = System.getenv("CONNECTORS_PERSISTENT_STORE");
  public static final boolean CONNECTORS_PERSISTENT_STORE_PATH_SPECIFIED = StringUtils.isNotBlank(CONNECTORS_PERSISTENT_STORE_PATH_ENV_VAR);
  private static final String CONNECTOR_DATA_DEFAULT_DIR = "/connector-data";
  /**
   * Set only by the static block below and shared by every instance; it is the parent of each
   * per-config export directory.
   */
  private static File PERSISTENT_STORE_DIR;

  private static File getTmpPersistentStoreDir() {
    return new File("/tmp" + CONNECTOR_DATA_DEFAULT_DIR);
  }

  static {
    // Precedence: the CONNECTORS_PERSISTENT_STORE variable if non-blank, then /connector-data if
    // it already exists, else /tmp/connector-data. No directory is created here; the constructor's
    // mkdirs does that.
    if (StringUtils.isNotBlank(CONNECTORS_PERSISTENT_STORE_PATH_ENV_VAR)) {
      PERSISTENT_STORE_DIR = new File(CONNECTORS_PERSISTENT_STORE_PATH_ENV_VAR);
    } else {
      if (new File(CONNECTOR_DATA_DEFAULT_DIR).exists()) {
        PERSISTENT_STORE_DIR = new File(CONNECTOR_DATA_DEFAULT_DIR);
      } else {
        PERSISTENT_STORE_DIR = getTmpPersistentStoreDir();
      }
    }
  }

  public static final String PIPELINE_INSERTS_METRIC_COUNTER = "pipeline-inserts.metric-counter";
  public static final String PIPELINE_FAILED_INSERTS_METRIC_COUNTER = "pipeline-failed-inserts.metric-counter";

  public static final String WAITING_FOR_EXPORTER = "waitingForExporter";
  public static final String CANDIDATE_TYPE = "candidate_type";
  public static final String NEXT_PAGE = "next_page";
  public static final String FINAL_PAGE = "final_page";

  /**
   * The first %s takes a site collection URL and the second a URL-encoded, server-relative file
   * path; listItemDownloadUrl fills it in only under app-only auth.
   */
  public static final String DOWNLOAD_FILE_QUERY = "%s/_layouts/15/download.aspx?SourceUrl=%s";

  /**
   * Reset to 1 whenever the read-only store is opened.
   */
  private final AtomicLong itemCounter = new AtomicLong();

  /**
   * Parsed at class load with a default of 5000 lines per page. A non-numeric CANDIDATE_PAGE_SIZE
   * throws NumberFormatException, and the class then fails to initialise.
   */
  private static final int CANDIDATE_PAGE_SIZE = Integer.parseInt(StringUtils.defaultIfBlank(System.getenv("CANDIDATE_PAGE_SIZE"), "5000"));

  public static final String OFFSET = "offset";

  public static final String HOSTNAME;

  static {
    String hostname;
    try {
      // Any lookup failure leaves the placeholder text instead of stopping class initialisation.
      hostname = InetAddress.getLocalHost().getHostName();;
    } catch (Exception ex) {
      hostname = "(no hostname)";
    }
    HOSTNAME = hostname;
  }

  /**
   * Only the exact lowercase string "true" turns this on. It decides whether items go to the
   * pipeline client in-process or are emitted as separate candidates and content documents.
   */
  private static final boolean ASYNC_PARSING = "true".equals(System.getenv("ASYNC_PARSING"));

  private static final Gson GSON = new Gson();
  /**
   * Counts how many CSV lines csvLineIterator has already consumed, so moveToCsvLine can skip
   * forward or decide to reopen. It is replaced with a fresh zero counter each time the store is
   * opened.
   */
  private AtomicLong currentLineNumber = new AtomicLong(0);
  private final SharepointConfig config;
  private final SharepointConfig.Properties props;
  private final File distributedExporterDirectory;
  private final Random random = new Random();

  /**
   * Parsed site JSON keyed by site object identity, shared by list items and attachments so each
   * site record is read and parsed once. At most 5000 entries are kept before eviction.
   */
  private final Cache<String, Map<String, Object>> siteMetadataCache =
      CacheBuilder.newBuilder()
      .maximumSize(5000)
      .build();
  private SharepointClient sharepointClient;
  private ExecutorService exporterExecutorService;
  private SharepointExporterMain sharepointExporterMain;
  private SharepointMapdb sharepointMapdb;
  private long totalCount;
  /**
   * Fixed path of the sorted export inside this config's directory; every CSV read goes through
   * it.
   */
  private final Path csvOut;
  private LineIterator csvLineIterator;
  private final String webappHostName;
  private final ScheduledExecutorService dumpThreadsService;
  private CloudSolrClient solrClient;
  private FusionPipelineClient fusionPipelineClient;
  private String jobRunId;

  @Inject
  public SharepointOptimizedFetcher(SharepointConfig config) {
    // Builds the per-config working directory from configuration; no network or Solr resources are
    // opened until start.
    this.config = config;
    this.props = config.properties();
    try {
      // Only the host part is kept and it becomes part of every document id; a malformed web
      // application URL stops construction with SharepointRuntimeException.
      this.webappHostName = new URL(props.webApplication().webApplicationUrl()).getHost();
    } catch (MalformedURLException e) {
      throw new SharepointRuntimeException(e);
    }

    // ACL-only crawls use a fresh random directory under /tmp so each run starts empty, and stop
    // deletes it; other crawls reuse a directory named by the config id.
    if (this.config.properties().debug().onlyFetchAcls()) {
      this.distributedExporterDirectory = new File(getTmpPersistentStoreDir(), UUID.randomUUID().toString());
    } else {
      this.distributedExporterDirectory = new File(PERSISTENT_STORE_DIR, config.id());
    }

    // Three outcomes: the directory was missing and is now created; it is still missing, which is
    // logged as an error while construction carries on; or it already existed.
    if (!this.distributedExporterDirectory.exists() && this.distributedExporterDirectory.mkdirs()) {
      logger.info("Created the persistent store directory: {}", this.distributedExporterDirectory);
    } else if (!this.distributedExporterDirectory.exists()) {
      logger.error("Could not create the persistent store directory: {}", this.distributedExporterDirectory);
    } else {
      logger.info("Using distributedExporterDirectory: {}", this.distributedExporterDirectory);
    }

    // The directory is joined with File.separator, so the CSV sits directly inside it.
    this.csvOut = Paths.get(this.distributedExporterDirectory + File.separator + "export-sorted.csv");
    // Created even when no thread dump is scheduled; stop shuts it down either way.
    this.dumpThreadsService = Executors.newSingleThreadScheduledExecutor();
  }

  private String getZkHostsString() {
    // A null zkHosts property falls back to the ZkUtil default, but an empty string is used as
    // given; the chroot below falls back on any blank value.
    return props.zkHosts() != null ? props.zkHosts() : ZkUtil.getZkHostsString();
  }

  private String getZkChrootString() {
    return StringUtils.isNotBlank(props.zkChroot()) ? props.zkChroot() : ZkUtil.getZkChrootString();
  }

  @Override
  public StartResult start(StartContext context) {
    // jobRunId must be set before the first fetch, because initIfNeeded hands it to the exporter
    // as the batch id.
    this.jobRunId = context.getJobRunInfo().getId();
    // A single-thread executor, so the exporter task always runs alone and off the fetch thread.
    this.exporterExecutorService = Executors.newSingleThreadExecutor();
    // The same Solr client serves job-state polling, counter clearing and the blob record written
    // in stop.
    this.solrClient = SharepointExporter.createSolrClientImpl(30000, 30000,
        getZkHostsString(), getZkChrootString());

    if (ASYNC_PARSING) {
      // Only built in async mode; every async branch below dereferences fusionPipelineClient, so
      // those branches rely on this step.
      this.fusionPipelineClient = new FusionPipelineClient(config.collectionId(), config.pipelineId());
    }

    // Zero or negative turns the dump off; otherwise the first dump comes after one interval and
    // repeats at that fixed rate.
    if (props.debug().logThreadDumpEveryNSeconds() > 0) {
      dumpThreadsService.scheduleAtFixedRate(ThreadDumpUtil::writeThreadDumpToLog,
          props.debug().logThreadDumpEveryNSeconds(),
          props.debug().logThreadDumpEveryNSeconds(),
          TimeUnit.SECONDS);
    }
    return ContentFetcher.super.start(context);
  }

  @Override
  public FetchResult fetch(FetchContext fetchContext) {
    try {
      // Tags every log line from this call with the run id; the finally block removes it so pooled
      // threads do not keep a stale value.
      MDC.put("jobRunId", fetchContext.getJobRunInfo().getId());

      logger.debug("Fetch called: {}", fetchContext.getFetchInput());

      FetchInput input = fetchContext.getFetchInput();

      // Runs on every call but builds the exporter and client only once, because it is
      // synchronized and guarded by a null check.
      initIfNeeded();

      // An input without an id is the crawl's seed; every later input is a candidate this class
      // emitted itself.
      if (!input.hasId()) {
        // Old counters are cleared before a new run so waiting candidates do not report the
        // previous run's numbers.
        clearExporterStatus();
        // Boolean.TRUE.equals treats a missing flag as false. readTotalCountFromCsv also refreshes
        // totalCount, and a missing or empty CSV sends control to the exporter even when the flag
        // is set.
        if (Boolean.TRUE.equals(config.properties().webApplication().doNotRunExporter())
            && readTotalCountFromCsv() > 0) {
          // With the line counter still at zero this neither reopens nor advances any iterator, so
          // it does not touch the still-null iterator before beginEmittingTheExporterResults opens
          // the store.
          moveToCsvLine(0);
          beginEmittingTheExporterResults(fetchContext);
        } else {
          runTheExporter(fetchContext);
        }
      } else {
        if (ASYNC_PARSING) {
          // Reset at the start of each candidate call, before it may add documents to the pipeline
          // client.
          fusionPipelineClient.resetThreadCounters();
        }

        // These keys are written by emitNextPage when it emits per-line candidates; for waiting
        // and page candidates the item keys are simply null.
        String candidateType = (String) input.getMetadata().get(CANDIDATE_TYPE);

        String mapDbIdx = (String) input.getMetadata().get("mapDbIdx");
        String url = (String) input.getMetadata().get("url");
        Long idx = (Long) input.getMetadata().get("idx");
        // Check the solr state db to see if the exporter is finished

        if (StringUtils.equals(candidateType, WAITING_FOR_EXPORTER)) {
          // Carried through every re-queue so the elapsed time is measured from the moment the
          // exporter was launched, not from the latest poll.
          Long startedOnMs = (Long) input.getMetadata().get("started-on-ms");
          try {
            // check the state db
            SolrDocument exporterStateDoc = JobStateUtil.getCounterJobStateDoc(solrClient, RetryPolicyUtil.RETRY_POLICY, config.id());
            if (exporterStateDoc != null && "complete".equals(exporterStateDoc.getFieldValue("state_s"))) {
              // In the two debug modes the crawl ends here: no page candidate is emitted, so
              // nothing is read from the CSV.
              if (config.properties().debug().onlyFetchMetadata()) {
                logger.info("Exporter is completed and detected onlyFetchMetadata=true. Crawl is complete.");
              } else if (config.properties().debug().onlyFetchAcls()) {
                logger.info("Exporter is completed and detected onlyFetchAcls=true. Crawl is complete.");
              } else {
                logger.info("Exporter is completed - the result is stored in directory: {}", distributedExporterDirectory.getAbsolutePath());
                beginEmittingTheExporterResults(fetchContext);
              }
            } else {
              // not ready, sleep and requeue the waiting for exporter candidate
              long elapsedMs = System.currentTimeMillis() - startedOnMs;
              // Minutes plus leftover seconds; for example 125000 ms gives 2 minutes, then 125 -
              // 120 = 5 seconds.
              logger.info("Still waiting for the exporter - elapsed: {} min, {} sec", TimeUnit.MILLISECONDS.toMinutes(elapsedMs),
                  TimeUnit.MILLISECONDS.toSeconds(elapsedMs) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMs)));
              // Blocking this fetch thread for five seconds spaces out the polls, since each poll
              // emits exactly one follow-up candidate.
              Thread.sleep(5000);
              // A timestamp id keeps each re-queued candidate distinct from the one being
              // processed, and marking it transient keeps it a control candidate.
              fetchContext.newCandidate(LocalDateTime.now().toString())
                  .withTransient(true)
                  .metadata(metadataBuilder -> {
                    // A fatal error recorded for this config is copied into the candidate's
                    // metadata as message plus stack trace.
                    if (FatalErrors.contains(config.id())) {
                      Throwable th = FatalErrors.get(config.id());
                      metadataBuilder.setString("fatal-error", ExceptionUtils.getMessage(th) + " - " + ExceptionUtils.getStackTrace(th));
                    }
                    metadataBuilder.setString(CANDIDATE_TYPE, WAITING_FOR_EXPORTER);
                    metadataBuilder.setLong("started-on-ms", startedOnMs);
                    // Live exporter counters are attached on each poll, which is why
                    // sharepointExporterMain must already exist.
                    JobStateUtil.addCountersToFetchItemMetadata(solrClient, RetryPolicyUtil.RETRY_POLICY, config.id(),
                        sharepointExporterMain.getStats().counters, metadataBuilder);
                  })
                  .emit();
            }
          } catch (InterruptedException e) {
            // If the sleep is interrupted, the wait still continues through a new candidate with
            // the same start time, but without the fatal-error and counter fields.
            fetchContext.newCandidate(LocalDateTime.now().toString())
                .metadata(m -> {
                  m.setString(CANDIDATE_TYPE, WAITING_FOR_EXPORTER);
                  m.setLong("started-on-ms", startedOnMs);
                })
                .withTransient(true)
                .emit();
          }

        } else if (StringUtils.equals(candidateType, NEXT_PAGE)) {
          // The offset must be present in the candidate metadata, because it is unboxed to a
          // primitive long here.
          emitNextPage(fetchContext, (Long) input.getMetadata().get(OFFSET));
        } else if (StringUtils.equals(candidateType, FINAL_PAGE)) {
          // Marks the end of the candidate chain; nothing further is emitted for it.
          logger.debug("Final page candidate was received: {}", input.getMetadata());
        } else {
          // Any other type is treated as an item type; emitFetchItem ignores types it does not
          // recognise.
          emitFetchItem(fetchContext, candidateType, mapDbIdx, url, idx);
        }
      }

    } catch (Exception e) {
      logger.error("Item failed during crawl due to exception", e);
      // Any failure in this call becomes an error for the input id, carrying the message plus at
      // most 1000 characters of stack trace; fetch still returns a normal result.
      fetchContext.newError(fetchContext.getFetchInput().getId(), e.getMessage() + StringUtils.truncate(ExceptionUtils.getStackTrace(e), 1000)).emit();
    } finally {
      MDC.remove("jobRunId");
    }
    return fetchContext.newResult();
  }

  private void emitFetchItem(FetchContext fetchContext, String candidateType, String mapDbIdx, String url, Long idx) throws IOException {
    // Makes item candidates work even on an instance that has not yet opened the store itself; the
    // call is idempotent.
    openReadOnlyConnectorDbIfNeeded();
    logger.info("Fetch {}/{} - Type={}, Url={}", idx, totalCount, candidateType, url);
    // Sites use the CSV's index column as a string key, while lists and list items parse it as a
    // long; a non-numeric value throws, and fetch turns that into an error for the item.
    if (StringUtils.equals(candidateType, SharepointObjectType.SITE.toString())) {
      fetchSite(fetchContext, url, mapDbIdx);
    } else if (StringUtils.equals(candidateType, SharepointObjectType.LIST. toString())) {
      fetchList(fetchContext, url, Long.parseLong(mapDbIdx));
    } else if (StringUtils.equals(candidateType, SharepointObjectType.LIST_ITEM.toString())) {
      fetchListItem(fetchContext, url, Long.parseLong(mapDbIdx));
    }
  }

  private synchronized void initIfNeeded() {
    // The exporter is configured exactly once per instance; the Solr and ACL settings both use the
    // same ZooKeeper hosts and chroot.
    if (sharepointExporterMain == null) {
      sharepointExporterMain = new SharepointExporterMain();
      sharepointExporterMain.setConfig(config);
      sharepointExporterMain.setExportDirectoryPath(distributedExporterDirectory.getAbsolutePath());

      sharepointExporterMain.setAccessControlSolrCollection(props.security().collectionId());
      sharepointExporterMain.setSolrCollection(config.collectionId());
      sharepointExporterMain.setSolrCommitAfter(props.contentCommitAfter());
      sharepointExporterMain.setAclCommitAfter(props.aclCommitAfter());
      sharepointExporterMain.setSolrCommitAfter(props.contentCommitAfter());
      sharepointExporterMain.setAclZkChroot(getZkChrootString());
      sharepointExporterMain.setSiteCollectionDeletionThreshold(props.siteCollectionDeletionThreshold());
      sharepointExporterMain.setAclZkHosts(getZkHostsString());
      sharepointExporterMain.setSolrZkChroot(getZkChrootString());
      sharepointExporterMain.setSolrZkHosts(getZkHostsString());
      sharepointExporterMain.setIncludedListBaseTypes(props.includedListBaseTypes());
      // A null included-types setting becomes an empty list.
      sharepointExporterMain.setIncludedTypes(props.includedObjectTypes() == null ? Collections.emptyList() : props.includedObjectTypes());
      sharepointExporterMain.setSharepointUsername(props.ntlmProperties().user());
      sharepointExporterMain.setSharepointPassword(props.ntlmProperties().password());
      sharepointExporterMain.setSharepointOnline(isSharepointOnline());
      sharepointExporterMain.setDiagnosticMode(config.diagnosticLogging());
      sharepointExporterMain.setBatchId(jobRunId);

      // The client shares the exporter's stats object, so download counters from emitDocument and
      // exporter counters end up in one place.
      sharepointClient = SharepointHttpClient.buildSharepointClient(config, sharepointExporterMain.getStats());
    }
  }

  private void clearExporterStatus() {
    // Retried under the shared retry policy; it runs at crawl start and again when the final page
    // is reached.
    Failsafe.with(RetryPolicyUtil.RETRY_POLICY).run(() -> JobStateUtil.clearCountersFromJobState(solrClient,config.id()));
    logger.info("Cleared the previous counters from the Job state collection for {}", config.id());
  }

  private boolean isSharepointOnline() {
    // Online mode is chosen when any one of account, PKCS12 keystore or client id is non-blank; a
    // missing properties block means on-premises.
    SharepointOnlineAuthConfig.Properties onlineProps = props.sharepointOnlineAuthProperties();
    if (onlineProps == null) return false;
    return StringUtils.isNotBlank(onlineProps.account()) ||
        StringUtils.isNotBlank(onlineProps.appAuthPkcs12KeystoreBase64String()) ||
        StringUtils.isNotBlank(onlineProps.appAuthClientId());
  }

  private boolean isSharepointAppAuth() {
    // App-only auth is the online case with a client id; it changes download URLs and disables
    // site body downloads.
    return isSharepointOnline() && StringUtils.isNotBlank(props.sharepointOnlineAuthProperties().appAuthClientId());
  }

  private void beginEmittingTheExporterResults(FetchContext fetchContext) throws Exception {
    openReadOnlyConnectorDbIfNeeded();
    emitNextPage(fetchContext, 0);
  }

  private void runTheExporter(FetchContext fetchContext) {
    // The exporter runs as the executor's only task; shutdown lets it finish but makes the
    // executor refuse any further task.
    exporterExecutorService.execute(sharepointExporterMain);
    exporterExecutorService.shutdown();

    // The first waiting candidate stamps the launch time that every later poll carries forward.
    fetchContext.newCandidate(LocalDateTime.now().toString())
        .metadata(m -> {
          m.setString(CANDIDATE_TYPE, WAITING_FOR_EXPORTER);
          m.setLong("started-on-ms", System.currentTimeMillis());
        })
        .withTransient(true)
        .emit();
  }

  private void moveToCsvLine(long lineNum) throws IOException {
    long curLineNum = currentLineNumber.get();
    if (curLineNum > lineNum) {
      csvLineIterator.close();
      csvLineIterator = FileUtils.lineIterator(csvOut.toFile(), StandardCharsets.UTF_8.name());
      curLineNum = 0;
    }
    // Stops early if the file has fewer lines than requested, yet the counter is still set to the
    // requested line.
    for (long i = curLineNum; i < lineNum && csvLineIterator.hasNext(); ++i) {
      csvLineIterator.nextLine();
    }
    currentLineNumber.set(lineNum);
  }

  private boolean endOfCsvFileWasReached() {
    // True as soon as the last line has been read.
    return !csvLineIterator.hasNext();
  }

  private synchronized void openReadOnlyConnectorDbIfNeeded() throws IOException {
    // Synchronized and guarded by a non-null store, so the store, the count and the iterator are
    // set up once per instance.
    if (sharepointMapdb != null) return;
    // Both construction and the read-only open are retried together under the shared retry policy.
    Failsafe.with(RetryPolicyUtil.RETRY_POLICY).run(() -> {
      sharepointMapdb = new SharepointMapdb(distributedExporterDirectory);
      sharepointMapdb.open(true);
      logger.info("Opened the SP MapDB store in readonly mode.");
    });
    itemCounter.set(1);
    readTotalCountFromCsv();
    // FileUtils.lineIterator opens the file immediately, so a missing CSV fails here with an
    // IOException.
    this.csvLineIterator = FileUtils.lineIterator(csvOut.toFile(), StandardCharsets.UTF_8.name());
    this.currentLineNumber = new AtomicLong(0);
  }

  private long readTotalCountFromCsv() {
    // Counts with a separate iterator so the shared paging iterator is not moved; a missing file
    // counts as 0, and a read error is rethrown unchecked.
    if (csvOut.toFile().exists()) {
      this.totalCount = 0;
      try (LineIterator lineIterator = FileUtils.lineIterator(csvOut.toFile(), StandardCharsets.UTF_8.name())) {
        while (lineIterator.hasNext()) {
          ++this.totalCount;
          lineIterator.nextLine();
        }
      } catch (IOException e) {
        throw new SharepointRuntimeException("Could not count the CSV file " + csvOut, e);
      }
    } else {
      this.totalCount = 0;
    }
    logger.info("Total count from the CSV is: {}", totalCount);
    return totalCount;
  }

  private void emitNextPage(FetchContext fetchContext, long offset) throws Exception {
    openReadOnlyConnectorDbIfNeeded();
    moveToCsvLine(offset);

    int numAdded = 0;
    List<String> nextLines = Lists.newArrayList();
    // Reads at most one page, fewer on the last page.
    for (; numAdded < CANDIDATE_PAGE_SIZE && csvLineIterator.hasNext(); ++numAdded) {
      nextLines.add(csvLineIterator.nextLine());
    }
    // Keeps the counter equal to the iterator's true position so the next page's moveToCsvLine
    // finds it already in place.
    currentLineNumber.addAndGet(numAdded);

    for (int i = 0; i < nextLines.size(); ++i) {
      final int curIdx = i;
      String nextLine = nextLines.get(i);
      // Column 0 is the object URL, used as the delete id; column 1 the operation; column 2 the
      // candidate type; column 3 the store index. A delete line needs only two columns, and a
      // shorter line throws, which fails the whole fetch.
      String[] lineSplt = nextLine.split("\t");
      String op = lineSplt[1];
      if ("DELETE".equalsIgnoreCase(op)) {
        logger.info("Emitting a delete for {}", lineSplt[0]);
        fetchContext.newDelete(lineSplt[0])
            .emit();
      } else {
        if (ASYNC_PARSING) {
          // In async mode items are built inline on this thread, and idx is the line's absolute
          // position, offset plus its place in the page.
          emitFetchItem(fetchContext, lineSplt[2], lineSplt[3], lineSplt[0], offset + curIdx);
        } else {
          // Otherwise each line becomes its own transient candidate carrying the keys that fetch
          // reads back.
          fetchContext.newCandidate(LocalDateTime.now().toString())
              .metadata(m -> {
                m.setString(CANDIDATE_TYPE, lineSplt[2]);
                m.setString("url", lineSplt[0]);
                m.setString("mapDbIdx", lineSplt[3]);
                m.setLong("idx", offset + curIdx);
              })
              .withTransient(true)
              .emit();
        }
      }
    }

    // Checked after reading, so a file whose length is an exact multiple of the page size finishes
    // on its last full page without an extra empty one.
    if (endOfCsvFileWasReached()) {
      logger.info("There are no remaining fetch items to emit from the export csv.");
      if (ASYNC_PARSING) {
        // Flushes whatever the pipeline client still holds before the final counters are read.
        fusionPipelineClient.submitBatch();
      }

      // Clears the job-state counters so a later run starts from zero.
      clearExporterStatus();
      fetchContext.newCandidate(LocalDateTime.now().toString())
          .metadata(m -> {
            m.setString(CANDIDATE_TYPE, FINAL_PAGE);

            if (ASYNC_PARSING) {
              m.setInteger(PIPELINE_INSERTS_METRIC_COUNTER, fusionPipelineClient.getDocsInserted());
              m.setInteger(PIPELINE_FAILED_INSERTS_METRIC_COUNTER, fusionPipelineClient.getDocsFailed());
            }
          })
          .withTransient(true)
          .emit();
      return;
    }

    logger.info("Added the next batch of {} candidates, but more remain. Emitting the next page candidateOffset={}, totalDocs={}",
        numAdded, offset + CANDIDATE_PAGE_SIZE, totalCount);
    fetchContext.newCandidate(LocalDateTime.now().toString())
        .metadata(m -> {
          m.setString(CANDIDATE_TYPE, NEXT_PAGE);
          // The next offset always moves by a full page size, and it equals the counter after a
          // full page.
          m.setLong(OFFSET, offset + CANDIDATE_PAGE_SIZE);

          if (ASYNC_PARSING) {
            m.setInteger(PIPELINE_INSERTS_METRIC_COUNTER, fusionPipelineClient.getDocsInserted());
            m.setInteger(PIPELINE_FAILED_INSERTS_METRIC_COUNTER, fusionPipelineClient.getDocsFailed());
          }
        })
        .withTransient(true)
        .emit();
  }

  private void putAsyncParsingMetadata(Map<String, Object> metadata, String url) {
    // Only in async mode and with a non-blank URL. The parsing id is the absolute value of a
    // random int; the URL is stored both raw and in its encoded form.
    if (ASYNC_PARSING && StringUtils.isNotBlank(url)) {
      metadata.put("_lw_async_parsing_id", Math.abs(random.nextInt()));
      metadata.put("_lw_download_url_encoded", SharepointUtil.encodeSharepointUrl(url));
      metadata.put("_lw_download_url", url);
    }
  }

  private void fetchListItem(FetchContext fetchContext, String url, Long mapDbIdx) {
    // The record is parsed from store JSON into a plain Map; Gson yields Doubles for numbers and
    // Lists and Maps for nested values.
    Map<String,Object> metadata = GSON.fromJson(sharepointMapdb.getListItems().get(mapDbIdx), Map.class);

    List<String> siteOis = (List<String>) metadata.get("_lw_sharepoint_site_oi_ss");
    List<String> parentSiteTitles = Lists.newArrayList();
    List<String> parentSiteDescs = Lists.newArrayList();
    try {
      if (siteOis != null)
        for (String siteOi : siteOis) {
          // For a site missing from the store the loader returns an empty map, which the cache
          // keeps, so the warning appears once per site until eviction and the title and
          // description become empty strings.
          Map<String,Object> siteMetadata = siteMetadataCache.get(siteOi, () -> {
            Map siteMetadataMap = GSON.fromJson(sharepointMapdb.getSites().get(siteOi), Map.class);
            if (siteMetadataMap == null) {
              logger.warn("Fetching list item {}, but cannot find the parent site: {}", url, siteOi);
              return Collections.emptyMap();
            }
            return siteMetadataMap;
          });
          // Titles and descriptions are kept in the same order as the site identities, with
          // stripToEmpty turning missing values into "".
          parentSiteTitles.add(StringUtils.stripToEmpty((String) siteMetadata.get("title")));
          parentSiteDescs.add(StringUtils.stripToEmpty((String) siteMetadata.get("description")));
        }
    } catch (ExecutionException e) {
      // A loader failure stops the loop; the lists still hold the entries collected before it.
      logger.error("Could not get site metadata used to populate parent data", e);
    }

    metadata.put("_lw_parent_site_title", parentSiteTitles);
    metadata.put("_lw_parent_site_desc", parentSiteDescs);

    metadata.put("_lw_guid", metadata.get("guid"));
    // Numbers parsed from JSON come back as Doubles, so the size is rendered, reparsed and
    // truncated: 1048576.0 becomes 1048576, and a missing size stays null, which never triggers
    // the size check.
    Object sizeObj = metadata.get("size");

    // do trick here to get long from double
    Long size = sizeObj == null ? null : new Double(Double.parseDouble(String.valueOf(sizeObj))).longValue();

    // Runs before any field is renamed, because it reads guid, fileDirRef and the role-inheritance
    // fields from this same map.
    setAcls(metadata);
    metadata.put("_lw_sp_object_type", SharepointObjectType.LIST_ITEM.getName());

    String listItemGuid = (String)metadata.get("guid");

    // Starts with the item's own guid, then adds every ancestor folder's guid found in the store.
    Set<String> parentGuids = Sets.newHashSet(listItemGuid);
    getParentFolderGuids(metadata, parentGuids);
    metadata.put("_lw_sharepoint_listitem_guid", parentGuids);

    // Extra fields are promoted to the top level and replace any existing key of the same name.
    Map<String, Object> additionalFields = (Map<String, Object>) metadata.remove("additionalFields");
    if (additionalFields != null)
      metadata.putAll(additionalFields);

    if (metadata.containsKey("fileDirRef"))
      metadata.put("_lw_file_dir_ref", metadata.get("fileDirRef"));

    // Derived here from the item URL; the put below replaces it with the value derived from
    // siteCollectionUrl.
    metadata.put("_lw_webapp_url", SharepointUtil.getWebApplicationUrl(url));

    boolean excluded = false;

    String contentTypeName = (String) metadata.get("contentTypeName_s");
    // The checks run in order, link first, then extension, then size, and only the first matching
    // reason is recorded.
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
    // Excluded items, and items without a file, get a null download URL and are emitted as
    // metadata only.
    String downloadUrl = !excluded && hasFile ? listItemDownloadUrl(siteCollectionUrl, fileRef) : null;

    putAsyncParsingMetadata(metadata, downloadUrl);

    metadata.put("_lw_web_guid", webGuid);
    metadata.put("_lw_webapp_url", webappUrl);
    metadata.put("_lw_site_guid", siteGuid);
    // The later put from siteUrl replaces this value.
    metadata.put("_lw_site_url", webappUrl + serverRelativeUrl);
    metadata.put("_lw_list_guid", listGuid);
    metadata.put("_lw_item_id", metadata.get("itemId"));
    metadata.put("_lw_site_collection_url", siteCollectionUrl);
    metadata.put("_lw_site_url", metadata.get("siteUrl"));
    metadata.put("_lw_sharepoint_site_oi", metadata.get("_lw_sharepoint_site_oi_ss"));
    metadata.put("url_s", url); // <-- the original object URL
    // For host H, guids S, W, L and item id 7 the id is list-item_H_sp_S_W_L_7; attachments reuse
    // the same postfix.
    String idPostfix = String.format("%s_sp_%s_%s_%s_%s", webappHostName, siteGuid, webGuid, listGuid, metadata.get("itemId"));
    String id = String.format("list-item_%s", idPostfix);
    emitDocument(fetchContext, id, webappUrl, downloadUrl, metadata);
    // The attachments flag is unboxed to a primitive boolean. Attachment records are keyed by the
    // item's guid, and when no record exists the method returns after emitting the item.
    if (metadata.containsKey("attachments") && (boolean) metadata.get("attachments")) {
      List attachments = GSON.fromJson(sharepointMapdb.getListItemAttachments().get(listItemGuid), List.class);
      if (attachments == null)
        return;
      for (Object attachmentObj : attachments) {
        Map attachment = (Map) attachmentObj;
        fetchAttachment(fetchContext, webappUrl, attachment, metadata, idPostfix);
      }
    }
  }

  // emit attachment fetch item
  private void fetchAttachment(FetchContext fetchContext, String webappUrl, Map<String, Object> attachmentMetadata, Map<String, Object> parentListItemMetadata, String idPostfix) {
    // The attachment's own URL is stored under "id"; it becomes url_s and the default download
    // URL.
    String url = (String) attachmentMetadata.get("id");
    logger.info("Fetch Attachment - Url={}", url);
    String siteCollectionUrl = (String) parentListItemMetadata.get("siteCollectionUrl");
    // Recomputes _lw_acl on the parent map before copying it, so the attachment carries the parent
    // item's ACL.
    setAcls(parentListItemMetadata);
    Map<String, Object> metadata = Maps.newHashMap();
    // A shallow copy: new keys stay on the attachment, but nested lists and maps are shared with
    // the parent.
    metadata.putAll(parentListItemMetadata);
    metadata.put("_lw_sharepoint_site_collection_url_s", siteCollectionUrl);
    if (parentListItemMetadata.get("fileRef") != null)
      metadata.put("parent_file_ref", parentListItemMetadata.get("fileRef"));
    if (parentListItemMetadata.get("viewUrl") != null)
      metadata.put("parent_view_url", parentListItemMetadata.get("viewUrl"));

    // The parent item's guid plus its folder chain, which is the same set the item itself gets.
    Set<String> parentGuids = Sets.newHashSet((String)parentListItemMetadata.get("guid"));
    getParentFolderGuids(parentListItemMetadata, parentGuids);
    metadata.put("_lw_sharepoint_listitem_guid", parentGuids);

    List<String> siteOis = (List<String>) parentListItemMetadata.get("_lw_sharepoint_site_oi_ss");
    List<String> parentSiteTitles = Lists.newArrayList();
    List<String> parentSiteDescs = Lists.newArrayList();
    try {
      if (siteOis != null)
        for (String siteOi : siteOis) {
          // Shares the cache with fetchListItem, so a site loaded for the item is not parsed again
          // here.
          Map<String,Object> siteMetadata = siteMetadataCache.get(siteOi, () -> GSON.fromJson(sharepointMapdb.getSites().get(siteOi), Map.class));
          parentSiteTitles.add(StringUtils.stripToEmpty((String) siteMetadata.get("title")));
          parentSiteDescs.add(StringUtils.stripToEmpty((String) siteMetadata.get("description")));
        }
    } catch (ExecutionException e) {
      logger.error("Could not get site metadata used o populate parent data", e);
    }

    metadata.put("_lw_parent_site_title", parentSiteTitles);
    metadata.put("_lw_parent_site_desc", parentSiteDescs);

    // copy the all list item fields which start with _lw_
    for (Map.Entry<String,Object> listField : parentListItemMetadata.entrySet())
      if (listField.getKey().startsWith("_lw_")) {
        metadata.put(listField.getKey(), listField.getValue());
      }
    metadata.put("_lw_sp_object_type", "attachment");
    metadata.put("url_s", url); // <-- the original object URL
    // Under app-only auth the attachment URL is rewritten from the site URL and list guid, and the
    // rewritten URL is also stored as download_url_s.
    String downloadUrl = url;
    if (isSharepointAppAuth()) {
      String siteUrl = (String) metadata.get("siteUrl");
      String listGuid = (String) metadata.get("_lw_list_guid");
      downloadUrl = SharepointUtil.getAttachmentUrlForAppAuth(siteUrl, listGuid, url);
      metadata.put("download_url_s", downloadUrl);
    }
    // The async fields use the attachment's own URL even when the download URL was rewritten.
    putAsyncParsingMetadata(metadata, url);
    // For example, the postfix H_sp_S_W_L_7 and a URL ending in report.pdf give
    // attachment_H_sp_S_W_L_7_report.pdf.
    emitDocument(fetchContext, "attachment_" + idPostfix + "_" + FilenameUtils.getName(url), webappUrl, downloadUrl, metadata);
  }

  private void emitDocument(FetchContext fetchContext, String id, String webappUrl, String downloadUrl, Map<String, Object> metadata) {
    // URL fields are added before normalisation so they are normalised like every other field.
    addUrlFields(webappUrl, downloadUrl, metadata);
    Map<String, Object> normalizedMd = SharepointUtil.getNormalizedMetadata(metadata);

    // In async mode the document is only queued with its id and data-source fields; nothing is
    // downloaded here.
    if (ASYNC_PARSING) {
      normalizedMd.put("id", id);
      normalizedMd.put("_lw_data_source_s", config.id());
      normalizedMd.put("_lw_data_source_type_s", config.type());
      fusionPipelineClient.add(normalizedMd);
    } else {
      if (downloadUrl == null) {
        emitMetadataDocument(fetchContext, id, normalizedMd);
      } else {
        try {
          // The counter lives outside the supplier, so if the stream supplier is called again
          // after a failure the counters show which attempt succeeded; success on the third call
          // increments downloadSuccessRetry_2.
          AtomicInteger failCount = new AtomicInteger();
          fetchContext.newContent(id, () -> {
            try {
              InputStream is = sharepointClient.getFile(downloadUrl, !isSharepointAppAuth());
              sharepointExporterMain.getStats().inc("downloadSuccess");
              sharepointExporterMain.getStats().inc("downloadSuccessRetry_" + failCount.get());
              return is;
            } catch (Exception e) {
              int fc = failCount.getAndIncrement();
              logger.error("Failed attempt to download file logged - id={}, url={}, numRetriesSoFar={}", id, downloadUrl, fc, e);
              sharepointExporterMain.getStats().inc("downloadFail");
              sharepointExporterMain.getStats().inc("downloadFailRetry_" + fc);
              // Rethrowing unchecked lets the caller of the supplier see the download failure
              // after it has been counted and logged.
              throw new SharepointRuntimeException(e);
            }
          })
              .metadata(f -> {})
              .fields(f -> f.merge(normalizedMd))
              .emit();
        } catch (Exception e) {
          throw new SharepointRuntimeException(e);
        }
      }
    }
  }

  private void emitList(FetchContext fetchContext, String id, String webappUrl, Map<String, Object> metadata) {
    // Lists pass no download URL, so no "url" field is added and the document never has a body.
    addUrlFields(webappUrl, null, metadata);
    Map<String, Object> normalizedMd = SharepointUtil.getNormalizedMetadata(metadata);
    emitMetadataDocument(fetchContext, id, normalizedMd);
  }

  private void emitSite(FetchContext fetchContext, String id, String webappUrl, String downloadUrl, Map<String, Object> metadata) {
    addUrlFields(webappUrl, downloadUrl, metadata);
    Map<String, Object> normalizedMd = SharepointUtil.getNormalizedMetadata(metadata);

    // The page body is skipped in async mode, when there is no URL and under app-only auth; in
    // those cases only metadata is emitted.
    if (ASYNC_PARSING || downloadUrl == null || isSharepointAppAuth()) {
      emitMetadataDocument(fetchContext, id, normalizedMd);
    } else {
      try {
        InputStream is = sharepointClient.getFile(downloadUrl, isSharepointAppAuth());
        // The stopwatch starts after getFile returns, so the logged time covers reading the body
        // only.
        Stopwatch sw = Stopwatch.createStarted();
        byte[] siteHtmlBytes;
        try (InputStream in = is) {
          // The whole page is read into memory so the supplier below can return a fresh stream on
          // every call.
          siteHtmlBytes = IOUtils.toByteArray(in);
        }
        logger.info("Downloading Site URL: {} got {} bytes and took {} ms", downloadUrl, siteHtmlBytes.length, sw.elapsed(TimeUnit.MILLISECONDS));
        fetchContext.newContent(id, () -> new ByteArrayInputStream(siteHtmlBytes))
            .fields(f -> f.merge(normalizedMd))
            .emit();
      } catch (Exception e) {
        logger.warn("Could not fetch HTML body from site id={}, url={}. Will emit the metadata without body.", id, downloadUrl, e);
        // Any download or read failure falls back to a metadata-only document instead of failing
        // the fetch.
        emitMetadataDocument(fetchContext, id, normalizedMd);
      }
    }
  }

  private void emitMetadataDocument(FetchContext fetchContext, String id, Map<String, Object> normalizedMd) {
    // Counts every document emitted without a body, whatever the reason.
    sharepointExporterMain.getStats().inc("metadataDoc");
    fetchContext.newDocument(id)
        .fields(f -> f.merge(normalizedMd))
        .emit();
  }

  private String listItemDownloadUrl(String siteCollectionUrl, String fileRef) {
    // A null fileRef gives a null URL, which later means metadata only.
    if (fileRef == null)
      return null;
    String webAppUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl);
    // Without app-only auth the result is the webapp URL plus fileRef. Under app-only auth the
    // webapp part is removed again, and a path such as /sites/a/x.docx is encoded to
    // %2Fsites%2Fa%2Fx.docx and placed into DOWNLOAD_FILE_QUERY after the site collection URL.
    String fileUrl = webAppUrl + fileRef;
    if (isSharepointAppAuth()) {
      String serverRelativeFileUrl = fileUrl.replace(webAppUrl, "");
      serverRelativeFileUrl = URLEncoder.encode(serverRelativeFileUrl, StandardCharsets.UTF_8);
      return String.format(DOWNLOAD_FILE_QUERY, siteCollectionUrl, serverRelativeFileUrl);
    } else {
      return fileUrl;
    }
  }

  private boolean isFileSizeDisallowed(Long fileSize) {
    // A null, zero or negative size is never disallowed, and -1 switches a bound off. For example,
    // with max 10485760, a size of 20000000 is disallowed; with min 100, a size of 50 is
    // disallowed.
    return (fileSize != null && fileSize > 0)
        && ((props.sizeLimitProperties().maxSizeBytes() > -1 && fileSize > props.sizeLimitProperties().maxSizeBytes())
        || (props.sizeLimitProperties().minSizeBytes() > -1 && fileSize < props.sizeLimitProperties().minSizeBytes()));
  }

  private void fetchList(FetchContext fetchContext, String url, Long mapDbIdx) {
    Map<String, Object> metadata = GSON.fromJson(sharepointMapdb.getLists().get(mapDbIdx), Map.class);

    // ACLs are set while guid is still in the map, so the own-guid fallback in setAcls can use it
    // before it is removed below.
    setAcls(metadata);
    metadata.putIfAbsent("_lw_sp_object_type", SharepointObjectType.LIST.getName());
    String guid = (String) metadata.remove("guid");
    if (StringUtils.isNotBlank(guid))
      metadata.put("_lw_list_guid_s", guid);
    // Stores the removed guid, which may be null.
    metadata.put("_lw_guid", guid);
    String listObjectIdentity = (String) metadata.get("objectIdentity");
    if (StringUtils.isNotBlank(listObjectIdentity))
      metadata.put("_lw_sharepoint_list_oi_s", listObjectIdentity);

    // Lists use the same object-identity parsing as list items to obtain site, web and list guids.
    String listItemObjectIdentity = (String) metadata.get("objectIdentity");
    String siteGuid = SharepointUtil.getSiteGuidFromObjectIdentity(listItemObjectIdentity);
    String webGuid = SharepointUtil.getWebGuidFromObjectIdentity(listItemObjectIdentity);
    String listGuid = SharepointUtil.getListGuidFromObjectIdentity(listItemObjectIdentity);

    String siteCollectionUrl = (String) metadata.get("siteCollectionUrl");
    String webappUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl);
    String serverRelativeUrl = (String) metadata.get("serverRelativeUrl");
    String siteUrl = (String) metadata.get("siteUrl");

    metadata.put("_lw_web_guid", webGuid);
    metadata.put("_lw_webapp_url", webappUrl);
    metadata.put("_lw_site_guid", siteGuid);
    metadata.put("_lw_site_url", siteUrl);
    metadata.put("_lw_list_guid", listGuid);
    metadata.put("_lw_site_collection_url", metadata.get("siteCollectionUrl"));
    metadata.put("_lw_sharepoint_site_oi", metadata.get("_lw_sharepoint_site_oi_ss"));
    metadata.put("url_s", url); // <-- the original object URL

    // lists have no file of their own; use the default view URL
    String downloadUrl = webappUrl + metadata.get("defaultViewUrl");
    // Recorded only as a field; emitList passes no download URL, so no content is fetched for
    // lists.
    metadata.put("_lw_download_url", downloadUrl);

    // For host H and guids S, W, L the id is list_H_sp_S_W_L, one document per list.
    String id = String.format("list_%s_sp_%s_%s_%s", webappHostName, siteGuid, webGuid, listGuid);
    emitList(fetchContext, id, webappUrl, metadata);
  }

  private void fetchSite(FetchContext fetchContext, String url, String mapDbIdx) {
    // Sites are looked up by the string index column, unlike lists and items.
    Map<String, Object> metadata = GSON.fromJson(sharepointMapdb.getSites().get(mapDbIdx), Map.class);
    String siteCollectionUrl = (String) metadata.get("siteCollectionUrl");

    setAcls(metadata);
    metadata.putIfAbsent("_lw_sp_object_type", SharepointObjectType.SITE.getName());
    metadata.put("_lw_guid", metadata.get("guid"));

    // A site with no recorded parent identities falls back to its own object identity, or to an
    // empty list when that is missing too.
    List siteParentObjectIdentities = (List) metadata.get("_lw_sharepoint_site_oi_ss");
    if (siteParentObjectIdentities == null) {
      siteParentObjectIdentities = Lists.newArrayList();
      String oi = (String) metadata.get("objectIdentity");
      if (oi != null)
        siteParentObjectIdentities.add(oi);
    }

    String siteObjectIdentity = (String) metadata.get("objectIdentity");
    // The site's object identity is stored under the list identity field name as well.
    if (StringUtils.isNotBlank(siteObjectIdentity))
      metadata.put("_lw_sharepoint_list_oi_s", siteObjectIdentity);
    String siteGuid = SharepointUtil.getSiteGuidFromObjectIdentity(siteObjectIdentity);
    String webGuid = SharepointUtil.getWebGuidFromObjectIdentity(siteObjectIdentity);

    // The id is web_H_sp_S_W, so each web within a site collection gets its own document.
    String id = String.format("web_%s_sp_%s_%s", webappHostName, siteGuid, webGuid);

    String webappUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl);
    String serverRelativeUrl = (String) metadata.get("serverRelativeUrl");

    metadata.put("_lw_web_guid", webGuid);
    metadata.put("_lw_webapp_url", webappUrl);
    metadata.put("_lw_site_guid", siteGuid);
    metadata.put("_lw_site_collection_url", metadata.get("siteCollectionUrl"));
    metadata.put("_lw_site_url", webappUrl + serverRelativeUrl);
    metadata.put("_lw_sharepoint_site_oi", siteParentObjectIdentities);
    metadata.put("url_s", url); // <-- the original object URL

    // Under app-only auth the async fields are left off, and emitSite also skips the body for
    // app-only auth.
    if (!isSharepointAppAuth()) {
      putAsyncParsingMetadata(metadata, url);
    }

    // The site URL doubles as the download URL for the page body.
    emitSite(fetchContext, id, webappUrl, url, metadata);
  }

  private void setAcls(Map<String, Object> metadata) {
    // Uses the guid whose role assignments apply: the inherited source if one is found, else the
    // object's own guid. If neither exists, no _lw_acl field is set.
    Optional<String> inheritsRolesFrom = getInheritedPermissions(metadata);
    String inheritsRolesFromGuid;
    if (inheritsRolesFrom.isPresent()) {
      inheritsRolesFromGuid = inheritsRolesFrom.get();
    } else {
      if (!metadata.containsKey("guid"))
        return;
      inheritsRolesFromGuid = (String) metadata.get("guid");
    }

    List<String> lwAcls = Lists.newArrayList();
    // A record whose roles come from G gets [G:ra], plus all-users when the store flags G as
    // granting access to all users.
    lwAcls.add(inheritsRolesFromGuid + ":ra");

    if (Boolean.TRUE.equals(sharepointMapdb.getAllUsersRoleAssignments().get(inheritsRolesFromGuid)))
      lwAcls.add("all-users");

    metadata.put("_lw_acl", lwAcls);
  }


  private Optional<String> getInheritedPermissions(Map metadata) {
    // Walks up the folder chain while the record has no unique role assignments and its parent
    // folder is in the store. At the first record that stops the walk, it reads
    // inheritsRolesFrom.value, or returns empty and logs when that value is absent.
    if (!Boolean.TRUE.equals(metadata.get("hasUniqueRoleAssignments"))
        && metadata.containsKey("fileDirRef")
        && sharepointMapdb.getFolders().containsKey((String)metadata.get("fileDirRef"))) {
      return getInheritedPermissions(GSON.fromJson(
          sharepointMapdb.getFolders().get((String) metadata.get("fileDirRef")),
          Map.class));
    } else {
      Map inheritsRolesFromMap = (Map) metadata.get("inheritsRolesFrom");
      if (inheritsRolesFromMap == null || !inheritsRolesFromMap.containsKey("value")) {
        logger.error("No inheritsRolesFrom value on {}", metadata);
        return Optional.empty();
      } else  {
        return Optional.of((String) inheritsRolesFromMap.get("value"));
      }
    }
  }

  private void getParentFolderGuids(Map metadata, Set<String> parentGuids) {
    // Recursively adds each ancestor folder's guid until a folder's parent is missing from the
    // store; the Set collapses duplicates.
    if (metadata.containsKey("fileDirRef") && sharepointMapdb.getFolders().containsKey((String)metadata.get("fileDirRef"))) {
      Map parentMetadata = GSON.fromJson(sharepointMapdb.getFolders().get((String) metadata.get("fileDirRef")), Map.class);
      parentGuids.add((String) parentMetadata.get("guid"));
      getParentFolderGuids(parentMetadata, parentGuids);
    }
  }

  private boolean isLink(String contentTypeName, Map<String, Object> metadata) {
    // Both conditions are required: a content type containing "link" in any case, and a URL.Url_s
    // field.
    return StringUtils.containsIgnoreCase(contentTypeName, "link")
        && metadata != null && metadata.containsKey("URL.Url_s");
  }

  private List<String> splitOnCommas(Set<String> extList) {
    // Null in gives null out. Each entry may hold a comma list, so {"pdf,docx", "txt"} becomes
    // [pdf, docx, txt].
    if (extList == null) return null;
    List<String> res = Lists.newArrayList();
    for (String ext : extList)
      Collections.addAll(res, ext.split(","));
    return res;
  }

  private boolean isFileExtensionContentsExcluded(String origUri) {
    // A non-empty include list takes precedence: any URL not ending in one of its extensions is
    // excluded and the exclude list is not consulted.
    Set<String> includeContentsExtensions = props.webApplication().includeContentsExtensions() == null ?
        Collections.emptySet() : props.webApplication().includeContentsExtensions();
    String[] includeFileContentsFileExtensions = splitOnCommas(includeContentsExtensions).toArray(new String[]{});
    // With no include list, only URLs matching an exclude entry are excluded.
    if (includeFileContentsFileExtensions.length == 0) {
      Set<String> excludeContentsExtensions = props.webApplication().excludeContentsExtensions() == null ?
          Collections.emptySet() : props.webApplication().excludeContentsExtensions();
      String[] excludeFileContentsFileExtensions = splitOnCommas(excludeContentsExtensions).toArray(new String[]{});
      for (String excludeFileContentsFileExtension : excludeFileContentsFileExtensions) {
        excludeFileContentsFileExtension = StringUtils.trim(excludeFileContentsFileExtension);
        // Entries are trimmed and given a dot if they have none, so "pdf" and ".pdf" both match a
        // URL ending in .PDF, because the suffix test ignores case.
        if (excludeFileContentsFileExtension.indexOf('.') == -1)
          excludeFileContentsFileExtension = "." + excludeFileContentsFileExtension;
        if (StringUtils.isNotBlank(excludeFileContentsFileExtension) && StringUtils.endsWithIgnoreCase(origUri, excludeFileContentsFileExtension)) {
          return true;
        }
      }
      return false;
    } else {
      for (String includeFileContentsFileExtension : includeFileContentsFileExtensions) {
        includeFileContentsFileExtension = StringUtils.trim(includeFileContentsFileExtension);
        if (includeFileContentsFileExtension.indexOf('.') == -1)
          includeFileContentsFileExtension = "." + includeFileContentsFileExtension;
        if (StringUtils.isNotBlank(includeFileContentsFileExtension) &&
            StringUtils.endsWithIgnoreCase(origUri, includeFileContentsFileExtension))
          return false;
      }
      return true;
    }
  }

  private void addUrlFields(String webappUrl, String url, Map<String, Object> metadata) {
    // The url field is set only for a non-blank download URL; each relative path field present is
    // also joined with the webapp URL into an absolute *_url field.
    if (StringUtils.isNotBlank(url))
      metadata.put("url", url);
    if (metadata.containsKey("viewUrl"))
      metadata.put("view_url", combineSiteColWithPath(webappUrl, (String) metadata.get("viewUrl")));
    if (metadata.containsKey("fileDirRef"))
      metadata.put("file_dir_ref_url", combineSiteColWithPath(webappUrl, (String) metadata.get("fileDirRef")));
    if (metadata.containsKey("fileRef"))
      metadata.put("file_ref_url", combineSiteColWithPath(webappUrl, (String) metadata.get("fileRef")));
    if (metadata.containsKey("defaultViewUrl"))
      metadata.put("default_view_url", combineSiteColWithPath(webappUrl, (String) metadata.get("defaultViewUrl")));
    if (metadata.containsKey("defaultEditFormUrl"))
      metadata.put("default_edit_url", combineSiteColWithPath(webappUrl, (String) metadata.get("defaultEditFormUrl")));
    if (metadata.containsKey("defaultNewFormUrl"))
      metadata.put("default_new_form_url", combineSiteColWithPath(webappUrl, (String) metadata.get("defaultNewFormUrl")));
    if (metadata.containsKey("defaultDisplayFormUrl"))
      metadata.put("default_display_form_url", combineSiteColWithPath(webappUrl, (String) metadata.get("defaultDisplayFormUrl")));
    if (metadata.containsKey("documentTemplateUrl"))
      metadata.put("document_template_url", combineSiteColWithPath(webappUrl, (String) metadata.get("documentTemplateUrl")));
  }

  private String combineSiteColWithPath(String siteColUrl, String path) {
    // Drops one leading slash so exactly one separator is added: W with "/Lists/T" or "Lists/T"
    // both give W/Lists/T.
    return siteColUrl + "/" + (path.startsWith("/") ? path.substring(1) : path);
  }

  public void saveExportBlobToJobStateCollection(String blobUrl) {
    // Written only when no persistent store path is configured, since the export then lives in the
    // blob store. A fixed id keeps a single blob record per config in the <id>_job_state
    // collection.
    if (!CONNECTORS_PERSISTENT_STORE_PATH_SPECIFIED) {
      SolrInputDocument doc = new SolrInputDocument();
      doc.setField("id", "exporterBlob");
      doc.setField("uploaded_at_dt", new Date());
      doc.setField("blob_url_s", blobUrl);
      Failsafe.with(RetryPolicyUtil.RETRY_POLICY).run(() -> SolrUtil.add(solrClient, config.id() + "_job_state", doc, 100));
    }
  }

  @Override
  public StopResult stop(StopContext context) {
    // Assumes start already ran: the executor and the Solr client are used unconditionally below.
    if (ASYNC_PARSING) {
      fusionPipelineClient.close();
    }
    if (config.properties().debug().onlyFetchAcls()) {
      logger.info("Deleting acl only crawl db: {}", this.distributedExporterDirectory);
      try {
        // Removes the random ACL-only directory created in the constructor.
        FileUtils.deleteDirectory(this.distributedExporterDirectory);
      } catch (IOException e) {
      }
    }
    try {
      if (csvLineIterator != null)
        csvLineIterator.close();
    } catch (IOException e) {
      logger.error("Could not close the CSV line iterator", e);
    }
    // Interrupts the exporter thread if it is still running.
    exporterExecutorService.shutdownNow();
    if (sharepointMapdb != null) {
      // The store is closed first and is then handed to exportToBlobStore when no persistent store
      // path is set.
      this.sharepointMapdb.close();
      if (!CONNECTORS_PERSISTENT_STORE_PATH_SPECIFIED) {
        try {
          String blobUrl = this.sharepointMapdb.exportToBlobStore(config.properties().debug().preserveFullExportDb());
          saveExportBlobToJobStateCollection(blobUrl);
        } catch (IOException e) {
          logger.error("Could not upload exporter to blob store", e);
        }
      }
    }
    try {
      // Closed after the blob record is saved, since saving that record goes through this client.
      solrClient.close();
    } catch (IOException e) {
      logger.error("Could not close the solr client", e);
    }
    // Stops any scheduled thread dumps last.
    dumpThreadsService.shutdownNow();
    logger.info("SharePoint Optimized Connector Stopped");
    return ContentFetcher.super.stop(context);
  }

}
