/*
 * Runs SharepointExporterMain.main against a SharepointStandIn server started once on a free port,
 * with site.json copied into the temp directory. The file test exports in full, starts
 * SharepointExportWeb, and downloads a list item and an attachment by the id in the last
 * tab-separated column of export-sorted.csv. It then copies the change log in and exports again,
 * expecting only the changes. The Solr test passes its arguments in a file. The last test damages
 * a SharepointMapdb data file and checks that later writes survive a reopen.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.stubs.sharepoint.SharepointStandIn;
import com.ixsadex.stubs.solr.SolrCloud;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SharepointExporterMain against the SharePoint stand-in: to files (in full, then the changes of the change log),
 * to SolrCloud from an arguments file, and SharepointExportWeb serving a downloaded file and attachment of the export;
 * and the export's store keeping what it writes once it has replaced a store that was not closed correctly.
 */
class SharepointExporterMainTest {

  @TempDir
  static Path dir;
  private static SharepointStandIn sharepoint;

  @BeforeAll
  static void start() throws Exception {
    sharepoint = new SharepointStandIn(0, copy("/sharepoint/site.json", dir.resolve("site.json")), dir.resolve("changes.json"));
  }

  @AfterAll
  static void stop() {
    sharepoint.close();
  }

  @Test
  void exportsToFilesThenTheChangesAndTheViewerServesADownloadedFile() throws Exception {
    // -downloadFiles makes the export store file contents, which the viewer later serves.
    String[] export = {"-startLink", sharepoint.url() + "/sites/team", "-exportDirectoryPath", dir.resolve("files").toString(),
        "-sharepointUsername", "crawler", "-sharepointPassword", "secret", "-domain", "CORP", "-downloadFiles"};
    SharepointExporterMain.main(export);
    List<String> full = Files.readAllLines(dir.resolve("files/export-sorted.csv"));
    assertTrue(full.stream().anyMatch(l -> l.contains("/reports/q1.txt\tADD")), full.toString());
    // Lines are tab-separated: the path is followed by the action, and the last column is the id
    // the viewer takes as listItemId.
    String welcome = full.stream().filter(l -> l.contains("/welcome.txt\tADD")).findFirst().orElseThrow();

    int port;
    // Binding port 0 finds a free port; the socket is closed again so SharepointExportWeb can bind
    // that port.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    SharepointExportWeb.main(new String[] {"-port", String.valueOf(port), "-exportDirectoryPath", dir.resolve("files").toString()});
    URL download = new URL("http://127.0.0.1:" + port + "/download-list-item?listItemId=" + welcome.substring(welcome.lastIndexOf('\t') + 1));
    // The web server may not be listening yet, so a refused connection is retried every 100 ms. At
    // attempt 51 the exception is rethrown: 52 tries in all, about 5 seconds.
    for (int attempt = 0; ; attempt++) {
      try (InputStream in = download.openStream()) {
        assertEquals("Welcome to the team site", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        break;
      } catch (java.net.ConnectException e) {
        if (attempt > 50) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
    // The Tasks list item's row; attachment=0 asks for its first attachment.
    String task = full.stream().filter(l -> l.contains("/Lists/Tasks/1_.000\tADD")).findFirst().orElseThrow();
    try (InputStream in = new URL("http://127.0.0.1:" + port + "/download-list-item-attachment?attachment=0&listItemId="
        + task.substring(task.lastIndexOf('\t') + 1)).openStream()) {
      assertEquals("Remember the appendix", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    // Copying the change log in before the second run makes that export contain the logged changes
    // only.
    copy("/sharepoint/changes.json", dir.resolve("changes.json"));
    SharepointExporterMain.main(export);
    List<String> changes = Files.readAllLines(dir.resolve("files/export-sorted.csv"));
    assertTrue(changes.stream().anyMatch(l -> l.contains("/welcome.txt\tADD")), changes.toString());
    // A deleted list shows up as a line ending in DELETE and list.
    assertTrue(changes.stream().anyMatch(l -> l.endsWith("\tDELETE\tlist")), changes.toString());
    // q1.txt is unchanged in the log, so no line may mention it.
    assertFalse(changes.stream().anyMatch(l -> l.contains("q1.txt")), changes.toString());
  }

  @Test
  void exportsTheAccessControlToSolrWithItsArgumentsFromAFile() throws Exception {
    // A SolrCloud is started for this test only, with one collection for content and one for
    // access control, and closed by the try.
    try (SolrCloud solr = SolrCloud.start()) {
      solr.createCollection("content");
      solr.createCollection("acl");
      Path arguments = dir.resolve("arguments");
      Files.write(arguments, List.of("-startLink", sharepoint.url() + "/sites/team", "-exportDirectoryPath", dir.resolve("solr").toString(),
          "-sharepointUsername", "crawler", "-sharepointPassword", "secret", "-solrZkHosts", solr.zkHost(), "-solrZkChroot",
          solr.zkChroot(), "-solrCollection", "content", "-accessControlSolrCollection", "acl", "-aclCommitAfter", "100"));
      // The only argument is the arguments file's path. After the run the file must be gone.
      SharepointExporterMain.main(new String[] {arguments.toString()});
      assertFalse(Files.exists(arguments));
      // Committed before querying, so documents not yet committed under aclCommitAfter 100 are
      // visible.
      solr.client().commit("acl");
      // The Java string holds four backslashes, which become an escaped backslash in the Solr
      // query, so it matches CORP\BOB in inbound_ss.
      assertEquals(1, solr.client().query("acl", new SolrQuery("type_s:sharepointGroup AND inbound_ss:\"CORP\\\\BOB\""))
          .getResults().getNumFound());
      // The export also writes one document with id all-users.
      assertEquals(1, solr.client().query("acl", new SolrQuery("id:all-users")).getResults().getNumFound());
    }
  }

  @Test
  void keepsWhatItStoresAfterReplacingAStoreThatWasNotClosedCorrectly() throws Exception {
    Path store = Files.createDirectories(dir.resolve("unclosed"));
    // One open and close creates the store's files; sp-export-filename holds the name of the data
    // file.
    SharepointMapdb mapdb = new SharepointMapdb(store.toFile());
    mapdb.open();
    mapdb.close();
    Path data = store.resolve(Files.readString(store.resolve("sp-export-filename")));
    byte[] bytes = Files.readAllBytes(data);
    // Flipping the lowest bit of byte 64 damages the data file.
    bytes[64] ^= 1;
    Files.write(data, bytes);
    // Reopening the damaged store must not fail. The put, close and reopen then check that a value
    // written to it is still there.
    mapdb.open();
    mapdb.sites.put("site", "kept");
    mapdb.close();
    mapdb.open();
    assertEquals("kept", mapdb.sites.get("site"));
    mapdb.close();
  }

  private static Path copy(String resource, Path to) throws Exception {
    try (InputStream in = SharepointStandIn.class.getResourceAsStream(resource)) {
      Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
    return to;
  }
}
