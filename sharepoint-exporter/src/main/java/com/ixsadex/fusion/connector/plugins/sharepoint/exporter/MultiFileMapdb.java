/*
 * Keeps an exporter's crawl state as several MapDB files in one directory, one file per table
 * name, each holding a single B-tree map. The whole set moves to and from the Fusion blob store as
 * one zip. Opened tables are registered in dbs, so commitAndClose can commit and close them
 * together. loadLatestFromBlobStore deletes and replaces the .mapdb files, so it belongs before
 * any open.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.zk.ZkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;
import org.mapdb.serializer.GroupSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiFileMapdb {
  private static final Logger logger = LoggerFactory.getLogger(SharepointMapdb.class);


  /**
   * Every table file stores its map under this same name, so tables are told apart by file, not by
   * map name.
   */
  public static final String INNER_DB_TABLE_NAME = "siteCollections";
  File directory;
  /**
   * When true, files open read-only, the write probe in open is skipped, and a table whose file
   * cannot be read yields null instead of an exception.
   */
  boolean readOnly = false;

  public MultiFileMapdb(File directory) {
    this.directory = directory;
  }

  /**
   * Groups one table's file and DB handle with either its opened map or, for bulk loading, a sink;
   * when opened with a sink, treeMap stays null until loadMapFromSink builds it.
   */
  static class MapDBTable<K, V> {
    File file;
    DB db;
    BTreeMap<K, V> treeMap;
    DB.TreeMapSink<K, V> sink;

    /**
     * sink.create() finishes the bulk load and returns the map built from the entries fed to the
     * sink.
     */
    public void loadMapFromSink() {
      this.treeMap = sink.create();
    }
  }

  /**
   * Keyed by table name; a later open with the same name replaces the entry.
   */
  protected Map<String, MapDBTable> dbs = Maps.newHashMap();

  public <K, V> MapDBTable<K, V> open(String tableName, GroupSerializer<K> keySerializer, GroupSerializer<V> valueSerializer) {
    try {
      return open(tableName, keySerializer, valueSerializer, false);
    } catch (DBException.VolumeIOError e) {
      if (readOnly) {
        // A missing table is tolerated in read-only mode.
        logger.info("This crawl database does not have a {} table, ignoring because it is in readonly mode.", tableName);
        return null;
      } else {
        throw e;
      }
    }
  }

  public <K, V> MapDBTable<K, V> open(String tableName, GroupSerializer<K> keySerializer, GroupSerializer<V> valueSerializer, boolean sink) {
    // If the user wants to store the database, first ensure that we don't throw an IO error later
    if (!readOnly) {
      // Writing and deleting a probe file makes a non-writable directory fail here with a
      // RuntimeException, before MapDB creates its file. Example: table "sites" probes
      // "sites.mapdb.test", then opens "sites.mapdb".
      try {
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
    DBMaker.Maker maker = DBMaker
        .fileDB(table.file);
    if (readOnly) {
      maker = maker.readOnly();
    }
    // closeOnJvmShutdown has MapDB close the file at JVM exit if commitAndClose is never reached.
    table.db = maker.closeOnJvmShutdown()
        .make();
    // createFromSink starts an empty map for bulk loading; createOrOpen reuses the map in an
    // existing file or creates it.
    if (sink) {
      table.sink = table.db.treeMap(INNER_DB_TABLE_NAME, keySerializer, valueSerializer)
          .createFromSink();
    } else {
      table.treeMap = table.db.treeMap(INNER_DB_TABLE_NAME, keySerializer, valueSerializer)
          .createOrOpen();
    }
    dbs.put(tableName, table);
    return table;
  }

  public void commitAndClose() {
    if (dbs != null) {
      // Tables are committed and closed in parallel; the isClosed check makes repeat calls skip
      // tables that are already closed.
      dbs.values().parallelStream().forEach((mapDBTable) -> {
        if (mapDBTable.db != null && !mapDBTable.db.isClosed()) {
          logger.info("Committing DB {}", mapDBTable.file);
          mapDBTable.db.commit();
          mapDBTable.db.close();
        }
      });
    }
  }


  public void clear() {
    // Remove all database files and the export zip
    if (directory.exists()) {
      // Only top-level files with the mapdb extension are deleted; subdirectories are not
      // searched.
      FileUtils.listFiles(directory, new String[] {"mapdb"}, false).forEach(FileUtils::deleteQuietly);
      FileUtils.deleteQuietly(getExportZipFile());
    }
  }

  /**
   * Deletes the .mapdb files whose names begin with "list", e.g. "list42.mapdb", and keeps the
   * other tables. exportToBlobStore calls it so those files stay out of the zip unless the full
   * database is to be preserved.
   */
  public void clearTransitiveFiles() {
    // listFiles returns null when the directory is missing or cannot be read, and the loop is then
    // skipped.
    if (directory.listFiles() != null) {
      for (File file : Objects.requireNonNull(directory.listFiles())) {
        if (file.getName().startsWith("list") && file.getName().endsWith(".mapdb")) {
          logger.info("Clearing out temp storage file: {}", file);
          FileUtils.deleteQuietly(file);
        }
      }

    }
  }


  public String exportToBlobStore(boolean preserveFullExportDb) throws IOException {
    if (!preserveFullExportDb) {
      clearTransitiveFiles();
    }
    File zipFile = getExportZipFile();
    // The old zip is removed so the new archive starts empty and holds only the current .mapdb
    // files.
    if (zipFile.exists()) {
      logger.info("Deleted an existing export zip: {}", zipFile);
      FileUtils.deleteQuietly(zipFile);
    }
    Stopwatch took = Stopwatch.createStarted();
    try (ZipFile zip = new ZipFile(zipFile)) {
      for (File file : FileUtils.listFiles(directory, new String[] {"mapdb"}, false)) {
        logger.info("Adding {} to {}", file, zipFile);
        zip.addFile(file);
      }
    }
    logger.info("Zip export {} created successfully - took {} ms", zipFile, took.elapsed(TimeUnit.MILLISECONDS));
    // Upload the blob to Fusion Admin API
    String dsId = directory.getName();
    try (CloseableHttpClient client = HttpClients.createDefault();
        InputStream is = new FileInputStream(zipFile);
    ) {

      String putUri = "http://" + ZkUtil.getAdminEndpoint() + "/api/v1/blobs/" + dsId + "-" + zipFile.getName() + "?resourceType=file";
      took = Stopwatch.createStarted();
      logger.info("Uploading blob {} to fusion API at: {}", zipFile, putUri);
      HttpPut blobUpload = new HttpPut(putUri);
      blobUpload.setEntity(new InputStreamEntity(is));
      try (CloseableHttpResponse resp = client.execute(blobUpload)) {
        // Any status outside 200–299 throws IOException, so a returned URL means the upload
        // succeeded; that URL is the form loadLatestFromBlobStore accepts.
        if (resp.getStatusLine().getStatusCode() < 200 || resp.getStatusLine().getStatusCode() > 299) {
          throw new IOException("Could not upload blob - Failed response from fusion admin api service: " + resp.getStatusLine());
        }
        logger.info("Successfully uploaded {} to the blob store and took {} with status {}", zipFile, took, resp.getStatusLine());
      }
      return putUri;
    }
  }

  private File getExportZipFile() {
    return new File(directory, "db-export.zip");
  }

  public void loadLatestFromBlobStore(String blobUrl) throws IOException {

    Stopwatch took = Stopwatch.createStarted();
    File exportZipFile = getExportZipFile();
    // First check the blob store to see if we have an exporter database
    try (CloseableHttpClient client = HttpClients.createDefault()) {
      logger.info("Getting blob {} from fusion API at: {}", exportZipFile, blobUrl);
      HttpGet blobDownload = new HttpGet(blobUrl);
      try (CloseableHttpResponse resp = client.execute(blobDownload)) {
        // A 404 means no earlier export exists; local files are left as they are and nothing is
        // extracted.
        if (resp.getStatusLine().getStatusCode() == 404) {
          logger.info("No exporter blob found so far, so this is a full crawl.");
          return;
        }
        logger.info("Found a exporter database blob {}. Loading it...", blobUrl);
        // We're going to be loading a clean database, so make sure that all old databases are cleared out.
        clear();
        if (resp.getStatusLine().getStatusCode() < 200 || resp.getStatusLine().getStatusCode() > 299) {
          throw new IOException("Could not download blob - Failed response from fusion admin api service: " + resp.getStatusLine());
        }
        if (exportZipFile.exists()) {
          FileUtils.deleteQuietly(exportZipFile);
        }
        // The body is streamed to db-export.zip and then extracted into the directory, which
        // recreates the .mapdb files that exportToBlobStore zipped.
        FileUtils.copyInputStreamToFile(resp.getEntity().getContent(), exportZipFile);
        logger.info("Successfully downloaded sharepoint exporter blob {} from the blob store to file {} and took {}", blobUrl, exportZipFile, took);
      }
    }
    logger.info("Extracting the sharepoint export zip file {} ...", exportZipFile);
    took = Stopwatch.createStarted();
    try (ZipFile zip = new ZipFile(exportZipFile)) {
      zip.extractAll(directory.getAbsolutePath());
    }
    logger.info("Successfully extracted the sharepoint export zip file {} took {}", exportZipFile, took);
  }
}
