/*
 * Round-trips a file through BlobStoreUtil against a local objects server. It also checks that
 * downloading a blob that was never saved creates no file.
 */
package com.ixsadex.fusion.connector.blob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixsadex.fusion.connector.zk.ZkUtil;
import com.ixsadex.stubs.objects.ObjectsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Upload and download through the blob API of the objects stand-in, found through the admin endpoint property.
 */
class BlobStoreUtilTest {

  @Test
  void savesAndDownloadsBlobs(@TempDir Path tmp) throws Exception {
    // try-with-resources closes the server even when an assertion fails.
    try (ObjectsServer server = new ObjectsServer(0, null)) {
      // Must be set before the first BlobStoreUtil call; the property stays set after the test,
      // within the same JVM.
      System.setProperty(ZkUtil.ADMIN_ENDPOINT_PROPERTY, "127.0.0.1:" + server.getPort());
      File state = Files.writeString(tmp.resolve("state.csv"), "id,lastModified\n").toFile();

      // A one-line CSV file is enough, since only the bytes matter.
      List<String> urls = BlobStoreUtil.saveFilesToBlobStore(List.of(state));
      BlobStoreUtil.downloadFileFromBlobStore(urls.get(0), tmp.resolve("copy/state.csv").toFile());
      // Swapping the name in the URL asks for a blob that was never saved. The call must return
      // without throwing and must not create the target file.
      BlobStoreUtil.downloadFileFromBlobStore(urls.get(0).replace("state.csv", "none.csv"), tmp.resolve("none.csv").toFile());

      // One URL per saved file, built from the endpoint, the file's name and resourceType=file.
      assertEquals(List.of("http://127.0.0.1:" + server.getPort() + "/api/v1/blobs/state.csv?resourceType=file"), urls);
      assertEquals("id,lastModified\n", Files.readString(tmp.resolve("copy/state.csv")));
      assertFalse(Files.exists(tmp.resolve("none.csv")));
    }
  }
}
