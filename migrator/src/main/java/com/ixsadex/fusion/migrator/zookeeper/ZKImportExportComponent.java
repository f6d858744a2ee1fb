/*
 * Copies a ZooKeeper subtree to newline-delimited JSON files in a work folder, and loads such a
 * file into a ZooKeeper ensemble. export opens a Curator client and walks the tree under the fixed
 * export root depth-first, writing one ZNode JSON object per line. It writes the whole tree to a
 * full export file and then, unless only the full export is wanted, writes a second file that
 * skips configured exclusion paths. importData reads the import file line by line and creates each
 * node. Errors are logged and raised as MigratorException, and the Curator client is closed in a
 * finally block.
 */
package com.ixsadex.fusion.migrator.zookeeper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ixsadex.fusion.migrator.Main;
import com.ixsadex.fusion.migrator.MigratorException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class does
 * 1. Export Fusion details from Zookeeper
 * 2. Upload exported Zookeeper data from zk_import.json
 */
public class ZKImportExportComponent {
  private final static Logger LOG = LoggerFactory.getLogger(ZKImportExportComponent.class);

  // Root znode that gets exported.
  private static final String EXPORT_ROOT = "/lwfusion";
  /**
   * Connection string given to Curator for both export and import.
   */
  private final String zkConnect;
  /**
   * Directory that holds the files export writes and the file importData reads.
   */
  private final File workFolder;
  /**
   * Built once in the constructor and shared by export and import, so both sides use the same JSON
   * settings.
   */
  private ObjectMapper mapper;

  public ZKImportExportComponent(String zkConnect, File workFolder) {
    this.zkConnect = zkConnect;
    this.workFolder = workFolder;
    createObjectMapper();
  }

  /**
   * NON_NULL inclusion leaves out a null data field when writing, and reading a line without that
   * field gives null data, so nodes with no data survive the round trip; ignoring unknown
   * properties lets lines with extra fields still parse.
   */
  private void createObjectMapper() {
    mapper = new ObjectMapper();
    mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    mapper.setDateFormat(df);
  }

  /**
   * Exports Fusion's Zookeeper data into export files
   *
   * @param oldChroot      Root node of Fusion in Zookeeper
   * @param onlyFullExport Flag indicating we only want full zookeeper export
   */
  public void export(String oldChroot, boolean onlyFullExport) {
    File fullOutputFile = new File(workFolder, "zk_full_export.json");
    // An existing file is never reused, so a previous export is neither overwritten nor appended
    // to.
    if (fullOutputFile.exists()) {
      logErrorAndThrow("The file with name %s already exists.", fullOutputFile.getAbsolutePath());
      return;
    }
    BufferedWriter fullWriter;
    try {
      fullWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fullOutputFile), StandardCharsets.UTF_8));
    } catch (IOException e) {
      logErrorAndThrow("Error creating file %s", e, fullOutputFile.getAbsolutePath());
      return;
    }
    // The full file is created before the client starts, so a file error never leaves a client
    // open.
    CuratorFramework curator = startCurator(zkConnect);
    BufferedWriter writer = null;
    File outputFile = null;
    try {
      LOG.info("Exporting full ZK data");
      // With no exclusions and ephemeral false, every persistent node under the root goes into the
      // full file.
      saveNodeInfo(curator, EXPORT_ROOT, null, null, false, fullWriter);
      LOG.info("Data written to file {}", fullOutputFile.getAbsolutePath());

      if (!onlyFullExport) {
        // A missing setting throws inside this try, so the catch below also deletes the full file
        // that was just written.
        String[] property = Main.config.getStringArray("zk.exclusions");
        if (property == null) {
          logErrorAndThrow("zk.exclusions property isn't set");
          return;
        }
        // Each entry becomes an absolute path under the old chroot's core node, e.g. chroot "/a"
        // and entry "jobs" give "/a/core/jobs"; matching is exact, and the walk never descends
        // into an excluded node, so its whole subtree is left out.
        List<String> exclusions = Arrays.stream(property).map(line -> oldChroot + "/core/" + line).collect(Collectors.toList());

        outputFile = new File(workFolder, "zk_export.json");
        // This check also throws inside the try, so a clash on the second file removes the full
        // file as well.
        if (outputFile.exists()) {
          logErrorAndThrow("The file with name %s already exists.", outputFile.getAbsolutePath());
          return;
        }
        try {
          writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8));
        } catch (IOException e) {
          logErrorAndThrow("Error creating file %s", e, outputFile.getAbsolutePath());
          return;
        }

        LOG.info("Exporting ZK data with following exclusions: {}", String.join(",", exclusions));
        saveNodeInfo(curator, EXPORT_ROOT, exclusions, null, false, writer);
        LOG.info("Data written to file {}", outputFile.getAbsolutePath());
      }
    } catch (Exception e) {
      // Both writers are closed quietly and the partial files are deleted; writer is non-null only
      // after the second file was created, so that file is deleted only when this run made it.
      IOUtils.closeQuietly(writer);
      IOUtils.closeQuietly(fullWriter);
      if (writer != null) {
        outputFile.delete();
      }
      fullOutputFile.delete();
      logErrorAndThrow("Error getting ZK data", e);
      return;
    } finally {
      // The client is closed on success and on failure, before the writers are closed below.
      stopCurator(curator);
    }

    // Closing flushes the buffered output, so only after these closes do the files hold all
    // written lines.
    if (writer != null) {
      try {
        writer.close();
      } catch (IOException e) {
        logErrorAndThrow("Error closing file %s", e, outputFile.getAbsolutePath());
        return;
      }
    }

    try {
      fullWriter.close();
    } catch (IOException e) {
      logErrorAndThrow("Error closing file %s", e, fullOutputFile.getAbsolutePath());
      return;
    }
  }

  /**
   * Upload the exported ZK content into a different ZK cluster.
   * The target ZK should be empty; nodes that already exist make the upload fail.
   */
  public void importData() {
    // Each line must hold one ZNode JSON object in the format export writes.
    File importFile = new File(workFolder, "zk_import.json");
    BufferedReader reader;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(importFile), StandardCharsets.UTF_8));
    } catch (FileNotFoundException e) {
      logErrorAndThrow("Error opening ZK import data %s", e, importFile.toString());
      return;
    }
    CuratorFramework curator = startCurator(zkConnect);
    try {
      // Nodes are created in file order; a failure midway leaves the nodes already created in
      // place.
      uploadZKData(curator, reader);
    } catch (Exception e) {
      IOUtils.closeQuietly(reader);
      logErrorAndThrow("Error writing data to ZK", e);
      return;
    } finally {
      stopCurator(curator);
    }
    try {
      reader.close();
    } catch (IOException e) {
      logErrorAndThrow("Error closing ZK import data %s", e, importFile.toString());
      return;
    }
  }

  /**
   * For a given root, traverse the nodes recursively and write them to the writer
   *
   * @param curator      Curator framework
   * @param path         the path parent
   * @param excludePaths list of paths that need to be excluded
   * @param includePaths list of paths that need to be included
   * @param ephemeral    flag to include or exclude ephemeral (transitive) nodes
   * @param writer       To write the extracted ZK nodes.
   * @throws Exception When reading from ZK or writing the nodes fails
   */
  private void saveNodeInfo(CuratorFramework curator,
                            String path,
                            List<String> excludePaths,
                            List<String> includePaths,
                            Boolean ephemeral,
                            BufferedWriter writer) throws Exception {
    // Used only in the error message for a missing start path.
    String zkHost = curator.getZookeeperClient().getCurrentConnectionString();
    if (ephemeral == null) {
      ephemeral = false;
    }
    // The start node is written without exclusion, inclusion or ephemeral checks, and its children
    // follow it, so every written parent comes before its descendants.
    Stat root = curator.checkExists().forPath(path);
    if (root != null) {
      byte[] data = curator.getData().forPath(path);

      ZNode zNode = getZNode(path, data);
      writer.write(mapper.writeValueAsString(zNode));
      writer.newLine();

      List<String> children = curator.getChildren().forPath(path);
      parseZNodeRecursively(curator, children, path, excludePaths, includePaths, ephemeral, writer);
    } else {
      logErrorAndThrow("Invalid path %s for zkHost %s", path, zkHost);
    }
  }

  /**
   * Create a ZNode instance for the UTF8 encoded strings and Base64 encoded binary data
   */
  private static ZNode getZNode(String path, byte[] data) {
    // isUTF8 stays false for null data and for data that is not valid UTF-8.
    boolean isUTF8 = false;
    String sData;
    if (data != null) {
      CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
      // REPORT makes invalid byte sequences throw instead of being replaced, so text is kept only
      // when it decodes exactly; a byte such as 0xFF is never valid UTF-8, so data containing it
      // is stored as Base64.
      decoder.onMalformedInput(CodingErrorAction.REPORT);
      decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
      ByteBuffer buffer = ByteBuffer.wrap(data);
      try {
        CharBuffer charBuffer = decoder.decode(buffer);
        isUTF8 = true;
        sData = new StringBuffer(charBuffer).toString();
      } catch (CharacterCodingException e) {
        // Base64 keeps arbitrary bytes inside a JSON string, and isUTF8 false tells the import to
        // decode them back.
        sData = Base64.encodeBase64String(data);
      }
    } else {
      sData = null;
    }
    return new ZNode(path, sData, isUTF8);
  }

  private void uploadZKData(CuratorFramework curator, BufferedReader reader) throws Exception {
    String line;
    while ((line = reader.readLine()) != null) {
      // Each line is parsed on its own, and a line that does not parse throws and stops the
      // import.
      ZNode zNode = mapper.readValue(line, ZNode.class);
      if (zNode.getPath() != null) {
        if (zNode.getData() != null) {
          byte[] data;
          // Data is decoded from Base64 only when it is marked non-UTF-8 and is valid Base64; any
          // other string is written as its UTF-8 bytes.
          if (!zNode.isUTF8() && Base64.isBase64(zNode.getData()))
            data = Base64.decodeBase64(zNode.getData());
          else
            data = zNode.getData().getBytes(StandardCharsets.UTF_8);
          // creatingParentsIfNeeded also creates missing ancestors; a node that already exists
          // makes create throw, which ends the import.
          curator.create().creatingParentsIfNeeded().forPath(zNode.getPath(), data);
        } else {
          // Null data comes from a line written for a node that had no data.
          curator.create().creatingParentsIfNeeded().forPath(zNode.getPath(), null);
        }
      } else {
        LOG.warn("znode path contains null value. Ignoring");
      }
    }
  }

  private void parseZNodeRecursively(CuratorFramework curator,
                                     List<String> children,
                                     String parent,
                                     List<String> excludePaths,
                                     List<String> includePaths,
                                     boolean ephemeral,
                                     BufferedWriter writer) throws Exception {
    if (children.isEmpty()) {
      return;
    }
    for (String child : children) {
      // Avoids a double slash when the walk starts at the ZooKeeper root, e.g. parent "/" and
      // child "a" give "/a", while parent "/a" and child "b" give "/a/b".
      String fullPath = parent.equals("/") ? "/" + child : parent + "/" + child;

      // A child is skipped when a non-empty exclusion list contains it or a non-empty inclusion
      // list lacks it; skipping also drops its subtree, so an inclusion list has to name each
      // ancestor of a wanted node.
      if ((excludePaths != null && !excludePaths.isEmpty() && excludePaths.contains(fullPath)) ||
          (includePaths != null && !includePaths.isEmpty() && !includePaths.contains(fullPath))) {
        continue;
      }

      // A child can vanish between listing and reading, so a null stat is logged and skipped.
      Stat stat = curator.checkExists().forPath(fullPath);

      if (stat != null) {
        // A nonzero ephemeral owner is the session id that owns an ephemeral node; such nodes are
        // left out unless ephemeral is true.
        if (!ephemeral && stat.getEphemeralOwner() != 0) {
          LOG.debug("Skipping ephemeral node '" + fullPath + "'");
          continue;
        }
        byte[] data = curator.getData().forPath(fullPath);

        ZNode childZNode = getZNode(fullPath, data);
        writer.write(mapper.writeValueAsString(childZNode));
        writer.newLine();

        List<String> kids = curator.getChildren().forPath(fullPath);
        // Recursion depth follows tree depth, so each node is written before its subtree.
        parseZNodeRecursively(curator, kids, fullPath, excludePaths, includePaths, ephemeral, writer);
      } else {
        LOG.debug("Skipping child path '" + fullPath + "' as the stat is null");
      }
    }
  }

  private static CuratorFramework startCurator(String zkHost) {
    // Sessions time out after 60 s and connection attempts after 15 s; failed operations are
    // retried up to 3 times with exponential backoff from a 1000 ms base sleep.
    final CuratorFrameworkFactory.Builder cfb = CuratorFrameworkFactory.builder().connectString(zkHost)
        .sessionTimeoutMs(60000).connectionTimeoutMs(15000).retryPolicy(new ExponentialBackoffRetry(1000, 3));
    final CuratorFramework curator = cfb.build();
    LOG.debug("Starting " + curator);
    curator.start();
    return curator;
  }

  private static void stopCurator(CuratorFramework curator) {
    curator.close();
  }

  private static void logErrorAndThrow(String patterns, String... arguments) {
    // Same as the form below, with no cause.
    logErrorAndThrow(patterns, null, arguments);
  }

  private static void logErrorAndThrow(String patterns, Exception cause, String... arguments) {
    // Logs the formatted message, with the cause's stack trace when one is given, and then always
    // throws MigratorException.
    String message = String.format(patterns, (Object[]) arguments);
    if (cause != null) {
      LOG.error(message, cause);
    } else {
      LOG.error(message);
    }
    throw new MigratorException(message);
  }
}
