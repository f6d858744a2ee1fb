/*
 * Stores and reads per-job bookkeeping in a Solr collection named from the data source id plus
 * "_job_state". It keeps job state documents keyed by job id, one "counter" document, one
 * "crawlStats" document and arbitrary records. Each Solr call runs under a Failsafe retry policy;
 * when retries run out, insertCountersToJobState only logs the failure, while the other writers
 * and readers let it reach the caller. Counters written by insertCountersToJobState are read back
 * by addCountersToFetchItemMetadata, which puts only the increase since those stored values into a
 * candidate's metadata. emitAsyncJobStatusCandidate builds that transient candidate after an
 * optional wait.
 */
package com.ixsadex.fusion.connector.state;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Candidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.retry.RetryPolicyUtil;
import com.ixsadex.fusion.connector.solr.SolrUtil;
import com.ixsadex.fusion.connector.stats.ExportStats;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Map;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobStateUtil {

  private static final Logger logger = LoggerFactory.getLogger(JobStateUtil.class);

  /**
   * Fixed id of the single counter document, so each insertCountersToJobState replaces it and
   * clearCountersFromJobState deletes it by id.
   */
  public static final String COUNTER_ID = "counter";

  public static final String DONE_FIELD_NAME = "done_b";

  public static final String STATE_FIELD_NAME = "state_s";

  public static final String ERROR_FIELD_NAME = "error_txt";

  /**
   * Stored as the enum name in state_s, and read back with valueOf, so a stored value that is not
   * one of these names throws IllegalArgumentException in getAsyncJobState.
   */
  public enum State {
    DONE, ERROR, RUNNING, NOT_STARTED
  }

  /**
   * Milliseconds to wait before an async job status emission when a delay is requested, read once at class load. A
   * non-numeric property value makes class initialization fail.
   */
  public static final long ASYNC_JOB_POLL_EVERY = Long.parseLong(System.getProperty("asyncJobPollEvery", "5000"));

  /**
   * For example, "ds1" gives "ds1_job_state".
   */
  public static String getJobStateCollectionId(String dsId) {
    return dsId+"_job_state";
  }

  /**
   * Removes error documents from the job state collection.
   */
  public static void clearErrorDocumentsFromJobState(SolrClient client, String dsId) throws SolrServerException, IOException {
    // Matches the job documents that saveAsyncJobState wrote with State.ERROR.
    SolrUtil.deleteByQuery(client, getJobStateCollectionId(dsId), STATE_FIELD_NAME+":ERROR");
    SolrUtil.commit(client, getJobStateCollectionId(dsId), "clearErrorDocumentsFromJobState");
  }

  public static  void clearTransientJobStateRecords(SolrClient client, String dsId) throws SolrServerException, IOException  {
    // Also deletes the document with id "exporter"; the commit reuses the label of
    // clearErrorDocumentsFromJobState.
    SolrUtil.deleteByQuery(client, getJobStateCollectionId(dsId), STATE_FIELD_NAME+":ERROR OR id:exporter");
    SolrUtil.commit(client, getJobStateCollectionId(dsId), "clearErrorDocumentsFromJobState");
  }

  public static void clearCountersFromJobState(SolrClient client, String dsId) throws SolrServerException, IOException  {
    // With no counter document, addCountersToFetchItemMetadata takes every previous count as 0 and
    // reports each full current value.
    SolrUtil.deleteById(client, getJobStateCollectionId(dsId), COUNTER_ID);
    SolrUtil.commit(client, getJobStateCollectionId(dsId), "clearCountersFromJobState");
  }

  public static void saveAsyncJobState(SolrClient solrClient, RetryPolicy retryPolicy, String dsId, String jobId, State state) {
    saveAsyncJobState(solrClient, retryPolicy, dsId, jobId, state, null);
  }

  // handles tracking the state of the current job execution
  public static void saveAsyncJobState(SolrClient solrClient, RetryPolicy retryPolicy, String dsId, String jobId, State state, Throwable t) {

    // Solr and IO failures are logged inside the block and rethrown, so they reach the retry
    // policy and, once retries are exhausted, the caller.
    Failsafe.with(retryPolicy).run(() -> {
      SolrInputDocument doc = new SolrInputDocument();
      try {
        doc.setField("id", jobId);
        // True only for DONE; ERROR, RUNNING and NOT_STARTED all store false.
        doc.setField(DONE_FIELD_NAME, (State.DONE == state));
        doc.setField(STATE_FIELD_NAME, state.name());
        // A plain add replaces the whole document with the same id, so a later save without a
        // throwable drops any earlier error_txt.
        if (t != null) doc.setField(ERROR_FIELD_NAME, ExceptionUtils.getStackTrace(t));
        // Asks Solr to commit within 1000 ms instead of committing at once, so a search run right
        // away may not see the write.
        solrClient.add(getJobStateCollectionId(dsId), doc, 1000);
      } catch (SolrServerException | IOException e) {
        logger.error("Could not write to the exporter status service", e);
        throw e;
      }
    });
  }

  public static void saveStats(SolrClient solrClient, RetryPolicy retryPolicy, String dsId, ExportStats exportStats) {
    Failsafe.with(retryPolicy).run(() -> {
      SolrInputDocument doc = new SolrInputDocument();
      try {
        // Fixed id, so each save replaces the previous stats; counters go in as strings with an
        // "_s" suffix, unlike the "_l" longs in the counter document.
        doc.setField("id", "crawlStats");
        exportStats.addCountersToSolrDoc(doc);
        solrClient.add(getJobStateCollectionId(dsId), doc, 1000);
      } catch (SolrServerException | IOException e) {
        logger.error("Could not write to the exporter status service", e);
        throw e;
      }
    });
  }

  public static void emitAsyncJobStatusCandidate(SolrClient solrClient, String dsId, ExportStats stats, ContentFetcher.FetchContext fetchContext, boolean delayBeforeEmit) {
    try {
      if (delayBeforeEmit) {
        logger.debug("Waiting {} before we submit the async job status candidate.", ASYNC_JOB_POLL_EVERY);
        // If interrupted, the flag is restored and the candidate is emitted at once without the
        // rest of the wait.
        Thread.sleep(ASYNC_JOB_POLL_EVERY);
      }
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }
    // The candidate id is the current local date-time string, and this path uses the shared
    // RETRY_POLICY rather than a caller's policy.
    fetchContext.newCandidate(LocalDateTime.now().toString()).metadata(m ->
            addCountersToFetchItemMetadata(solrClient, RetryPolicyUtil.RETRY_POLICY, dsId, stats.counters, m)
    ).withTransient(true).emit();
  }

  public static State getAsyncJobState(SolrClient solrClient, RetryPolicy retryPolicy, String dsId, String jobId) {
    String stateStr = Failsafe.with(retryPolicy).get(() -> (String) SolrUtil.getFirstFieldValueById(solrClient, getJobStateCollectionId(dsId), jobId, STATE_FIELD_NAME));
    // Both a missing document and a missing state field give NOT_STARTED.
    return (stateStr != null) ? State.valueOf(stateStr) : State.NOT_STARTED;
  }

  public static String getAsyncJobError(SolrClient solrClient, RetryPolicy retryPolicy, String dsId, String jobId) {
    // Null when the job has no stored error.
    return Failsafe.with(retryPolicy).get(() -> (String) SolrUtil.getFirstFieldValueById(solrClient, getJobStateCollectionId(dsId), jobId, ERROR_FIELD_NAME));
  }

  public static void saveJobStateRecord(SolrClient solrClient, RetryPolicy retryPolicy, String dsId, String id, Map<String, Object> record) {
    Failsafe.with(retryPolicy).run(() -> {
      SolrInputDocument doc = new SolrInputDocument();
      try {
        doc.setField("id", id);

        // copy the key value pairs from the incoming map
        record.forEach(doc::setField);

        solrClient.add(getJobStateCollectionId(dsId), doc, 1000);
      } catch (SolrServerException | IOException e) {
        logger.error("Could not write to the exporter status service", e);
        throw e;
      }
    });
  }

  public static Map<String, Object> getJobStateRecord(SolrClient solrClient, RetryPolicy retryPolicy, String dsId, String id) {
    return Failsafe.with(retryPolicy).get(() -> {
      // The id is escaped so query syntax characters in it match literally; this is a search, so
      // records added but not yet committed may not be found.
      SolrDocumentList results = solrClient.query(getJobStateCollectionId(dsId), new SolrQuery("id:" + ClientUtils.escapeQueryChars(id))).getResults();
      if (results.isEmpty()) return null;

      SolrDocument sd = results.get(0);
      // Only the first match is used; no match gives null.
      return sd.getFieldValueMap();
    });
  }

  /**
   * Mutates the caller's document and forces its id to "counter". Each counter is stored with an
   * "_l" suffix, so "fetched" becomes "fetched_l". A failed write is retried; once the retries
   * run out it is only logged, so the callers' periodic status updates and close() go on.
   */
  public static void insertCountersToJobState(SolrClient solrClient, RetryPolicy retryPolicy, String dsId, SolrInputDocument doc, Map<String, Long> counters) {
    try {
      Failsafe.with(retryPolicy).run(() -> {
        try {
          // Runs again on each retry; setField overwrites, so a retry rebuilds the same document,
          // along with any fields the caller had already put on it.
          doc.setField("id", COUNTER_ID);
          for (Map.Entry<String, Long> e : counters.entrySet())
            doc.setField(e.getKey()+"_l", e.getValue());

          // A wider commit window (2500 ms) than the other writers use.
          solrClient.add(getJobStateCollectionId(dsId), doc, 2500);
        } catch (SolrServerException | IOException e) {
          logger.error("Could not write to the exporter status service", e);
          throw e;
        }
      });
    } catch (FailsafeException e) {
      // Failsafe wraps the final failure in FailsafeException; it is swallowed here, so the
      // counters may go unsaved for this round.
      logger.error("Gave up writing the counters to the exporter status service", e);
    }
  }

  public static SolrDocument addCountersToFetchItemMetadata(SolrClient solrClient, RetryPolicy retryPolicy, String dsId, Map<String, Long> counters, MapBuilder mb) {
    return Failsafe.with(retryPolicy).get(() -> {
      // A retried read nested inside this retry, so a failing read can be attempted many times
      // over.
      SolrDocument counterDoc = getCounterJobStateDoc(solrClient, retryPolicy, dsId);
      for (Map.Entry<String, Long> e : counters.entrySet()) {
        String counterName = e.getKey();
        Long currentCountForThisCounter = e.getValue();
        Long previousCountForThisCounter = 0L;
        if (counterDoc != null)
          previousCountForThisCounter = (Long) counterDoc.getFieldValue(counterName + "_l");

        previousCountForThisCounter = previousCountForThisCounter != null ? previousCountForThisCounter : 0L;
        // For example, current fetched 120 and stored fetched_l 100 give 20, so
        // "fetched.metric-counter" is set to 20; a stored 150 gives -30 and nothing is set.
        long numToAdd = currentCountForThisCounter - previousCountForThisCounter;

        // only report positive deltas
        if (numToAdd > 0)
          mb.setInteger(counterName + ".metric-counter", (int) numToAdd);
      }

      // Null when no counter document exists yet.
      return counterDoc;
    });
  }

  public static SolrDocument getCounterJobStateDoc(SolrClient solrClient, RetryPolicy retryPolicy, String dsId) {
    return Failsafe.with(retryPolicy).get(() -> {
      // COUNTER_ID holds no query syntax characters, so it is used unescaped.
      SolrQuery q = new SolrQuery("id:" + COUNTER_ID);
      QueryResponse resp = solrClient.query(getJobStateCollectionId(dsId), q);
      if (!resp.getResults().isEmpty()) {
        return resp.getResults().get(0);
      }
      return null;
    });
  }
}
