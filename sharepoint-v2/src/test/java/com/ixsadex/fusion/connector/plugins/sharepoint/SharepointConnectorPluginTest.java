/*
 * Runs the plugin's jobs from target/classes through ExampleHost against a SharepointStandIn
 * server and a DirectoryServer, both started once for the class in fullFetch and closed in stop.
 * The first fetch's items are kept in full and read by several tests, so they do not fetch again.
 * The incremental test writes changes.json, the path given to the SharePoint server for its change
 * log, and then fetches again. config writes each named config file into the shared temp
 * directory. one and text pick an item by predicate and decode its Base64 content.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.stubs.host.ExampleHost;
import com.ixsadex.stubs.ldap.DirectoryServer;
import com.ixsadex.stubs.sharepoint.SharepointStandIn;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin's jobs through the example host, against the SharePoint and directory stand-ins: validation, the
 * content fetch (full, then incremental from the change log) with the access-control fetch it feeds, the security
 * filter and the suggester.
 */
class SharepointConnectorPluginTest {

  /**
   * The plugin location handed to every ExampleHost.run call: this module's compiled classes.
   */
  private static final String PLUGIN = "target/classes";

  @TempDir
  static Path dir;
  private static SharepointStandIn sharepoint;
  private static DirectoryServer directory;
  private static String docs;
  /**
   * Items of the full fetch, run once in fullFetch before any test.
   */
  private static List<Map<String, Object>> full;

  @BeforeAll
  static void fullFetch() throws Exception {
    // Port 0 lets the server take a free port, read back through url(). site.json is copied out of
    // the resources into a file. changes.json is only a path here: nothing writes it until
    // fetchesOnlyTheChangesAfterTheCheckpointsAgain does.
    sharepoint = new SharepointStandIn(0, copy("/sharepoint/site.json", dir.resolve("site.json")), dir.resolve("changes.json"));
    directory = DirectoryServer.start();
    // Prefix of the ids of items in the Shared Documents library; the space stays unencoded, as in
    // the ids asserted below.
    docs = sharepoint.url() + "/sites/team/Shared Documents/";
    // Both servers must be running before config() is called, because it writes their url and
    // ports into the config text.
    full = ExampleHost.run(PLUGIN, config(), "fetch");
  }

  @AfterAll
  static void stop() {
    sharepoint.close();
    directory.close();
  }

  @Test
  void validatesSharepointAndTheDirectory() throws Exception {
    assertEquals("valid", ExampleHost.run(PLUGIN, config(), "validate").get(0).get("type"));
    // Replaces each "secret" value that is followed by a comma and a line end with "wrong"; the
    // validate job's first item then has the directory settings as its error id. Written as
    // wrong.json, so sharepoint.json keeps the right text.
    Map<String, Object> error = ExampleHost.run(PLUGIN, config("wrong.json", "\"secret\",\n", "\"wrong\",\n"), "validate").get(0);
    assertEquals("securityTrimming.activeDirectoryLdapSettings", error.get("id"));
  }

  @Test
  void fetchesContentDocumentsAndTheirAccessControl() {
    // Content items carry their text Base64-encoded; text decodes it.
    assertEquals("Welcome to the team site", text(one(full, i -> "content".equals(i.get("type")) && (docs + "welcome.txt").equals(i.get("id")))));
    // logo.png comes out as a skip item whose conditions list the extension rule, the same code
    // SharepointRulesTest expects from the validator.
    assertEquals(List.of("excluded-extension"), one(full, i -> "skip".equals(i.get("type")) && (docs + "logo.png").equals(i.get("id"))).get("conditions"));
    assertEquals("Remember the appendix", text(one(full, i -> "content".equals(i.get("type")) && String.valueOf(i.get("id")).endsWith("/Attachments/1/notes.txt"))));
    // one throws when nothing matches, so this line asserts that the reports folder is emitted as
    // a document item.
    one(full, i -> "document".equals(i.get("type")) && (docs + "reports").equals(i.get("id")));
    // A list carries its site collection's identity, not its web's.
    Map<?, ?> tasks = (Map<?, ?>) one(full, i -> "document".equals(i.get("type")) && (sharepoint.url() + "/sites/team/Lists/Tasks").equals(i.get("id"))).get("fields");
    assertEquals("std:site:5c000000-0000-4000-8000-000000000001:web:3b000000-0000-4000-8000-000000000001", tasks.get("_lw_sharepoint_site_collection_oi_s"));
    // The access-control fetcher: SharePoint groups with their directory members, the directory's users.
    assertEquals(List.of("CORP\\bob", "CN=Engineering,CN=Users,DC=corp,DC=example,DC=com"), one(full, i -> "group".equals(i.get("type")) && "Team Members".equals(i.get("label"))).get("inbound"));
    assertTrue(((List<?>) one(full, i -> "user".equals(i.get("type")) && "CORP\\alice".equals(i.get("id"))).get("outbound"))
        .contains("CN=Engineering,CN=Users,DC=corp,DC=example,DC=com"));
    // Asserts that q1.txt also gets a documentACL item.
    one(full, i -> "documentACL".equals(i.get("type")) && (docs + "reports/q1.txt").equals(i.get("id")));
  }

  @Test
  void fetchesOnlyTheChangesAfterTheCheckpointsAgain() throws Exception {
    // The stand-in's change log, and an item added to the documents after the checkpoint.
    String log = new String(SharepointStandIn.class.getResourceAsStream("/sharepoint/changes.json").readAllBytes(), StandardCharsets.UTF_8);
    // The regex drops the closing bracket at the end of the log, with the whitespace around it. It
    // then appends an Add entry for item 6 and a new closing bracket, so the log stays one JSON
    // array. This relies on the log ending with "]".
    Files.writeString(dir.resolve("changes.json"), log.replaceFirst("\\s*]\\s*$", ",\n  {\"type\": \"Add\", \"list\": \"/sites/team/Shared Documents\", \"item\": 6,"
        + " \"value\": {\"id\": 6, \"name\": \"minutes.txt\", \"content\": \"Minutes of the kick-off\"}}\n]\n"));
    // The same sharepoint.json as the full fetch, so this fetch runs with the same config.
    List<Map<String, Object>> changes = ExampleHost.run(PLUGIN, config(), "fetch");
    assertEquals("Welcome to the renamed team site", text(one(changes, i -> "content".equals(i.get("type")) && (docs + "welcome.txt").equals(i.get("id")))));
    assertEquals("Minutes of the kick-off", text(one(changes, i -> "content".equals(i.get("type")) && (docs + "minutes.txt").equals(i.get("id")))));
    // The delete item is found by the id inside its query, not by an id field.
    one(changes, i -> "delete".equals(i.get("type")) && String.valueOf(i.get("query")).contains("1a000000-0000-4000-8000-000000000002"));
    // After the change log, alice follows the members listed in the full fetch.
    assertEquals(List.of("CORP\\bob", "CN=Engineering,CN=Users,DC=corp,DC=example,DC=com", "CORP\\alice"), one(changes, i -> "group".equals(i.get("type")) && "Team Members".equals(i.get("label"))).get("inbound"));
    // Exactly two checkpoint items are expected from this fetch.
    assertEquals(2, changes.stream().filter(i -> "checkpoint".equals(i.get("type"))).count());
    // q1.txt is not changed in the log, so no item of any type may carry its id.
    assertTrue(changes.stream().noneMatch(i -> (docs + "reports/q1.txt").equals(i.get("id"))));
  }

  @Test
  void buildsTheSecurityFilterOfAnAccountAndSuggestsNothing() throws Exception {
    // The security-filter job for account "alice" must produce a filter ending in an id clause
    // with the domain-qualified name CORP\alice.
    assertTrue(String.valueOf(ExampleHost.run(PLUGIN, config(), "security-filter", "alice").get(0).get("filter")).endsWith("id:\"CORP\\alice\""));
    // The suggest job returns one item, with no suggestion in it.
    assertNull(ExampleHost.run(PLUGIN, config(), "suggest", sharepoint.url()).get(0).get("suggestion"));
  }

  @Test
  void signsInToSharepointOnlineWithTheAccountAndRefusesAWrongPassword() throws Exception {
    // The property is set only while the online server is constructed, and it is cleared before
    // the plugin runs.
    System.setProperty("sharepoint.keystore", System.getProperty("javax.net.ssl.trustStore"));
    try (SharepointStandIn online = new SharepointStandIn(0, dir.resolve("site.json"), null)) {
      System.clearProperty("sharepoint.keystore");
      // A system property named after the sign-in host is set to the online server's url.
      System.setProperty("login.microsoftonline.com", online.url());
      String ntlm = "\"ntlmProperties\": {\"user\": \"crawler\", \"password\": \"secret\", \"domain\": \"CORP\"}";
      String account = "\"sharepointOnlineAuthProperties\": {\"account\": \"crawler@corp.example.com\", \"password\": \"secret\"}";
      // Replacement pairs: the first server's url becomes the online server's url, and the NTLM
      // block becomes the online account block. The ntlm text must therefore match the config's
      // text exactly, or that replacement does nothing.
      String config = config("online.json", sharepoint.url(), online.url(), ntlm, account);
      assertEquals("valid", ExampleHost.run(PLUGIN, config, "validate").get(0).get("type"));
      List<Map<String, Object>> items = ExampleHost.run(PLUGIN, config, "fetch");
      assertEquals("Quarter one figures", text(one(items, i -> "content".equals(i.get("type"))
          && (online.url() + "/sites/team/Shared Documents/reports/q1.txt").equals(i.get("id")))));
      // Only the account password is changed. It gets its own file name, because config never
      // rewrites a name it has already written.
      String wrong = config("online-wrong.json", sharepoint.url(), online.url(), ntlm, account.replace("secret", "wrong"));
      // The validate job reports the refused sign-in through a code beginning with "Invalid
      // credentials".
      assertTrue(String.valueOf(ExampleHost.run(PLUGIN, wrong, "validate").get(0).get("code")).startsWith("Invalid credentials"));
    }
  }

  @Test
  void signsInByFormsWithTheAccount() throws Exception {
    // Adds a formsBasedAuth flag to the NTLM properties by rewriting the end of the domain entry.
    List<Map<String, Object>> items = ExampleHost.run(PLUGIN, config("fba.json", "\"domain\": \"CORP\"}", "\"domain\": \"CORP\", \"formsBasedAuth\": true}"), "fetch");
    assertEquals("Quarter one figures", text(one(items, i -> "content".equals(i.get("type")) && (docs + "reports/q1.txt").equals(i.get("id")))));
    // The web application's content databases list the other site collection (SiteData.asmx, with the login cookie too).
    one(items, i -> (sharepoint.url() + "/sites/archive").equals(i.get("id")));
  }

  /**
   * The base config, written to sharepoint.json with no extra replacements.
   */
  private static String config() throws Exception {
    return config("sharepoint.json");
  }

  /**
   * Replaces any existing file and returns the target so it can be passed on in the same
   * expression.
   */
  private static Path copy(String resource, Path to) throws Exception {
    try (InputStream in = SharepointStandIn.class.getResourceAsStream(resource)) {
      Files.copy(in, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    return to;
  }

  /** The example config pointed at the stand-ins, with more replacements in its text (each text, then its replacement). */
  private static String config(String name, String... replacements) throws Exception {
    // The config text's SharePoint url and its two directory ports are replaced with those of the
    // servers started for this class.
    String config = new String(SharepointConnectorPluginTest.class.getResourceAsStream("/sharepoint-config.json").readAllBytes(), StandardCharsets.UTF_8)
        .replace("http://127.0.0.1:8091", sharepoint.url()).replace("10389", String.valueOf(directory.port()))
        .replace("13268", String.valueOf(directory.globalCatalogPort()));
    // Replacements come in pairs, each text and then what replaces it: ("a", "b", "c", "d")
    // replaces every literal "a" with "b", then every "c" with "d". An odd count throws on
    // replacements[i + 1].
    for (int i = 0; i < replacements.length; i += 2) {
      config = config.replace(replacements[i], replacements[i + 1]);
    }
    Path file = dir.resolve(name);
    // A file is written only when it does not exist yet. A second call with the same name returns
    // the path of the first text, whatever replacements it is given.
    if (!Files.exists(file)) {
      Files.writeString(file, config);
    }
    return file.toString();
  }

  private static Map<String, Object> one(List<Map<String, Object>> items, Predicate<Map<String, Object>> which) {
    // Returns the first match. When nothing matches it fails with an AssertionError that lists
    // every item, so the test output shows what was emitted.
    return items.stream().filter(which).findFirst().orElseThrow(() -> new AssertionError("No such item among " + items));
  }

  private static String text(Map<String, Object> item) {
    // The content value is Base64 text; it is decoded and read as UTF-8.
    return new String(Base64.getDecoder().decode((String) item.get("content")), StandardCharsets.UTF_8);
  }
}
