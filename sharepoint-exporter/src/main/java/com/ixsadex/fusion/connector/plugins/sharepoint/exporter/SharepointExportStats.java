/*
 * Adds SharePoint-specific tallies to the shared export statistics; the fetcher fills these maps
 * and sets, and toMap flattens everything into strings. Each collection is rendered as JSON
 * through SharepointExporter's Gson and placed under a readable key after the base entries. The
 * stopwatch and crawl timestamp are taken when the object is constructed, so reported time runs
 * from construction to each toMap call.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.stats.ExportStats;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SharepointExportStats extends ExportStats {

    public Map<String, Integer> fileExtensions = Maps.newConcurrentMap();
    public Map<String, Integer> contentTypes = Maps.newConcurrentMap();
    public Set<String> fileTypes = Sets.newHashSet();
    public Set<String> fieldNames = Sets.newHashSet();
    public Set<String> largeLists = Sets.newHashSet();
    /**
     * Starts at construction; toMap reports whole seconds, truncated, so 59.9 seconds reads "59".
     */
    public Stopwatch fetcherStopwatch = Stopwatch.createStarted();
    public String crawlTimestamp = LocalDateTime.now().format(DATE_TIME_FORMATTER);


    @Override
    public Map<String, String> toMap() {
        // Base entries are added first, so a key of the same name put below would replace the base
        // value.
        Map<String, String> exportMap = super.toMap();
        exportMap.put("file extensions", SharepointExporter.GSON.toJson(fileExtensions));
        exportMap.put("content types", SharepointExporter.GSON.toJson(contentTypes));
        exportMap.put("field names", SharepointExporter.GSON.toJson(fieldNames));
        exportMap.put("file types", SharepointExporter.GSON.toJson(fileTypes));
        exportMap.put("list items with 10,000 items or more", SharepointExporter.GSON.toJson(largeLists));

        exportMap.put("time taken (sec)", String.valueOf(fetcherStopwatch.elapsed(TimeUnit.SECONDS)));

        exportMap.put("crawl start timestamp", this.crawlTimestamp);
        return exportMap;
    }
}
