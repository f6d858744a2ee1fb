/*
 * Collects documents into one batch shared by all threads and posts them as a JSON array to an
 * index pipeline endpoint: add sends the batch once it reaches 500 documents, submitBatch sends
 * what is left, and close flushes before closing the HTTP client. Each send adds its document
 * count to the sending thread's inserted or failed counter, so a thread's counts include documents
 * other threads added to a batch it filled.
 */
package com.ixsadex.fusion.connector.indexing;

import com.google.gson.Gson;
import com.ixsadex.fusion.connector.zk.ZkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends documents in batches to an index pipeline of the platform's API at the admin endpoint
 * ({@link ZkUtil#getAdminEndpoint()}), counting per thread the documents the pipeline took and those it refused.
 */
public class FusionPipelineClient implements AutoCloseable {

  private static final Logger logger = LoggerFactory.getLogger(FusionPipelineClient.class);
  private static final int BATCH_SIZE = 500;

  private final String indexUrl;
  private final CloseableHttpClient httpClient = HttpClients.createDefault();
  private final Gson gson = new Gson();
  private final List<Map<String, Object>> batch = new ArrayList<>();
  /**
   * Index 0 counts inserted documents, index 1 failed ones; resetThreadCounters drops the array so
   * the next read starts from zero.
   */
  private final ThreadLocal<int[]> counters = ThreadLocal.withInitial(() -> new int[2]);

  public FusionPipelineClient(String collection, String pipeline) {
    // Built once, e.g. pipeline p and collection c give a path ending in
    // /api/index-pipelines/p/collections/c/index.
    this.indexUrl = "http://" + ZkUtil.getAdminEndpoint() + "/api/index-pipelines/" + pipeline + "/collections/" + collection + "/index";
  }

  public void resetThreadCounters() {
    counters.remove();
  }

  public void add(Map<String, Object> doc) {
    List<Map<String, Object>> full = null;
    // The batch is copied and cleared under the lock and sent outside it, so other threads can
    // keep adding while the HTTP call runs.
    synchronized (batch) {
      batch.add(doc);
      if (batch.size() >= BATCH_SIZE) {
        full = new ArrayList<>(batch);
        batch.clear();
      }
    }
    if (full != null) {
      send(full);
    }
  }

  public void submitBatch() {
    List<Map<String, Object>> pending;
    synchronized (batch) {
      pending = new ArrayList<>(batch);
      batch.clear();
    }
    if (!pending.isEmpty()) {
      send(pending);
    }
  }

  private void send(List<Map<String, Object>> docs) {
    HttpPost post = new HttpPost(indexUrl);
    post.setEntity(new StringEntity(gson.toJson(docs), ContentType.APPLICATION_JSON));
    try (CloseableHttpResponse response = httpClient.execute(post)) {
      // Any 2xx status counts as accepted: 204 / 100 is 2, while 400 / 100 is 4.
      boolean ok = response.getStatusLine().getStatusCode() / 100 == 2;
      counters.get()[ok ? 0 : 1] += docs.size();
      if (!ok) {
        logger.error("Index pipeline {} refused {} documents: {}", indexUrl, docs.size(), response.getStatusLine());
      }
    } catch (IOException e) {
      // A transport failure counts the whole batch as failed; its documents are not put back in
      // the batch.
      counters.get()[1] += docs.size();
      logger.error("Could not send {} documents to {}", docs.size(), indexUrl, e);
    }
  }

  public int getDocsInserted() {
    return counters.get()[0];
  }

  public int getDocsFailed() {
    return counters.get()[1];
  }

  @Override
  public void close() {
    submitBatch();
    try {
      httpClient.close();
    } catch (IOException e) {
      logger.warn("Could not close the HTTP client", e);
    }
  }
}
