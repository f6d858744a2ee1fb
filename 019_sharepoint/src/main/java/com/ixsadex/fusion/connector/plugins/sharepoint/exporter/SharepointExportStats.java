/*
 * Collects SharePoint-specific crawl statistics on top of ExportStats and flattens them into the
 * label-to-string map built by toMap, where each collection becomes a JSON string and the elapsed
 * crawl time is reported in whole seconds.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.stats.ExportStats;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SharepointExportStats extends ExportStats {
  public Map<String, Integer> fileExtensions = Maps.newConcurrentMap();
  public Map<String, Integer> contentTypes = Maps.newConcurrentMap();
  public Set<String> fileTypes = new HashSet<>();
  public Set<String> fieldNames = new HashSet<>();
  public Set<String> largeLists = new HashSet<>();
  // This is for a crawl
  public Stopwatch fetcherStopwatch = Stopwatch.createStarted();
  /**
   * Fixed at construction, like the stopwatch above, using DATE_TIME_FORMATTER.
   */
  public String crawlTimestamp = LocalDateTime.now().format(DATE_TIME_FORMATTER);

  @Override
  public Map<String, String> toMap() {
    // Adds to the parent's map, so a parent entry with the same label would be overwritten here.
    Map<String, String> exportMap = super.toMap();
    exportMap.put("file extensions", SharepointExporter.GSON.toJson(fileExtensions));
    exportMap.put("content types", SharepointExporter.GSON.toJson(contentTypes));
    exportMap.put("field names", SharepointExporter.GSON.toJson(fieldNames));
    exportMap.put("file types", SharepointExporter.GSON.toJson(fileTypes));
    exportMap.put("list items with 10,000 items or more", SharepointExporter.GSON.toJson(largeLists));
    // elapsed(SECONDS) truncates, so 90.7 seconds since construction is reported as "90".
    exportMap.put("time taken (sec)", String.valueOf(fetcherStopwatch.elapsed(TimeUnit.SECONDS)));
    exportMap.put("crawl start timestamp", crawlTimestamp);
    return exportMap;
  }

}
