/*
 * Keeps named long counters in a concurrent map, where merge makes each increment atomic and reads
 * default to 0. Counters are exported as a key-sorted map of strings or as "_s" string fields on a
 * Solr document, and JobStateUtil also reads the map directly.
 */
package com.ixsadex.fusion.connector.stats;

import com.google.common.collect.Maps;

import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.apache.solr.common.SolrInputDocument;

public class ExportStats {

  public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

  /**
   * Public so JobStateUtil can pass it to the counter methods.
   */
  public Map<String, Long> counters = Maps.newConcurrentMap();

  public long get(String counter) {
    return counters.getOrDefault(counter, 0L);
  }

  /**
   * Increment counter by 1
   *
   * @return new counter value
   */
  public long inc(String counter) {
    // A new counter starts at 1, so the first call returns 1.
    return counters.merge(counter, 1L, Long::sum);
  }

  public long inc(String counter, long numToInc) {
    return counters.merge(counter, numToInc, Long::sum);
  }

  public Map<String, String> toMap() {
    // A TreeMap sorts the exported entries by counter name.
    Map<String, String> exportMap = Maps.newTreeMap();
    counters.forEach((k, v) -> exportMap.put(k, String.valueOf(v)));
    return exportMap;
  }

  public void addCountersToSolrDoc(SolrInputDocument solrInputDocument) {
    counters.forEach((k, v) -> solrInputDocument.setField(k+"_s", String.valueOf(v)));
  }
}
