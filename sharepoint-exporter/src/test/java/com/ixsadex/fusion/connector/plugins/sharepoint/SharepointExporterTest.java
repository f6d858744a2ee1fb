package com.ixsadex.fusion.connector.plugins.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.AlreadyUploadedDb;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExportLibraryDump;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExportWeb;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExporterMain;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.UUID5Generator;
import com.ixsadex.fusion.connector.zk.ZkUtil;
import com.ixsadex.stubs.graph.GraphServer;
import com.ixsadex.stubs.host.ExampleHost;
import com.ixsadex.stubs.objects.ObjectsServer;
import com.ixsadex.stubs.sharepoint.SharepointStandIn;
import com.ixsadex.stubs.solr.SolrCloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

/**
 * The plugin through the example host and the exporter's programs, against the SharePoint stand-in, a SolrCloud
 * and the blob store of the objects stand-in.
 */
class SharepointExporterTest {

  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * Joined as "list_" + TEAM_WEB + "_" + TASKS_LIST, these must equal the delete id emitted for
   * the Tasks list of the bundled site data.
   */
  private static final String TEAM_WEB = "127.0.0.1_sp_5c000000-0000-4000-8000-000000000001_3b000000-0000-4000-8000-000000000001";
  private static final String TASKS_LIST = "1a000000-0000-4000-8000-000000000002";

  @TempDir
  static Path dir;
  private static SolrCloud solr;
  private static ObjectsServer blobs;
  private static SharepointStandIn sharepoint;
  private static Path export;

  @BeforeAll
  static void start() throws Exception {
    solr = SolrCloud.start();
    for (String collection : List.of("content", "acl", "test")) {
      solr.createCollection(collection);
    }
    // The port it ends up on is read back through getPort for the admin endpoint property.
    blobs = new ObjectsServer(0, null);
    System.setProperty(ZkUtil.ADMIN_ENDPOINT_PROPERTY, "127.0.0.1:" + blobs.getPort());
    System.setProperty("logDir", dir.toString());
    System.setProperty("datasourceId", "files");
    sharepoint = standIn("programs");
    export = dir.resolve("export");
    // Runs once for the whole class. The regex drops the projects subtree and the extension drops
    // logo.png, which the exporter test checks; the welcomeIndex, export web and library dump
    // tests read this same directory.
    SharepointExporterMain.main(new String[] {"-startLink", sharepoint.url() + "/sites/team", "-exportDirectoryPath",
        export.toString(), "-batchId", "b1", "-sharepointUsername", "crawler", "-sharepointPassword", "secret",
        "-domain", "CORP", "-downloadFiles", "-exclusiveRegex", ".*/projects.*", "-exclusiveFileExtension", "png"});
  }

  @AfterAll
  static void stop() throws Exception {
    // Closed in the reverse order of start.
    sharepoint.close();
    blobs.close();
    solr.close();
  }

  @Test
  void pluginFetchesTheExportInFullThenItsChanges() throws Exception {
    SharepointStandIn standIn = standIn("plugin");
    String id = "spx" + UUID.randomUUID().toString().replace("-", "");
    // The host needs the id + "_job_state" collection to exist before it runs.
    solr.createCollection(id + "_job_state");
    Path config = dir.resolve("plugin.json");
    // The NTLM credentials match those given to the exporter's main program; fetchSiteCollections
    // false with one listed collection limits the crawl to /sites/team.
    JSON.writeValue(config.toFile(), Map.of("id", id, "pipelineId", "default", "parserId", "default", "collectionId", "content",
        "properties", Map.of("webApplication", Map.of("webApplicationUrl", standIn.url(), "fetchSiteCollections", false,
            "siteCollections", List.of("/sites/team")), "includedListBaseTypes", List.of(),
            "ntlmProperties", Map.of("user", "crawler", "password", "secret", "domain", "CORP"),
            "zkHosts", solr.zkHost(), "zkChroot", solr.zkChroot(), "security", Map.of("collectionId", "acl"))));
    try {
      assertEquals("valid", host(config, "validate").get(0).get("type"));

      List<Map<String, Object>> full = host(config, "fetch");
      // The sorted export is paged as one candidate per line, in URL order, then the final page.
      List<Map<String, Object>> lines = full.stream().filter(i -> metadata(i).containsKey("idx")).collect(Collectors.toList());
      List<String> urls = lines.stream().map(i -> (String) metadata(i).get("url")).collect(Collectors.toList());
      assertEquals(urls.stream().sorted().collect(Collectors.toList()), urls);
      // The first three lines must be numbered 0, 1 and 2, so the index counts up from zero in URL
      // order.
      assertEquals(List.of(0, 1, 2), lines.subList(0, 3).stream().map(i -> ((Number) metadata(i).get("idx")).intValue()).collect(Collectors.toList()));
      assertTrue(urls.contains(standIn.url() + "/sites/team/projects/Plans/plan.txt"));
      // reduce keeps the last candidate, which must be the final page.
      assertEquals("final_page", metadata(full.stream().filter(i -> "candidate".equals(i.get("type")))
          .reduce((a, b) -> b).orElseThrow()).get("candidate_type"));
      assertEquals("Welcome to the team site", text(item(full, "welcome.txt")));
      // The folder with unique permissions has its role assignment document in the ACL collection.
      solr.client().commit("acl");
      // Committing first makes the documents written during the fetch visible to this read.
      SolrDocument folderAcl = solr.client().getById("acl", "1a000000-0000-4000-8000-000000000001:1:ra");
      // The role assignment must list both the lower-cased domain account and the SID among its
      // inbound principals.
      assertTrue(folderAcl.getFieldValues("inbound_ss").containsAll(List.of("corp\\alice", "s-1-5-21-1111111111-2222222222-3333333333-1201")));

      // The platform indexes what was emitted; the change log then edits an item and deletes the Tasks list.
      List<SolrInputDocument> indexed = new ArrayList<>();
      // Only items that carry fields are indexed, each with the job id as its data source and with
      // its list guid.
      for (Map<String, Object> item : full) {
        if (item.containsKey("fields")) {
          SolrInputDocument doc = new SolrInputDocument("id", (String) item.get("id"), "_lw_data_source_s", id);
          doc.setField("_lw_list_guid_s", fields(item).get("_lw_list_guid_s"));
          indexed.add(doc);
        }
      }
      solr.client().add("content", indexed);
      solr.client().commit("content");
      Files.copy(SharepointStandIn.class.getResourceAsStream("/sharepoint/changes.json"), dir.resolve("plugin/changes.json"));

      // The second run loads the exporter's database from the blob store and reads only the changes.
      List<Map<String, Object>> changes = host(config, "fetch");
      assertEquals("Welcome to the renamed team site", text(item(changes, "welcome.txt")));
      assertTrue(changes.stream().anyMatch(i -> "delete".equals(i.get("type"))
          && ("list_" + TEAM_WEB + "_" + TASKS_LIST).equals(i.get("id"))));
      // Exactly one content item in the second fetch: the edited welcome.txt.
      assertEquals(1, changes.stream().filter(i -> "content".equals(i.get("type"))).count());
    } finally {
      standIn.close();
      // Runs even when an assertion fails, so the connector data of this id is removed quietly.
      FileUtils.deleteQuietly(new File("/tmp/connector-data", id));
    }
  }

  @Test
  void pluginSignsInToSharepointOnlineWithTheAccount() throws Exception {
    try (SharepointStandIn online = online("online")) {
      System.setProperty("login.microsoftonline.com", online.url());
      List<Map<String, Object>> items = fetchOnline(online, Map.of("account", "crawler@corp.example.com", "password", "secret"));
      assertEquals("Welcome to the team site", text(item(items, "welcome.txt")));
    }
  }

  @Test
  void pluginSignsInAsAnAppWithATokenOfTheTokenEndpoint() throws Exception {
    // The token endpoint is started on a copy of tenant.json placed in the temp directory.
    GraphServer graph = GraphServer.start(Files.copy(Paths.get("../stubs/servers/src/main/resources/graph/tenant.json"), dir.resolve("tenant.json")), 0);
    // The token endpoint's issuer, which the SharePoint stand-in asks about each bearer token.
    System.setProperty("login.microsoftonline.com", graph.url());
    try (SharepointStandIn online = online("app")) {
      List<Map<String, Object>> items = fetchOnline(online, Map.of("appAuthClientId", "example-client",
          "appAuthClientSecret", "example-secret", "appAuthAzureLoginEndpoint", graph.url()));
      assertEquals("Welcome to the team site", text(item(items, "welcome.txt")));
    } finally {
      graph.stop();
    }
  }

  @Test
  void exporterMainExportsWhatItsRulesLetThroughWithTheFiles() throws Exception {
    List<String> csv = Files.readAllLines(export.resolve("export-sorted.csv"));
    // Passing the lines as the message prints the whole export when the assertion fails.
    assertFalse(csv.stream().anyMatch(l -> l.contains("/projects") || l.contains("logo.png")), csv.toString());
    // Items of lists other than libraries are exported too.
    assertTrue(csv.stream().anyMatch(l -> l.contains("/sites/team/Lists/Tasks/2_.000\tADD\tlistItem\t")), csv.toString());
    assertEquals("Welcome to the team site", Files.readString(export.resolve("file-export/" + welcomeIndex())));

    // With the store kept (CONNECTORS_PERSISTENT_STORE) the second run is incremental: it exports the changed task and
    // saves its attachment.
    Path store = dir.resolve("store");
    // A separate JVM with the test's class path and datasourceId, its output going to store.log;
    // the same builder is started twice, so both runs share the arguments and environment.
    ProcessBuilder run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "--add-opens", "java.base/java.util=ALL-UNNAMED", "-DdatasourceId=files", "-cp", System.getProperty("java.class.path"),
        SharepointExporterMain.class.getName(), "-startLink", sharepoint.url() + "/sites/team", "-exportDirectoryPath",
        store.toString(), "-batchId", "b2", "-sharepointUsername", "crawler", "-sharepointPassword", "secret", "-domain", "CORP",
        "-downloadFiles").redirectErrorStream(true).redirectOutput(dir.resolve("store.log").toFile());
    // Applies to both starts, so the second run finds the store left by the first.
    run.environment().put("CONNECTORS_PERSISTENT_STORE", store.toString());
    assertEquals(0, run.start().waitFor());
    // Written between the runs, so only the second run sees one Update of item 1 in the Tasks
    // list.
    Files.writeString(dir.resolve("programs/changes.json"),
        "[{\"type\": \"Update\", \"list\": \"/sites/team/Lists/Tasks\", \"item\": 1}]");
    assertEquals(0, run.start().waitFor());
    // The saved attachment is named by item id and attachment position, here item 1 and position
    // 0.
    assertEquals("Remember the appendix", Files.readString(store.resolve("file-export/1_attachment_0")));
  }

  @Test
  void exportWebBrowsesTheExportAndDownloadsItsFiles() throws Exception {
    int port;
    // The socket is closed before the web server binds the port it reported.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    SharepointExportWeb.main(new String[] {"-p", String.valueOf(port), "-d", export.toString()});
    // The requests follow main directly, so main has to leave the server ready to answer.
    String listItems = get(port, "/list-items");
    assertTrue(listItems.contains("welcome.txt"), listItems);
    assertEquals("Welcome to the team site", get(port, "/download-list-item?listItemId=" + welcomeIndex()));
    // The stored JSON is shown escaped, so markup that SharePoint's users wrote stays text.
    String item = get(port, "/list-item?listItemId=" + welcomeIndex());
    // The escaped quote must be present and the raw quote absent, which shows the JSON went
    // through HTML escaping.
    assertTrue(item.contains("&quot;fileRef&quot;") && !item.contains("\"fileRef\""), item);
  }

  @Test
  void libraryDumpWritesTheSiteTreeWithTheMetadata() throws Exception {
    SharepointExportLibraryDump.main(new String[] {"-d", export.toString()});
    Path documents = export.resolve("site-dump/sites/team/Shared Documents");
    // Each item gets a __listitem__.json beside its name, and a folder with unique permissions
    // gets __unique_role_assignments__.json inside it.
    assertTrue(Files.exists(documents.resolve("welcome.txt__listitem__.json")));
    assertTrue(Files.exists(documents.resolve("reports/__unique_role_assignments__.json")));
  }

  @Test
  void alreadyUploadedDbKeysEachUrlOfTheFile() throws Exception {
    // Each line is shaped like a "url" line of exported JSON, trailing comma included.
    Path urls = dir.resolve("urls.txt");
    Files.write(urls, List.of("  \"url\": \"http://sp/a.txt\",", "  \"url\": \"http://sp/b.txt\","));
    // The program writes this file in the working directory; the finally block deletes it quietly.
    File db = new File("already-uploaded.mapdb");
    try {
      AlreadyUploadedDb.main(new String[] {"-urlFile", urls.toString()});
      try (var read = DBMaker.fileDB(db).readOnly().make()) {
        var map = read.treeMap("urls", Serializer.LONG, Serializer.BOOLEAN).open();
        assertEquals(2, map.size());
        // Keys are the long UUID5 of each URL, with true as the value.
        assertTrue(map.get(UUID5Generator.toLongUUID5("http://sp/a.txt")));
      }
    } finally {
      FileUtils.deleteQuietly(db);
    }
  }

  @Test
  void testCountsTheDocumentsOfTheTestCollectionThatTheUsersAclLetsThrough() throws Exception {
    // The ACL document and the test documents are committed before the program reads them.
    solr.client().add("acl", new SolrInputDocument("id", "sptest\\sample_user"));
    solr.client().commit("acl");
    // Of the three documents only "indexed" and "allowed" carry _lw_data_source_s; the printed
    // count must be 2.
    solr.client().add("test", List.of(new SolrInputDocument("id", "external"),
        new SolrInputDocument("id", "indexed", "_lw_data_source_s", "ds"),
        new SolrInputDocument("id", "allowed", "_lw_data_source_s", "ds", "_lw_acl_ss", "sptest\\sample_user")));
    solr.client().commit("test");
    // The program reaches Solr through this property, the ZooKeeper host followed by its chroot.
    System.setProperty(ZkUtil.ZK_CONNECT_PROPERTY, solr.zkHost() + solr.zkChroot());
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // System.out is swapped to capture the printed count and is restored in the finally block.
    System.setOut(new PrintStream(printed));
    try {
      com.ixsadex.fusion.connector.plugins.sharepoint.exporter.Test.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertEquals("2", printed.toString().trim());
  }

  @Test
  void rowLimitsOutsideTheirBoundsAreRefused() {
    // 0 and 5001 for the query row limit and 2001 for the change row limit must each be refused
    // with a message naming the allowed range.
    for (String[] limit : new String[][] {{"-apiQueryRowLimit", "0"}, {"-apiQueryRowLimit", "5001"}, {"-changeApiQueryRowLimit", "2001"}}) {
      Exception refused = assertThrows(Exception.class, () -> SharepointExporterMain.main(
          new String[] {"-startLink", "http://127.0.0.1:1/sites/x", "-exportDirectoryPath", dir.resolve("none").toString(),
              "-batchId", "b", limit[0], limit[1]}));
      assertTrue(refused.getMessage().contains("must be ["), refused.getMessage());
    }
  }

  /** The MapDB index of welcome.txt, the last column of its line in the sorted export. */
  private static String welcomeIndex() throws Exception {
    // Only the line whose URL, action and type match welcome.txt in the shared Documents library
    // is used; the test fails if there is none.
    String line = Files.readAllLines(export.resolve("export-sorted.csv")).stream()
        .filter(l -> l.startsWith(sharepoint.url() + "/sites/team/Shared Documents/welcome.txt\tADD\tlistItem\t"))
        .findFirst().orElseThrow();
    // Everything after the last tab.
    return line.substring(line.lastIndexOf('\t') + 1);
  }

  private static SharepointStandIn standIn(String name) throws Exception {
    Path data = Files.createDirectories(dir.resolve(name)).resolve("site.json");
    try (InputStream in = SharepointStandIn.class.getResourceAsStream("/sharepoint/site.json")) {
      Files.copy(in, data);
    }
    // The changes path is passed before the file exists; tests create it later to feed the change
    // log.
    return new SharepointStandIn(0, data, dir.resolve(name).resolve("changes.json"));
  }

  /** The stand-in over HTTPS as SharePoint Online, with the test keystore that the client trusts. */
  private static SharepointStandIn online(String name) throws Exception {
    System.setProperty("sharepoint.keystore", System.getProperty("javax.net.ssl.trustStore"));
    try {
      return standIn(name);
    } finally {
      System.clearProperty("sharepoint.keystore");
    }
  }

  /** A fetch of /sites/team by a config of its own id (and job state), signing in to SharePoint Online with the settings. */
  private static List<Map<String, Object>> fetchOnline(SharepointStandIn online, Map<String, Object> signIn) throws Exception {
    // A fresh id and job-state collection keep each sign-in test's state apart.
    String id = "spx" + UUID.randomUUID().toString().replace("-", "");
    solr.createCollection(id + "_job_state");
    Path config = dir.resolve(id + ".json");
    JSON.writeValue(config.toFile(), Map.of("id", id, "pipelineId", "default", "parserId", "default", "collectionId", "content",
        "properties", Map.of("webApplication", Map.of("webApplicationUrl", online.url(), "fetchSiteCollections", false,
            "siteCollections", List.of("/sites/team")), "sharepointOnlineAuthProperties", signIn,
            "zkHosts", solr.zkHost(), "zkChroot", solr.zkChroot(), "security", Map.of("collectionId", "acl"))));
    try {
      return host(config, "fetch");
    } finally {
      FileUtils.deleteQuietly(new File("/tmp/connector-data", id));
    }
  }

  private static List<Map<String, Object>> host(Path config, String command) throws Exception {
    // The host loads the plugin from target/classes, a path relative to the working directory.
    return ExampleHost.run("target/classes", config.toString(), command);
  }

  private static Map<String, Object> item(List<Map<String, Object>> items, String file) {
    // Matches content items by the fileLeafRef_s field and fails with an AssertionError naming the
    // file when none matches.
    return items.stream().filter(i -> "content".equals(i.get("type")) && file.equals(fields(i).get("fileLeafRef_s")))
        .findFirst().orElseThrow(() -> new AssertionError("No content of " + file));
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> metadata(Map<String, Object> item) {
    // Items without metadata give an empty map, so the containsKey filters above need no null
    // checks.
    return (Map<String, Object>) item.getOrDefault("metadata", Map.of());
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> fields(Map<String, Object> item) {
    return (Map<String, Object>) item.get("fields");
  }

  private static String text(Map<String, Object> content) {
    // The content arrives base64 encoded and is decoded as UTF-8 text.
    return new String(Base64.getDecoder().decode((String) content.get("content")), StandardCharsets.UTF_8);
  }

  private static String get(int port, String path) throws Exception {
    // A plain GET against the local port, returning the body whatever the status code.
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
        HttpResponse.BodyHandlers.ofString()).body();
  }
}
