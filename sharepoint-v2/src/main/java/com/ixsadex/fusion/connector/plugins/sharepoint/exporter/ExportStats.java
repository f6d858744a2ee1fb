/*
 * Collects counters, size totals and name sets while a SharePoint export runs, then flattens them
 * into a map of labeled strings for reporting. All state lives in mutable fields that other code
 * updates directly as it visits site collections, sites, lists, items and permissions. The only
 * method, toMap, reads every field once and converts it to text, so the stopwatch has to be
 * assigned before that call.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ExportStats {

  /**
   * Each counter starts at zero and is bumped by callers; the atomic types let several threads
   * count at once without locking.
   */
  public AtomicInteger numUsers = new AtomicInteger(0);
  public AtomicInteger numGroups = new AtomicInteger(0);
  public AtomicInteger numSiteCollections = new AtomicInteger(0);
  public AtomicInteger numNewSiteCollections = new AtomicInteger(0);
  public AtomicInteger numExistingSiteCollections = new AtomicInteger(0);
  public AtomicInteger numNoIndexSiteCollections = new AtomicInteger(0);
  public AtomicInteger numSites = new AtomicInteger(0);
  public AtomicInteger numNoIndexSites = new AtomicInteger(0);
  public AtomicInteger numLists = new AtomicInteger(0);
  public AtomicInteger numNoIndexLists = new AtomicInteger(0);

  public AtomicInteger numListItems = new AtomicInteger(0);
  public AtomicInteger numFolders = new AtomicInteger(0);
  public AtomicInteger numListItemsWithFiles = new AtomicInteger(0);
  /**
   * A long rather than an int, so the running sum can pass the int range; toMap reports it under
   * the label "sum of list item count fields".
   */
  public AtomicLong sumOfListItemSize = new AtomicLong(0);
  public AtomicInteger numListItemAttachments = new AtomicInteger(0);
  public AtomicInteger numListsWithAttachments = new AtomicInteger(0);
  public AtomicInteger numAccessControlDocs = new AtomicInteger(0);

  public AtomicInteger numExcludedSiteCollections = new AtomicInteger(0);
  public AtomicInteger numExcludedSites = new AtomicInteger(0);
  public AtomicInteger numExcludedLists = new AtomicInteger(0);
  public AtomicInteger numExcludedListItems = new AtomicInteger(0);
  public AtomicInteger numExcludedListItemAttachments = new AtomicInteger(0);

  public AtomicInteger numRoleDefinitions = new AtomicInteger(0);
  public AtomicInteger numRoleAssignments = new AtomicInteger(0);
  /**
   * Also a long, so byte-scale totals across many files do not wrap at the int limit.
   */
  public AtomicLong totalFileSize = new AtomicLong(0);

  /**
   * Each key maps to an Integer count held in a concurrent map; toMap serializes it as a JSON
   * object, so a key "pdf" with count 4 appears as {"pdf":4}.
   */
  public Map<String, Integer> fileExtensions = Maps.newConcurrentMap();
  public Map<String, Integer> contentTypes = Maps.newConcurrentMap();
  /**
   * A set keeps each name once however often it is added; toMap writes it as a JSON array whose
   * order follows hashing, not insertion.
   */
  public Set<String> fileTypes = Sets.newHashSet();
  public Set<String> fieldNames = Sets.newHashSet();
  public Set<String> largeLists = Sets.newHashSet();
  /**
   * Left unassigned here, so it stays null until set elsewhere; toMap calls elapsed on it and
   * needs it assigned first.
   */
  public Stopwatch fetcherStopwatch;
  /**
   * Package-private, unlike the other counters, so only code in this package can update it
   * directly.
   */
  AtomicInteger listPagesFetched = new AtomicInteger(0);
  public AtomicLong numChanges = new AtomicLong(0);

  /**
   * Builds a fresh map on each call, reading each counter's current value, so counts still rising
   * on other threads give a snapshot of that moment.
   */
  public Map<String, String> toMap() {
    // A hash map, so the output order of the labels does not follow the order of the put calls.
    Map<String, String> exportMap = Maps.newHashMap();
    // String.valueOf on an atomic uses its toString, which gives the same digits as get(), so 7
    // site collections yield "7".
    exportMap.put("number of site collections", String.valueOf(numSiteCollections));
    exportMap.put("number of new site collections", String.valueOf(numNewSiteCollections));
    exportMap.put("number of existing site collections", String.valueOf(numExistingSiteCollections));
    exportMap.put("number of sites (including site collections)", String.valueOf(numSites));
    exportMap.put("number of lists", String.valueOf(numLists));
    exportMap.put("number of list items", String.valueOf(numListItems.get()));
    exportMap.put("number of folders", String.valueOf(numFolders.get()));
    exportMap.put("number of list items with files", String.valueOf(numListItemsWithFiles.get()));
    exportMap.put("sum of list item count fields", String.valueOf(sumOfListItemSize.get()));
    exportMap.put("number of list item attachments", String.valueOf(numListItemAttachments.get()));
    exportMap.put("number of lists with attachments", String.valueOf(numListsWithAttachments.get()));
    exportMap.put("number of excluded site collections", String.valueOf(numExcludedSiteCollections));
    exportMap.put("number of excluded sites (including site collections)", String.valueOf(numExcludedSites));
    exportMap.put("number of excluded lists", String.valueOf(numExcludedLists));
    exportMap.put("number of excluded list items", String.valueOf(numExcludedListItems.get()));
    exportMap.put("number of excluded list item attachments", String.valueOf(numExcludedListItemAttachments.get()));
    exportMap.put("number of list pages fetched", String.valueOf(listPagesFetched.get()));
    exportMap.put("number of access control documents indexed", String.valueOf(numAccessControlDocs.get()));
    exportMap.put("number of role definitions", String.valueOf(numRoleDefinitions.get()));
    exportMap.put("number of items with unique role assignments", String.valueOf(numRoleAssignments.get()));
    exportMap.put("number of users", String.valueOf(numUsers.get()));
    exportMap.put("number of groups", String.valueOf(numGroups.get()));
    exportMap.put("number of incremental changes", String.valueOf(numChanges.get()));
    exportMap.put("total size of all files", String.valueOf(totalFileSize.get()));
    exportMap.put("file extensions", SharepointExporter.GSON.toJson(fileExtensions));
    exportMap.put("content types", SharepointExporter.GSON.toJson(contentTypes));
    exportMap.put("field names", SharepointExporter.GSON.toJson(fieldNames));
    exportMap.put("file types", SharepointExporter.GSON.toJson(fileTypes));
    exportMap.put("list items with 10,000 items or more", SharepointExporter.GSON.toJson(largeLists));
    // Guava's elapsed also works while the stopwatch is still running, so a call mid-export
    // reports the time so far in milliseconds.
    exportMap.put("time taken (ms)", String.valueOf(fetcherStopwatch.elapsed(TimeUnit.MILLISECONDS)));
    exportMap.put("number of NoIndex site collections", String.valueOf(numNoIndexSiteCollections));
    exportMap.put("number of NoIndex sites", String.valueOf(numNoIndexSites));
    exportMap.put("number of NoIndex lists", String.valueOf(numNoIndexLists));

    return exportMap;
  }
}
