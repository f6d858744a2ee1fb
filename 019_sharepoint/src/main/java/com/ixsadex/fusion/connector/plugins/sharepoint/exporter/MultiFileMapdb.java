package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;
import org.mapdb.serializer.GroupSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An encapsulation of all of our individual MapDB files.
 * Also provides a way to test if MapDB is available by checking write access to the folder.
 *
 */
public class MultiFileMapdb {
  private static final Logger logger = LoggerFactory.getLogger(MultiFileMapdb.class);
  public static final String INNER_DB_TABLE_NAME = "siteCollections";
  File directory;


  /**
   * If set to true, this mapdb instance is going to be in read-only mode.
   * Opening will fail if the mapdb export is incomplete in read-only mode.
   */
  boolean readOnly = false;

  /**
   * @param directory the folder holding this set of MapDB files
   */
  public MultiFileMapdb(File directory) {
    this.directory = directory;
  }

  /**
   * An individual entity within this multi-file mapdb.
   */
  static class MapDBTable<K, V> {
    File file;
    DB db;
    /**
     * The actual treemap itself
     */
    BTreeMap<K, V> treeMap;

    DB.TreeMapSink<K, V> sink;

    /**
     * Builds the tree map from everything put into the sink; after this treeMap is usable.
     */
    public void loadMapFromSink() {
      treeMap = sink.create();
    }
  }

  protected Map<String, MapDBTable> dbs = Maps.newHashMap();


  public <K, V> MapDBTable<K, V> open(String tableName,
      GroupSerializer<K> keySerializer,
      GroupSerializer<V> valueSerializer) {
    // In read-only mode a missing table file comes back as null instead of an error, so callers
    // must null-check the result; in writable mode the error is rethrown.
    try {
      return open(tableName, keySerializer, valueSerializer, false);
    } catch (DBException.VolumeIOError e) {
      if (readOnly) {
        logger.info("This crawl database does not have a {} table, ignoring because it is in readonly mode.", tableName);
        return null;
      } else {
        throw e;
      }
    }
  }

  /**
   * Open a table.  If sink is true, the table is created from a sink instead of being opened as a tree map.
   */
  public <K, V> MapDBTable<K, V> open(String tableName,
      GroupSerializer<K> keySerializer,
      GroupSerializer<V> valueSerializer,
      boolean sink) {
    // Only writable opens probe the directory, by writing and deleting "<table>.mapdb.test", so an
    // unwritable folder fails here before any MapDB file is created.
    if (!readOnly) {
      try {
        // Test write access to the export directory and fail immediately if it is not writable.
        File sampleTestFile = new File(directory, tableName + ".mapdb.test");
        FileUtils.writeStringToFile(sampleTestFile, "test", StandardCharsets.UTF_8);
        FileUtils.deleteQuietly(sampleTestFile);
        logger.info("Successfully tested access to the sharepoint exporter test file {}.", sampleTestFile);
      } catch (IOException e) {
        throw new RuntimeException("Could not write to the exporter directory due to error", e);
      }
    }
    MapDBTable<K, V> table = new MapDBTable<>();
    table.file = new File(directory, tableName + ".mapdb");
    DBMaker.Maker maker = DBMaker.fileDB(table.file);
    if (readOnly) {
      maker = maker.readOnly();
    }
    // closeOnJvmShutdown also closes the DB on JVM exit if commitAndClose was never reached.
    table.db = maker.closeOnJvmShutdown().make();
    // In sink mode treeMap stays null until loadMapFromSink is called; MapDB sinks expect keys in
    // ascending order.
    if (sink) {
      table.sink = table.db.treeMap(INNER_DB_TABLE_NAME, keySerializer, valueSerializer).createFromSink();
    } else {
      table.treeMap = table.db.treeMap(INNER_DB_TABLE_NAME, keySerializer, valueSerializer).createOrOpen();
    }
    // Opening the same name again replaces the earlier entry, so only the latest DB for a name is
    // committed by commitAndClose.
    dbs.put(tableName, table);
    return table;
  }

  public void commitAndClose() {
    if (dbs != null) {
      // Skips null or already closed DBs, so calling this twice is harmless.
      dbs.values().parallelStream()
          .forEach(mapDBTable -> {
            if (mapDBTable.db != null && !mapDBTable.db.isClosed()) {
              logger.info("Committing DB {}", mapDBTable.file);
              mapDBTable.db.commit();
              mapDBTable.db.close();
            }
          });
    }
  }

  /**
   * Clears out all mapdb data.
   */
  public void clear() {
    // Removes only top-level *.mapdb files and db-export.zip; other files in the folder stay.
    if (directory.exists()) {
      FileUtils.listFiles(directory, new String[]{"mapdb"}, false)
          .forEach(FileUtils::deleteQuietly);
      FileUtils.deleteQuietly(getExportZipFile());
    }
  }

  private File getExportZipFile() {
    return new File(directory, "db-export.zip");
  }

}
