/*
 * Keeps SharePoint export state in a MapDB file inside an export directory, with the data file's
 * random name stored in a small pointer file so later runs reopen the same data. Callers open the
 * store writable or read-only, fill named maps through the getters or through the list and
 * list-item sinks, then call finish or close, which commits. A read-only open is refused unless an
 * earlier run set the full-export flag. Lists and list items are bulk-loaded through sinks only
 * while the full export is incomplete; after that they are opened as ordinary tree maps.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.mapdb.Atomic;
import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointMapdb implements AutoCloseable {
  private static final Logger logger = LoggerFactory.getLogger(SharepointMapdb.class);

  private DB db;
  /**
   * Records the mode of the latest open call.
   */
  private boolean readOnly = false;

  // Export state
  ConcurrentMap<String, String> siteCollections;
  ConcurrentMap<String, String> sites;
  ConcurrentMap<String, String> siteWebDavUrls;
  ConcurrentMap<String, String> taxonomyTermGroups;
  ConcurrentMap<String, String> taxonomyTermSetCollections;
  /**
   * The group key is the SiteCollection URL;
   * the value is that site collection's map of terms.
   */
  ConcurrentMap<String, ConcurrentMap<String, String>> siteCollectionTerms = Maps.newConcurrentMap();
  /**
   * Persisted per site collection and reopened on each open, so stored tokens carry over between
   * runs.
   */
  ConcurrentMap<String, String> siteCollectionLastFetchToken;
  ConcurrentMap<Long, String> lists;
  /**
   * Non-null only after createListsSink runs on an incomplete export; while it is set,
   * addListToSink writes here rather than to lists.
   */
  DB.TreeMapSink<Long, String> listSink;
  ConcurrentMap<Long, String> listItems;
  DB.TreeMapSink<Long, String> listItemSink;
  ConcurrentMap<String, String> listItemAttachments;
  ConcurrentMap<String, String> roleDefinitions;
  ConcurrentMap<String, String> roleAssignments;
  /**
   * Held only in memory and replaced with an empty map on every open, so its entries are not
   * written to the data file.
   */
  ConcurrentMap<String, RolesUpdate> aclUpdates;
  ConcurrentMap<String, String> exportMap;
  Atomic.Long exportTime;
  Atomic.Boolean fullExportComplete;
  ConcurrentMap<String, String> folders;

  File exportDirectory;
  /**
   * This pointer file holds only the data file's name relative to exportDirectory, not the data
   * itself.
   */
  File mapdbFileName;

  public SharepointMapdb(File exportDirectory) {
    this.exportDirectory = exportDirectory;
    mapdbFileName = new File(exportDirectory, "sp-export-filename");
  }

  /**
   * Reuses the recorded name when the pointer file exists and holds non-blank text; otherwise
   * makes a name like "sp-export-<uuid>" and writes it, so later calls return the same file.
   */
  private File getDataFile() {
    if (mapdbFileName.exists()) {
      try {
        String dataFilePath = FileUtils.readFileToString(mapdbFileName, "UTF-8");
        if (StringUtils.isNotBlank(dataFilePath)) {
          return new File(exportDirectory, dataFilePath);
        }
      } catch (IOException e) {
        // An unreadable pointer is removed, and control falls through to write a fresh name.
        FileUtils.deleteQuietly(mapdbFileName);
      }
    }

    String newPath = "sp-export-" + UUID.randomUUID().toString();
    try {
      FileUtils.writeStringToFile(mapdbFileName, newPath, "UTF-8");
    } catch (IOException e) {
      logger.error("Could not save the mapdb file name to the mapdbFileName file", e);
      // Without a recorded name a later run could not find this data, so the process stops here.
      System.exit(1);
    }
    return new File(exportDirectory, newPath);
  }

  /**
   * Whether the export has a data file name recorded already
   *
   * @return boolean True if the export has already been started at least
   */
  public boolean exists() {
    return mapdbFileName.exists();
  }

  /**
   * Write the exportMap to MapDB, mark the full export as complete and close the db
   * @param exportMap the export entries to save
   */
  void finish(Map<String, String> exportMap) {
    // A row that fails to store is logged and skipped, so one bad entry does not stop the rest or
    // the completion flag.
    for (Map.Entry<String, String> entry : exportMap.entrySet()) {
      try {
        this.exportMap.put(entry.getKey(), entry.getValue());
      } catch (Exception e) {
        logger.error("Could not save export map row '{}': '{}' due to error.", entry.getKey(), entry.getValue(), e);
      }
    }

    fullExportComplete.set(true);
    close();
    // The pointer file still exists after close, so this resolves to the same data file that was
    // just written.
    logger.info("Successfully saved export mapdb file \"{}\"", getDataFile().getAbsolutePath());
  }

  @Override
  public void close() {
    // The guard lets close run more than once. The commit comes first so pending writes reach the
    // file before it closes.
    if (db != null && !db.isClosed()) {
      db.commit();
      db.close();
    }
    logger.info("SharePoint mapdb has been successfully closed.");
  }

  public void clean() {
    // If no pointer exists, this call writes a new one, and that pointer is left in place when no
    // data file exists yet.
    File dataFile = getDataFile();
    if (dataFile.exists()) {
      logger.info("Deleting the previous data file \"{}\"", dataFile.getAbsolutePath());
      // Deleting the pointer makes the next getDataFile call pick a new random name.
      FileUtils.deleteQuietly(mapdbFileName);
      FileUtils.deleteQuietly(dataFile);
    }
  }

  public void open() {
    open(false);
  }

  public class CouldNotMoveMapDBToReadOnly extends RuntimeException {
    public CouldNotMoveMapDBToReadOnly(String message) {
      super(message);
    }
  }

  public void open(boolean readOnly) {
    this.readOnly = readOnly;
    DBMaker.Maker maker = DBMaker.fileDB(getDataFile());
    if (readOnly) {
      maker = maker.readOnly();
    }
    try {
      // closeOnJvmShutdown closes the store on process exit, including the exit in getDataFile.
      db = maker.closeOnJvmShutdown().make();
    } catch (DBException.DataCorruption e) {
      if (readOnly) {
        throw e;
      }
      logger.warn("Previous SharePoint exporter did not complete. Deleting it and running it fresh.");
      // Because make failed, db here can only be a store left from an earlier open on this
      // instance.
      if (db != null && !db.isClosed()) {
        db.commit();
        db.close();
      }
      clean();
      // clean removed the pointer, so this opens a newly named file.
      maker = DBMaker.fileDB(getDataFile());
      db = maker.closeOnJvmShutdown().make();
    }

    if (readOnly) {
      fullExportComplete = db.atomicBoolean("fullExportComplete").open();
      if (!fullExportComplete.get()) {
        // Reading an export that never finished is refused.
        throw new CouldNotMoveMapDBToReadOnly("Cannot open read-only mapdb because full export was not completed");
      }
    } else {
      fullExportComplete = db.atomicBoolean("fullExportComplete").createOrOpen();
    }
    siteCollections = db.treeMap("siteCollections", Serializer.STRING, Serializer.STRING).createOrOpen();
    sites = db.treeMap("sites", Serializer.STRING, Serializer.STRING).createOrOpen();
    try {
      // If this named map cannot be opened, an empty in-memory map is used, and its entries are
      // not saved to the file.
      siteWebDavUrls = db.treeMap("siteWebDavUrls", Serializer.STRING, Serializer.STRING).createOrOpen();
    } catch (Exception e) {
      siteWebDavUrls = Maps.newConcurrentMap();
    }
    try {
      taxonomyTermGroups = db.treeMap("taxonomyTermGroups", Serializer.STRING, Serializer.STRING).createOrOpen();
    } catch (Exception e) {
      taxonomyTermGroups = Maps.newConcurrentMap();
    }
    try {
      taxonomyTermSetCollections = db.treeMap("taxonomyTermSetCollections", Serializer.STRING, Serializer.STRING).createOrOpen();
    } catch (Exception e) {
      taxonomyTermSetCollections = Maps.newConcurrentMap();
    }
    exportTime = db.atomicLong("exportTime").createOrOpen();
    // Values use Java serialization even though the field is typed with String values.
    exportMap = db.treeMap("exportMap", Serializer.STRING, Serializer.JAVA).createOrOpen();

    // Before a full export completes, lists and listItems stay unset here and must be built
    // through the sink methods.
    if (fullExportComplete != null && fullExportComplete.get()) {
      lists = db.treeMap("lists", Serializer.LONG, Serializer.STRING).createOrOpen();
      listItems = db.treeMap("listItems", Serializer.LONG, Serializer.STRING).createOrOpen();
    }
    roleDefinitions = db.treeMap("roleDefinitions", Serializer.STRING, Serializer.STRING).createOrOpen();
    roleAssignments = db.treeMap("roleAssignments", Serializer.STRING, Serializer.STRING).createOrOpen();
    listItemAttachments = db.treeMap("listItemAttachments", Serializer.STRING, Serializer.STRING).createOrOpen();
    aclUpdates = Maps.newConcurrentMap();

    folders = db.treeMap("folders", Serializer.STRING, Serializer.STRING).createOrOpen();
    siteCollectionLastFetchToken = db.treeMap("siteCollectionLastFetchToken", Serializer.STRING, Serializer.STRING).createOrOpen();

    if (!readOnly) {
      // Only a writable open stamps the current time in milliseconds, so a read-only open reports
      // the stored export's time.
      exportTime.set(System.currentTimeMillis());
    }
    logger.info("Successfully opened export mapdb file \"{}\"", getDataFile().getAbsolutePath());
  }

  public ConcurrentMap<String, String> getSiteCollections() {
    return siteCollections;
  }

  public ConcurrentMap<String, String> getSites() {
    return sites;
  }

  public void createListsSink() {
    if (!fullExportComplete.get()) {
      // MapDB's tree-map sink builds the map in one bulk pass and expects keys in ascending order.
      // Nothing is created once the export is complete, because lists was already opened as a
      // normal map.
      listSink = db.treeMap("lists").keySerializer(Serializer.LONG).valueSerializer(Serializer.STRING).createFromSink();
    }
  }

  public void addListToSink(long listIndex, String listJson) {
    if (listSink == null) {
      // With no sink, writes go straight to the map opened during open.
      lists.put(listIndex, listJson);
    } else {
      listSink.put(listIndex, listJson);
    }
  }

  public void createListsFromSink() {
    if (listSink != null) {
      // Call this only after every list has been added; create finishes the sink and gives the
      // usable map.
      lists = listSink.create();
    }
  }

  public ConcurrentMap<Long, String> getLists() {
    return lists;
  }

  public void createListItemsSink() {
    if (!fullExportComplete.get()) {
      // Follows the same rule as createListsSink: the sink is made only while the full export is
      // incomplete.
      listItemSink = db.treeMap("listItems").keySerializer(Serializer.LONG).valueSerializer(Serializer.STRING).createFromSink();
    }
  }

  public void addListItem(Long listItemIndex, String listItemJson) {
    if (listItemSink == null) {
      listItems.put(listItemIndex, listItemJson);
    } else {
      this.listItemSink.put(listItemIndex, listItemJson);
    }
  }

  public void createListItemsFromSink() {
    if (listItemSink != null) {
      // Call this after all items are added; until it runs, getListItems may return null on a
      // first export.
      listItems = listItemSink.create();
    }
  }

  public ConcurrentMap<Long, String> getListItems() {
    return listItems;
  }

  public long getExportTime() {
    // Milliseconds since the epoch, taken from the latest writable open.
    return exportTime.get();
  }

  public ConcurrentMap<String, String> getSiteCollectionLastFetchToken() {
    return siteCollectionLastFetchToken;
  }

  public ConcurrentMap<String, String> getRoleDefinitions() {
    return roleDefinitions;
  }

  public SharepointMapdb setRoleDefinitions(ConcurrentMap<String, String> roleDefinitions) {
    this.roleDefinitions = roleDefinitions;
    return this;
  }

  public ConcurrentMap<String, String> getRoleAssignments() {
    return roleAssignments;
  }

  public SharepointMapdb setRoleAssignments(ConcurrentMap<String, String> roleAssignments) {
    this.roleAssignments = roleAssignments;
    return this;
  }

  public ConcurrentMap<String, String> getFolders() {
    return folders;
  }

  public SharepointMapdb setFolders(ConcurrentMap<String, String> folders) {
    this.folders = folders;
    return this;
  }

  public ConcurrentMap<String, String> getListItemAttachments() {
    return listItemAttachments;
  }

  public SharepointMapdb setListItemAttachments(ConcurrentMap<String, String> listItemAttachments) {
    this.listItemAttachments = listItemAttachments;
    return this;
  }

  public ConcurrentMap<String, String> getTermsForSiteCollection(String siteCollectionUrl) {
    // The default argument is evaluated before the lookup, so every call opens or creates the
    // "taxterms_" map for that URL in the data file, even when an in-memory entry exists.
    return siteCollectionTerms.getOrDefault(siteCollectionUrl,
        db.treeMap("taxterms_"+siteCollectionUrl, Serializer.STRING, Serializer.STRING).createOrOpen());
  }
}
