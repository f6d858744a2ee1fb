/*
 * Drives a whole SharePoint crawl through a single content fetcher. A fetch with no id starts the
 * exporter on a one-thread executor and emits a transient waiting candidate. Each fetch of that
 * candidate polls a Solr job-state document and, until its state reads complete, re-emits itself
 * after five seconds, carrying counters and any fatal error. start must run before fetch, since it
 * creates the executor and Solr client and captures the job run id that initIfNeeded later gives
 * the exporter. stop releases these and removes the temporary directory used by ACL-only debug
 * crawls.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher;

import com.ixsadex.fusion.connector.debug.ThreadDumpUtil;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointOnlineAuthConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.FatalErrors;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExporter;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExporterMain;
import com.ixsadex.fusion.connector.retry.RetryPolicyUtil;
import com.ixsadex.fusion.connector.state.JobStateUtil;
import com.ixsadex.fusion.connector.zk.ZkUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import net.jodah.failsafe.Failsafe;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.common.SolrDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Candidate fetcher.  Emits a single Candidate, runs the exporter which crawls all the items and
 * writes them to disk, and keeps re-emitting a transient candidate until the exporter is complete.
 */
public class SharepointOptimizedFetcher implements ContentFetcher {
  private static final Logger logger = LoggerFactory.getLogger(SharepointOptimizedFetcher.class);
  /**
   * Read once at class load and may be null when the variable is unset.
   */
  public static final String CONNECTORS_PERSISTENT_STORE_PATH_ENV_VAR = System.getenv("CONNECTORS_PERSISTENT_STORE");
  private static final String CONNECTOR_DATA_DEFAULT_DIR = "/connector-data";
  public static final boolean CONNECTORS_PERSISTENT_STORE_PATH_SPECIFIED = StringUtils.isNotBlank(CONNECTORS_PERSISTENT_STORE_PATH_ENV_VAR);

  /**
   * Root for exporter output, chosen once in the static block below.
   */
  private static File PERSISTENT_STORE_DIR;
  public static final String STARTED_ON_MS = "started-on-ms";
  public static final String WAITING_FOR_EXPORTER = "waitingForExporter";
  public static final String CANDIDATE_TYPE = "candidate_type";
  /**
   * Set once in the static block, or to a placeholder when the lookup fails.
   */
  public static final String HOSTNAME;

  private final SharepointConfig config;
  private final SharepointConfig.Properties props;
  private final File distributedExporterDirectory;
  private final ScheduledExecutorService dumpThreadsService;
  /**
   * Created anew in start; runTheExporter shuts it down right after submitting, so it runs the
   * exporter only once.
   */
  private ExecutorService exporterExecutorService;

  /**
   * Null until the first fetch, when initIfNeeded builds and configures it.
   */
  private SharepointExporterMain sharepointExporterMain;
  private CloudSolrClient solrClient;
  private String jobRunId;


  /**
   * Fallback root used when neither the variable nor /connector-data is available, and by ACL-only
   * debug crawls.
   */
  private static File getTmpPersistentStoreDir() {
    return new File("/tmp", CONNECTOR_DATA_DEFAULT_DIR);
  }

  static {
    // Order of preference: non-blank environment variable, then an existing /connector-data, then
    // /tmp/connector-data.
    if (StringUtils.isNotBlank(CONNECTORS_PERSISTENT_STORE_PATH_ENV_VAR)) {
      PERSISTENT_STORE_DIR = new File(CONNECTORS_PERSISTENT_STORE_PATH_ENV_VAR);
    } else if (new File(CONNECTOR_DATA_DEFAULT_DIR).exists()) {
      PERSISTENT_STORE_DIR = new File(CONNECTOR_DATA_DEFAULT_DIR);
    } else {
      PERSISTENT_STORE_DIR = getTmpPersistentStoreDir();
    }
    String hostname;
    try {
      hostname = InetAddress.getLocalHost().getHostName();
    } catch (Exception ex) {
      hostname = "(no hostname)";
    }
    HOSTNAME = hostname;
  }

  @Inject
  public SharepointOptimizedFetcher(SharepointConfig config) {
    this.config = config;
    props = config.properties();
    // ACL-only debug runs get a fresh random directory that stop deletes; other runs reuse one
    // directory per config id, so output stays in the same place across runs.
    if (this.config.properties().debug().onlyFetchAcls()) {
      distributedExporterDirectory = new File(getTmpPersistentStoreDir(), UUID.randomUUID().toString());
    } else {
      this.distributedExporterDirectory = new File(PERSISTENT_STORE_DIR, config.id());
    }
    // A failed mkdirs is only logged; construction still completes.
    if (!this.distributedExporterDirectory.exists() && this.distributedExporterDirectory.mkdirs()) {
      logger.info("Created the persistent store directory: {}", distributedExporterDirectory);
    } else if (!this.distributedExporterDirectory.exists()) {
      logger.error("Could not create the persistent store directory: {}", distributedExporterDirectory);
    } else {
      logger.info("Using distributedExporterDirectory: {}", distributedExporterDirectory);
    }
    // Created here but only scheduled in start, and only when thread dumps are enabled.
    this.dumpThreadsService = Executors.newSingleThreadScheduledExecutor();
  }

  private String getZkHostsString() {
    // A configured host string wins whenever it is non-null, while the chroot below needs to be
    // non-blank to override the default.
    return props.zkHosts() != null ? props.zkHosts() : ZkUtil.getZkHostsString();
  }

  private String getZkChrootString() {
    return StringUtils.isNotBlank(props.zkChroot()) ? props.zkChroot() : ZkUtil.getZkChrootString();
  }

  @Override
  public StartResult start(StartContext context) {
    // Stored so initIfNeeded can pass it to the exporter as its batch id.
    jobRunId = context.getJobRunInfo().getId();
    exporterExecutorService = Executors.newSingleThreadExecutor();
    solrClient = SharepointExporter.createSolrClientImpl(30000, 30000,
                                                         getZkHostsString(),  getZkChrootString());
    // Debugging:
    if (props.debug().logThreadDumpEveryNSeconds() > 0) {
      // The same value serves as initial delay and period, e.g. 60 gives a dump after 60 seconds
      // and then every 60 seconds.
      dumpThreadsService.scheduleAtFixedRate(ThreadDumpUtil::writeThreadDumpToLog, props.debug().logThreadDumpEveryNSeconds(),
        props.debug().logThreadDumpEveryNSeconds(), TimeUnit.SECONDS);
    }
    return ContentFetcher.super.start(context);
  }

  @Override
  public FetchResult fetch(FetchContext fetchContext) {
    try {
      MDC.put("jobRunId", fetchContext.getJobRunInfo().getId());
      logger.debug("Fetch called: {}", fetchContext.getFetchInput());
      FetchInput input = fetchContext.getFetchInput();

      // The exporter keeps the FetchContext of whichever fetch initializes it first.
      initIfNeeded(fetchContext); // Cheap if already initialized.

      // An input without an id is the initial seed; inputs with an id are candidates this fetcher
      // emitted itself.
      if (!input.hasId()) {
        // Counters are cleared only while the executor has not yet been used for an export.
        if (!exporterExecutorService.isShutdown()) {
          clearExporterStatus();
        }

        runTheExporter(fetchContext);
      } else {
        // check to see if the export is done
        String candidateType = ((String) input.getMetadata().get(CANDIDATE_TYPE));
        // Any other candidate type raises IllegalStateException, which the catch below turns into
        // an error item.
        if (StringUtils.equals(candidateType, WAITING_FOR_EXPORTER)) {
          Long startedOnMs = ((Long) input.getMetadata().get(STARTED_ON_MS));
          handleStillWaitingForExporterCandidate(fetchContext, startedOnMs);
        } else {
          throw new IllegalStateException("Unexpected fetch input: " + input);
        }
      }
    } catch (Exception e) {
      logger.error("Item failed during crawl due to exception", e);
      // The error text is the message followed by at most 1000 characters of stack trace.
      fetchContext.newError(fetchContext.getFetchInput().getId(),
        e.getMessage() + StringUtils.truncate(ExceptionUtils.getStackTrace(e), 1000)).emit();
    } finally {
      // Removed so later log lines on this pooled thread don't carry a stale run id.
      MDC.remove("jobRunId");
    }
    // A result is returned even after an error has been emitted.
    return fetchContext.newResult();
  }

  private void handleStillWaitingForExporterCandidate(FetchContext fetchContext, Long startedOnMs) {
    try {
      // A missing state document counts as not complete, so polling continues.
      SolrDocument exporterStateDoc = JobStateUtil.getCounterJobStateDoc(solrClient, RetryPolicyUtil.RETRY_POLICY, config.id());
      if (exporterStateDoc != null && "complete".equals(exporterStateDoc.getFieldValue("state_s"))) {
        logger.info("Exporter is completed - the result is stored in directory: {}", distributedExporterDirectory.getAbsolutePath());
      } else {
        // Minutes and leftover seconds, e.g. 125000 ms logs 2 min, 125 - 120 = 5 sec.
        long elapsedMs = System.currentTimeMillis() - startedOnMs;
        logger.info("Still waiting for the exporter - elapsed: {} min, {} sec",
          TimeUnit.MILLISECONDS.toMinutes(elapsedMs), TimeUnit.MILLISECONDS.toSeconds(elapsedMs)
                                                      - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMs)));
        // Put it back onto the fetch queue so we keep checking the status.
        Thread.sleep(5000);
        // The current time as id gives each re-emitted candidate a new id, while the original
        // startedOnMs is passed on so elapsed time counts from the first emit.
        fetchContext.newCandidate(LocalDateTime.now().toString()).withTransient(true).metadata(metadata -> {
          // Attaches any failure the exporter recorded for this config so it shows on the
          // candidate.
          if (FatalErrors.contains(config.id())) {
            Throwable th = FatalErrors.get(config.id());
            metadata.setString("fatal-error", ExceptionUtils.getMessage(th) + " - " + ExceptionUtils.getStackTrace(th));
          }
          metadata.setString(CANDIDATE_TYPE, WAITING_FOR_EXPORTER);
          metadata.setLong(STARTED_ON_MS, startedOnMs);
          // Copies the exporter's live counters into the metadata so progress shows on each poll.
          JobStateUtil.addCountersToFetchItemMetadata(solrClient, RetryPolicyUtil.RETRY_POLICY, config.id(), sharepointExporterMain.getStats().counters, metadata);
        }).emit();
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag; no candidate is emitted, so polling ends here.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Synchronized so concurrent fetches build only one exporter; later calls return at once.
   */
  private synchronized void initIfNeeded(FetchContext fetchContext) {
    if (sharepointExporterMain == null) {
      sharepointExporterMain = new SharepointExporterMain();
      sharepointExporterMain.setConfig(config);

      sharepointExporterMain.setFetchContext(fetchContext);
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
      // A null list of object types becomes an empty list.
      sharepointExporterMain.setIncludedTypes(props.includedObjectTypes() == null? Collections.emptyList() : props.includedObjectTypes());
      sharepointExporterMain.setSharepointUsername(props.ntlmProperties().user());
      sharepointExporterMain.setSharepointPassword(props.ntlmProperties().password());
      sharepointExporterMain.setSharepointOnline(isSharepointOnline());
      sharepointExporterMain.setDiagnosticMode(config.diagnosticLogging());
      sharepointExporterMain.setBatchId(jobRunId);
    }
  }

  /**
   * Retried under the shared policy; a failure that outlasts the retries reaches fetch's catch and
   * becomes an error item.
   */
  private void clearExporterStatus() {
    Failsafe.with(RetryPolicyUtil.RETRY_POLICY).run(() -> JobStateUtil.clearCountersFromJobState(
      solrClient, config.id()));
    logger.info("Cleared the previous counters from the Job state collection for {}", config.id());
  }

  /**
   * Counts as SharePoint Online when any of account, keystore or client id is non-blank; without
   * online properties it is false.
   */
  private boolean isSharepointOnline() {
    SharepointOnlineAuthConfig.Properties onlineProps = props.sharepointOnlineAuthProperties();
    if (onlineProps == null) {
      return false;
    }
    return  StringUtils.isNotBlank(onlineProps.account()) ||
            StringUtils.isNotBlank(onlineProps.appAuthPkcs12KeystoreBase64String()) || StringUtils.isNotBlank(onlineProps.appAuthClientId());
  }

  private void runTheExporter(FetchContext fetchContext) {
    // Start the crawl:
    exporterExecutorService.execute(sharepointExporterMain);
    // shutdown lets the submitted export run to the end but rejects further submissions.
    exporterExecutorService.shutdown();
    // Write an item back out to check the status of the crawl:
    fetchContext.newCandidate(LocalDateTime.now().toString()).metadata(m -> {
      m.setString(CANDIDATE_TYPE, WAITING_FOR_EXPORTER);
      m.setLong( STARTED_ON_MS, System.currentTimeMillis());
    }).withTransient(true).emit();
  }

  @Override
  public StopResult stop(StopContext context) {
    // Only the random ACL-only directory is deleted; per-config directories are kept.
    if (config.properties().debug().onlyFetchAcls()) {
      logger.info("Deleting acl only crawl db: {}", distributedExporterDirectory);
      try {
        // Deletion failures are ignored so stop still shuts down the executors and client.
        FileUtils.deleteDirectory(distributedExporterDirectory);
      } catch (IOException e) {
        // Ignore
      }
    }
    // shutdownNow interrupts an export that is still running.
    exporterExecutorService.shutdownNow();
    try {
      // A close failure is logged and stop carries on.
      solrClient.close();
    } catch (IOException e) {
      logger.error("Could not close the solr client", e);
    }
    this.dumpThreadsService.shutdownNow();
    logger.info("SharePoint Optimized Connector Stopped");
    return ContentFetcher.super.stop(context);
  }
}
