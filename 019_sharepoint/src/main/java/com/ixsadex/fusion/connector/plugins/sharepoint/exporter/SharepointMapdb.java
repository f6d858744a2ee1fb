/*
 * Keeps SharePoint export state as MapDB tables, one file per table in a single export directory,
 * opened and committed through MultiFileMapdb. open or open(boolean) must run before any getter,
 * since table fields stay null until then. fullExportComplete opens first because its flag decides
 * whether a read-only open may proceed and whether lists and listItems open as plain maps or wait
 * for a sink. finish records statistics, sets that flag and closes; close commits every table,
 * then deletes each file not in PERSISTED_FILES.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.FileUtils;
import org.mapdb.Serializer;
import org.mapdb.serializer.GroupSerializer;
import org.mapdb.serializer.SerializerJava;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointMapdb implements AutoCloseable {
  private static final Logger logger = LoggerFactory.getLogger(SharepointMapdb.class);
  /**
   * Java-serialization serializer on MultiFileMapdb's class loader, used by open for tables
   * holding objects rather than strings.
   */
  SerializerJava SERIALIZER_JAVA = new SerializerJava(MultiFileMapdb.class.getClassLoader());

  MultiFileMapdb multiFileMapdb;

  MultiFileMapdb.MapDBTable<String, String> siteCollections;

  MultiFileMapdb.MapDBTable<String, String> sites;

  MultiFileMapdb.MapDBTable<String, String> siteWebDavUrls;

  MultiFileMapdb.MapDBTable<String, String> taxonomyTermGroups;

  MultiFileMapdb.MapDBTable<String, String> taxonomyTermSetCollections;

  MultiFileMapdb.MapDBTable<String, Map<String, String>> siteCollectionTerms;

  MultiFileMapdb.MapDBTable<String, String> siteCollectionLastFetchToken;

  MultiFileMapdb.MapDBTable<Long, String> lists;

  MultiFileMapdb.MapDBTable<Long, String> listItems;

  MultiFileMapdb.MapDBTable<String, String> listItemAttachments;

  MultiFileMapdb.MapDBTable<String, String> roleDefinitions;

  MultiFileMapdb.MapDBTable<String, String> roleAssignments;

  MultiFileMapdb.MapDBTable<String, String> roleAssignmentsByServerUrl;

  MultiFileMapdb.MapDBTable<String, String> inheritsRolesFrom;
  MultiFileMapdb.MapDBTable<String, Boolean> uniqueRoleAssignments;
  /**
   * In-memory only: replaced with a new empty map on every open, never written to disk.
   */
  ConcurrentMap<String, RolesUpdate> aclUpdates;
  MultiFileMapdb.MapDBTable<String, RoleInheritanceChange> roleInheritanceChanges;

  MultiFileMapdb.MapDBTable<String, String> exportMap;

  MultiFileMapdb.MapDBTable<String, SiteCollectionDeletionRecord> siteCollectionDeletionRecords;

  MultiFileMapdb.MapDBTable<String, Long> exportTime;

  MultiFileMapdb.MapDBTable<String, Boolean> fullExportComplete;

  MultiFileMapdb.MapDBTable<String, String> folders;

  MultiFileMapdb.MapDBTable<String, String> siteCollectionUrlToOi;

  File exportDirectory;
  /**
   * Marker file written on construction to verify that the export directory is usable.
   */
  File mapdbFileName;

  /**
   * Keyed by site collection URL; a later file line for the same URL replaces an earlier one.
   */
  Map<String, ManualOperation> manualOperations = Maps.newHashMap();

  /**
   * Files kept by clearMapDbTables; any other file, such as sites.mapdb, exportMap.mapdb or the
   * sp-export-filename marker, is deleted on close.
   */
  private static Set<String> PERSISTED_FILES = Set.of("fullExportComplete.mapdb", "siteCollectionUrlToOi.mapdb",
      "siteCollectionDeletionRecords.mapdb", "siteCollectionLastFetchToken.mapdb", "folders.mapdb",
      "roleAssignmentsByServerUrl.mapdb", "inheritsRolesFrom.mapdb", "uniqueRoleAssignments.mapdb",
      "roleInheritanceChanges.mapdb", "siteCollectionTermGroupsMap.mapdb", "manual-operations.csv");

  public SharepointMapdb(File exportDirectory) {
    this.exportDirectory = exportDirectory;
    if (this.exportDirectory.mkdirs()) {
      logger.info("Created export directory: {}", this.exportDirectory);
    }
    multiFileMapdb = new MultiFileMapdb(exportDirectory);

    mapdbFileName = new File(exportDirectory, "sp-export-filename");
    // Proves the directory is writable and readable; the assert runs only with assertions enabled,
    // and an IOException surfaces as SharepointRuntimeException.
    try {
      FileUtils.writeStringToFile(mapdbFileName, "test", StandardCharsets.UTF_8);
      String res = FileUtils.readFileToString(mapdbFileName, StandardCharsets.UTF_8);
      assert ("test".equals(res));
    } catch (IOException e) {
      throw new SharepointRuntimeException(e);
    }
  }


  /**
   * This call will wipe out the manual-operations.csv file
   */
  public void loadManualOperations() {
    File manualOperationsFile = new File(exportDirectory, "manual-operations.csv");
    try {
      if (manualOperationsFile.exists()) {
        List<String> lines = FileUtils.readLines(manualOperationsFile, StandardCharsets.UTF_8);
        logger.info("Manual op file {} exists with {} lines", manualOperationsFile.getAbsolutePath(), lines.size());
        for (String line : lines) {
          // Format is url;;;TASK with an optional ;;;timestamp; lines with under two parts or an
          // unknown ManualOperationTask name are skipped.
          String[] lineSplit = line.split(";;;");
          if (lineSplit.length < 2) {
            logger.warn("Skipping malformed manual operation line: '{}'", line);
            continue;
          }
          ManualOperation manualOperation = new ManualOperation();
          manualOperation.setSiteCollectionUrl(lineSplit[0]);
          try {
            manualOperation.setManualOperationTask(ManualOperation.ManualOperationTask.valueOf(lineSplit[1]));
          } catch (IllegalArgumentException e) {
            logger.warn("Skipping manual operation line with unknown task: '{}'", line);
            continue;
          }
          if (lineSplit.length > 2) {
            manualOperation.setTimestampString(lineSplit[2]);
          }
          manualOperations.put(lineSplit[0], manualOperation);
        }
      }
    } catch (IOException e) {
      logger.error("Could not read the manual operations file: {}", manualOperationsFile.getAbsolutePath(), e);
    }
    finally {
      // Always truncates the file, even after a read error, so a second call adds nothing; entries
      // already loaded stay in manualOperations.
      try {
        FileUtils.writeStringToFile(manualOperationsFile, "", StandardCharsets.UTF_8);
      } catch (IOException e) {
        logger.error("Could not clear the manual operations file: {}", manualOperationsFile.getAbsolutePath(), e);
      }
    }
  }


  /**
   * The marker is not a persisted file, so this returns false once close has run.
   */
  public boolean exists() {
    return mapdbFileName.exists();
  }

  /**
   * Needs a writable open; each row is stored separately so one failing row is logged and skipped.
   */
  void finish(Map<String, String> exportMap) {
    for (Map.Entry<String, String> entry : exportMap.entrySet()) {
      try {
        this.exportMap.treeMap.put(entry.getKey(), entry.getValue());
      } catch (Exception e) {
        logger.error("Could not save export map row '{}': '{}' due to error.", entry.getKey(), entry.getValue(), e);
      }
    }
    /**
     * This marks the export as complete.  We never read from this store unless it is true.
     */
    fullExportComplete.treeMap.put(Boolean.class.getSimpleName().toLowerCase(), true);
    // Commits the completion flag, stored under the key "boolean", into fullExportComplete.mapdb,
    // which close keeps.
    close();
  }

  @Override public void close() {
    // Commit and close come first because the deletion below removes files the open databases
    // still use.
    multiFileMapdb.commitAndClose();
    logger.info("SharePoint mapdb has been successfully committed and closed.");
    clearMapDbTables();
  }

  public void clearMapDbTables() {
    // listFiles returns null for a missing directory, so there is nothing to delete.
    if (multiFileMapdb.directory.listFiles() == null) return;
    Arrays.stream(multiFileMapdb.directory.listFiles())
        .filter(file -> !PERSISTED_FILES.contains(file.getName()))
        .forEach(file -> {
          logger.info("Clearing out storage file: {}", file);
          FileUtils.deleteQuietly(file);
        });
  }

  public void clean() {
    // Unlike clearMapDbTables, removes every .mapdb file, persisted ones included, plus
    // db-export.zip.
    multiFileMapdb.clear();
  }

  public void open() {
    open(false);
  }

  public void printSummary() {
    // An empty token table means no site collection has a stored fetch token, reported as a full
    // crawl.
    if (siteCollectionLastFetchToken.treeMap.isEmpty()) {
      logger.info("Summary of sharepoint export mapdb {} - This is a full crawl.", multiFileMapdb.directory);
    } else {
      logger.info("Summary of sharepoint export mapdb {} - This is an incremental crawl", multiFileMapdb.directory);
    }
  }

  public class CouldNotMoveMapDBToReadOnly extends RuntimeException {
    public CouldNotMoveMapDBToReadOnly(String s) {
      super(s);
    }
  }


  public void open(boolean readOnly) {
    // Set before any table opens: MultiFileMapdb reads it to skip its write test and open files
    // read-only, and in that mode a missing table file yields null, so any field may be null
    // afterwards.
    multiFileMapdb.readOnly = readOnly;

    fullExportComplete = multiFileMapdb.open("fullExportComplete", Serializer.STRING, Serializer.BOOLEAN);

    // A missing or unset completion flag counts as incomplete, so a read-only open stops here
    // before any other table opens.
    if (readOnly && !fullExportIsComplete()) {
      throw new CouldNotMoveMapDBToReadOnly("Cannot open read-only mapdb because full export was not completed");
    }

    siteCollectionUrlToOi = multiFileMapdb.open("siteCollectionUrlToOi", Serializer.STRING, Serializer.STRING);
    siteCollectionLastFetchToken = multiFileMapdb.open("siteCollectionLastFetchToken", Serializer.STRING, Serializer.STRING);
    siteCollectionDeletionRecords =
        multiFileMapdb.open("siteCollectionDeletionRecords", Serializer.STRING, (GroupSerializer) SERIALIZER_JAVA);

    folders = multiFileMapdb.open("folders", Serializer.STRING, Serializer.STRING);

    roleAssignmentsByServerUrl = multiFileMapdb.open("roleAssignmentsByServerUrl", Serializer.STRING, Serializer.STRING);

    inheritsRolesFrom = multiFileMapdb.open("inheritsRolesFrom", Serializer.STRING, Serializer.STRING);
    uniqueRoleAssignments = multiFileMapdb.open("uniqueRoleAssignments", Serializer.STRING, Serializer.BOOLEAN);
    roleInheritanceChanges = multiFileMapdb.open("roleInheritanceChanges", Serializer.STRING, (GroupSerializer) SERIALIZER_JAVA);

    siteCollectionTerms = multiFileMapdb.open("siteCollectionTermGroupsMap", Serializer.STRING, Serializer.JAVA);

    siteCollections = multiFileMapdb.open("siteCollections", Serializer.STRING, Serializer.STRING);
    sites = multiFileMapdb.open("sites", Serializer.STRING, Serializer.STRING);
    siteWebDavUrls = multiFileMapdb.open("siteWebDavUrls", Serializer.STRING, Serializer.STRING);

    taxonomyTermGroups = multiFileMapdb.open("taxonomyTermGroups", Serializer.STRING, Serializer.STRING);
    taxonomyTermSetCollections = multiFileMapdb.open("taxonomyTermSetCollections", Serializer.STRING, Serializer.STRING);

    exportTime = multiFileMapdb.open("exportTime", Serializer.STRING, Serializer.LONG);
    exportMap = multiFileMapdb.open("exportMap", Serializer.STRING, (GroupSerializer) SERIALIZER_JAVA);

    // Otherwise lists and listItems stay null until createListsSink or createListItemsSink opens
    // them.
    if (fullExportComplete != null && fullExportIsComplete()) {
      lists = multiFileMapdb.open("lists", Serializer.LONG, Serializer.STRING);
      listItems = multiFileMapdb.open("listItems", Serializer.LONG, Serializer.STRING);
    }

    roleDefinitions = multiFileMapdb.open("roleDefinitions", Serializer.STRING, Serializer.STRING);
    roleAssignments = multiFileMapdb.open("roleAssignments", Serializer.STRING, Serializer.STRING);

    listItemAttachments = multiFileMapdb.open("listItemAttachments", Serializer.STRING, Serializer.STRING);
    aclUpdates = Maps.newConcurrentMap();

    // Writable opens stamp the current epoch milliseconds under the key "long", replacing the
    // earlier value.
    if (!readOnly) {
      exportTime.treeMap.put(Long.class.getSimpleName().toLowerCase(), Instant.now().toEpochMilli());
    }
  }

  public boolean fullExportIsComplete() {
    // Null checks cover a read-only open without the file and a call made before open.
    return fullExportComplete != null && fullExportComplete.treeMap != null
        && Boolean.TRUE.equals(fullExportComplete.treeMap.get(Boolean.class.getSimpleName().toLowerCase()));
  }

  public ConcurrentMap<String, String> getSites() {
    return sites.treeMap;
  }

  public void createListsSink() {
    // Only while the export is incomplete; afterwards lists keeps the tree map from open and
    // additions go straight to it.
    if (!fullExportIsComplete()) {
      lists = multiFileMapdb.open("lists", Serializer.LONG, Serializer.STRING, true);
    }
  }

  /**
   * A MapDB sink expects entries in ascending key order, so listIndex needs to rise with each call
   * while a sink is open.
   */
  public void addListToSink(long listIndex, String listJson) {
    if (lists.sink == null) {
      lists.treeMap.put(listIndex, listJson);
    }
    else {
      lists.sink.put(listIndex, listJson);
    }
  }

  public void createListsFromSink() {
    // sink.create finishes the bulk load and fills lists.treeMap; before this getLists returns
    // null when a sink is in use.
    if (lists.sink != null) {
      lists.loadMapFromSink();
    }
  }

  /**
   * Null until open sees a completed export or createListsFromSink has run.
   */
  public ConcurrentMap<Long, String> getLists() {
    return lists.treeMap;
  }

  public void createListItemsSink() {
    if (!fullExportIsComplete()) {
      listItems = multiFileMapdb.open("listItems", Serializer.LONG, Serializer.STRING, true);
    }
  }

  /**
   * Routed like addListToSink: to the sink when one is open, else to the tree map, with the same
   * ascending-key rule for the sink.
   */
  public void addListItem(Long listItemIndex, String listItemJson) {
    if (listItems.sink == null) {
      listItems.treeMap.put(listItemIndex, listItemJson);
    }
    else {
      listItems.sink.put(listItemIndex, listItemJson);
    }
  }

  public void createListItemsFromSink() {
    // Fills listItems.treeMap from the sink; getListItems returns null before this when a sink was
    // opened.
    if (listItems.sink != null) {
      listItems.loadMapFromSink();
    }
  }

  public ConcurrentMap<Long, String> getListItems() {
    return listItems.treeMap;
  }

  public ConcurrentMap<String, String> getRoleAssignments() {
    return roleAssignments.treeMap;
  }

  public ConcurrentMap<String, String> getRoleAssignmentsByServerUrl() {
    return roleAssignmentsByServerUrl.treeMap;
  }

  public ConcurrentMap<String, String> getFolders() {
    return folders.treeMap;
  }

  public ConcurrentMap<String, String> getListItemAttachments() {
    return listItemAttachments.treeMap;
  }

  public Map<String, String> getTermsForSiteCollection(String siteCollectionUrl) {
    // A URL without terms gets a new empty map, stored before being returned so the key exists
    // afterwards.
    Map<String, String> terms = siteCollectionTerms.treeMap.get(siteCollectionUrl);
    if (terms == null) {
      terms = Maps.newHashMap();
      siteCollectionTerms.treeMap.put(siteCollectionUrl, terms);
    }
    return terms;
  }

  public void setTermsForSiteCollection(String siteCollectionUrl, Map<String, String> terms) {
    // Replaces any map stored for the URL.
    siteCollectionTerms.treeMap.put(siteCollectionUrl, terms);
  }

  /**
   * Returns the table wrapper, not its tree map, so callers also reach its file and DB handle.
   */
  public MultiFileMapdb.MapDBTable<String,String> getSiteCollectionUrlToOi() {
    return siteCollectionUrlToOi;
  }


}
