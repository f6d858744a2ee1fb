package com.ixsadex.connector.plugins.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.stubs.graph.GraphServer;
import com.ixsadex.stubs.host.ExampleHost;
import com.ixsadex.stubs.sharepoint.SharepointStandIn;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin's jobs through the example host against the SharePoint stand-in: validation, a full fetch, an
 * incremental fetch from the change log, and the rules a fetch applies.
 */
class SharepointOptimizedPluginTest {

  /**
   * The plugin is loaded from the compiled classes directory, a path relative to the working
   * directory, so the classes must be built before these tests run.
   */
  private static final String PLUGIN = "target/classes";
  /**
   * Key of the team site collection's root web. Item ids in the expected results start with it,
   * for example TEAM + ":11" for group 11.
   */
  private static final String TEAM = "std:site:5c000000-0000-4000-8000-000000000001:web:3b000000-0000-4000-8000-000000000001";
  /**
   * Key of the site collection that the change-log test deletes. Its delete must come after a
   * confirmation item.
   */
  private static final String ARCHIVE = "std:site:5c000000-0000-4000-8000-000000000002:web:3b000000-0000-4000-8000-000000000003";
  /**
   * Key of the Shared Documents list. Item keys add ":item:N" to it, and the folder's role
   * assignment document adds ":ra" after that.
   */
  private static final String DOCUMENTS = TEAM + ":list:1a000000-0000-4000-8000-000000000001";
  private static final ObjectMapper JSON = new ObjectMapper();

  @TempDir
  static Path dir;
  private static SharepointStandIn sharepoint;
  private static Path config;
  /**
   * Items emitted by the one full fetch in fullFetch, read by
   * fetchesSitesListsItemsAttachmentsAndTheirAcls.
   */
  private static List<Map<String, Object>> full;

  @BeforeAll
  static void fullFetch() throws Exception {
    sharepoint = standIn(dir);
    // The change-log test reuses this config file, so its second fetch runs with the same id.
    config = config("team", sharepoint, Map.of("siteCollectionDeletionThreshold", 0));
    full = ExampleHost.run(PLUGIN, config.toString(), "fetch");
  }

  @AfterAll
  static void stop() {
    sharepoint.close();
  }

  @Test
  void validatesTheConnectionAndRefusesAWrongPassword() throws Exception {
    assertEquals("valid", ExampleHost.run(PLUGIN, config.toString(), "validate").get(0).get("type"));
    // putAll replaces the whole ntlmProperties entry, so the user and domain are given again
    // alongside the wrong password.
    Path wrong = config("wrong", sharepoint, Map.of("ntlmProperties", Map.of("user", "crawler", "password", "wrong", "domain", "CORP")));
    Map<String, Object> error = ExampleHost.run(PLUGIN, wrong.toString(), "validate").get(0);
    assertEquals("validationError", error.get("type"));
    // The whole error map is the failure message, so a mismatch shows what was actually emitted.
    assertTrue(error.toString().contains("Authorization problem"), error.toString());
  }

  @Test
  void fetchesSitesListsItemsAttachmentsAndTheirAcls() {
    Map<String, Object> report = one(full, i -> "content".equals(i.get("type")) && url(i).endsWith("/reports/q1.txt"));
    assertEquals("Quarter one figures", text(report));
    // The file inherits the unique permissions of its folder, whose role assignment document lists them.
    assertEquals(List.of(DOCUMENTS + ":item:1:ra"), report.get("acls"));
    Map<String, Object> folderAcl = one(full, i -> (DOCUMENTS + ":item:1:ra").equals(i.get("id")));
    // Inbound principals include a domain user, a SID, and the "sa-" principal of the team web.
    assertTrue(inbound(folderAcl).containsAll(List.of("corp\\alice", "s-1-5-21-1111111111-2222222222-3333333333-1201", "sa-" + TEAM)));
    assertEquals("Remember the appendix", text(one(full, i -> String.valueOf(i.get("id")).startsWith("attachment_"))));
    assertTrue(inbound(one(full, i -> (TEAM + ":11").equals(i.get("id")))).contains("corp\\bob"));
    assertTrue(full.stream().anyMatch(i -> "document".equals(i.get("type")) && "Review the budget".equals(field(i, "title_s"))));
  }

  @Test
  void fetchesTheChangesOfTheChangeLogAndConfirmsADeletedSiteCollectionBeforeDeletingIt() throws Exception {
    List<Object> changes = JSON.readValue(SharepointStandIn.class.getResourceAsStream("/sharepoint/changes.json"), List.class);
    String documents = "/sites/team/Shared Documents";
    changes.addAll(List.of(Map.of("web", "/sites/team/projects", "type", "Update"),
        Map.of("list", documents, "item", 2, "type", "AssignmentAdd"),
        Map.of("list", documents, "item", 4, "type", "DeleteObject"),
        Map.of("list", documents, "item", 3, "type", "SystemUpdate"),
        Map.of("site", "/sites/archive", "type", "DeleteObject")));
    JSON.writeValue(dir.resolve("changes.json").toFile(), changes);
    List<Map<String, Object>> items = ExampleHost.run(PLUGIN, config.toString(), "fetch");

    assertEquals("Welcome to the renamed team site", text(one(items, i -> url(i).endsWith("/welcome.txt"))));
    // Used only for its side effect: one throws AssertionError when no item matches.
    one(items, i -> "delete".equals(i.get("type"))
        && "1a000000-0000-4000-8000-000000000002".equals(((Map<?, ?>) i.get("query")).get("_lw_list_guid_s")));
    assertTrue(inbound(one(items, i -> (TEAM + ":11").equals(i.get("id")))).contains("corp\\alice"));
    // Each change type gives its emit: a full or a partial fetch again, or a delete; an unsupported one nothing.
    List<String> candidates = items.stream().filter(i -> "candidate".equals(i.get("type")))
        .map(i -> String.valueOf(i.get("id")).replaceAll("_127.0.0.1_sp_.*_(\\w+)$", "_$1")).collect(Collectors.toList());
    assertTrue(candidates.containsAll(List.of("web-change_false", "list-item-change_true", "list-item-change_false",
        "group_11")), candidates.toString());
    // Exactly two candidates come from list-item changes: one with true and one with false.
    assertEquals(2, candidates.stream().filter(c -> c.startsWith("list-item-change_")).count());
    one(items, i -> "delete".equals(i.get("type"))
        && "1a000000-0000-4000-8000-000000000001:4".equals(((Map<?, ?>) i.get("query")).get("_lw_sharepoint_listitem_guid_ss")));
    int confirmation = indexOf(items, i -> String.valueOf(i.get("id")).startsWith("confirmation_"));
    int delete = indexOf(items, i -> String.valueOf(i.get("query")).contains("_lw_sharepoint_site_collection_oi_s=" + ARCHIVE));
    // Both indexes are positions in emit order, so this checks that the confirmation is emitted
    // before the archive's site collection delete.
    assertTrue(confirmation >= 0 && delete > confirmation, "confirmation " + confirmation + ", delete " + delete);
  }

  @Test
  void appliesRegexesExtensionsAndSizeLimitsWithAnExcludedSiteCollection() throws Exception {
    SharepointStandIn fresh = standIn(Files.createDirectories(dir.resolve("rules")));
    Map<String, Object> webApplication = new HashMap<>();
    webApplication.put("webApplicationUrl", fresh.url());
    // Only the team site collection's URLs pass the inclusive regex, so no id of the archive site
    // collection may appear.
    webApplication.put("inclusiveRegexes", List.of(".*/sites/team.*"));
    webApplication.put("exclusiveRegexes", List.of(".*/projects.*"));
    webApplication.put("includedFileExtensions", List.of("txt", "png"));
    // png is both included and excluded, and logo.png must be absent, so the exclusion has to win.
    // readme.md must be absent because md is not on the include list.
    webApplication.put("excludedFileExtensions", List.of("png"));
    List<Map<String, Object>> items = ExampleHost.run(PLUGIN, config("rules", fresh, Map.of("webApplication",
        webApplication, "sizeLimitProperties", Map.of("maxSizeBytes", 20))).toString(), "fetch");
    fresh.close();

    assertTrue(items.stream().noneMatch(i -> String.valueOf(i.get("id")).contains("5c000000-0000-4000-8000-000000000002")));
    assertTrue(items.stream().noneMatch(i -> url(i).contains("/projects") || url(i).endsWith("logo.png")
        || url(i).endsWith("readme.md")));
    assertEquals("Quarter one figures", text(one(items, i -> url(i).endsWith("/reports/q1.txt"))));
    Map<String, Object> welcome = one(items, i -> url(i).endsWith("/welcome.txt"));
    assertEquals("document", welcome.get("type"));
    assertEquals("file size", field(welcome, "_lw_contents_excluded_s"));
  }

  @Test
  void downloadsTheContentsOfEveryExtensionOfACommaSeparatedEntry() throws Exception {
    SharepointStandIn fresh = standIn(Files.createDirectories(dir.resolve("contents")));
    // A single entry "md, txt" holding two extensions and a space. The test expects txt to be
    // downloaded from it.
    Map<String, Object> webApplication = Map.of("webApplicationUrl", fresh.url(), "includeContentsExtensions", List.of("md, txt"));
    List<Map<String, Object>> items = ExampleHost.run(PLUGIN, config("contents", fresh, Map.of("webApplication",
        webApplication)).toString(), "fetch");
    fresh.close();

    assertEquals("Quarter one figures", text(one(items, i -> "content".equals(i.get("type")) && url(i).endsWith("/reports/q1.txt"))));
  }

  @Test
  void signsInToSharepointOnlineWithTheAccountAndRefusesAWrongPassword() throws Exception {
    try (SharepointStandIn online = online("online")) {
      // Set before the config is run and never cleared here. The app sign-in test sets the
      // property again before its own use.
      System.setProperty("login.microsoftonline.com", online.url());
      Map<String, Object> account = Map.of("account", "crawler@corp.example.com", "password", "secret");
      // The empty ntlmProperties map replaces the default NTLM user, so the fetch can sign in only
      // with the online account.
      List<Map<String, Object>> items = ExampleHost.run(PLUGIN, config("online", online, Map.of("webApplication", team(online),
          "ntlmProperties", Map.of(), "sharepointOnlineAuthProperties", account)).toString(), "fetch");
      assertEquals("Quarter one figures", text(one(items, i -> "content".equals(i.get("type")) && url(i).endsWith("/reports/q1.txt"))));
      // The validation checks the connection of NTLM and OAuth only; the fetch refuses a wrong password.
      Path wrong = config("online-wrong", online, Map.of("webApplication", team(online), "ntlmProperties", Map.of(),
          "sharepointOnlineAuthProperties", Map.of("account", "crawler@corp.example.com", "password", "wrong")));
      Map<String, Object> error = one(ExampleHost.run(PLUGIN, wrong.toString(), "fetch"), i -> "error".equals(i.get("type")));
      assertTrue(String.valueOf(error.get("error")).contains("Sign-in to " + online.url() + " failed (account sign-in)"), error.toString());
    }
  }

  @Test
  void signsInAsAnAppWithATokenOfTheTokenEndpointAndRefusesAWrongSecret() throws Exception {
    // Copied from the stubs module, a path relative to the working directory, into the temp
    // directory.
    Path tenant = Files.copy(Paths.get("../stubs/servers/src/main/resources/graph/tenant.json"), dir.resolve("tenant.json"));
    GraphServer graph = GraphServer.start(tenant, 0);
    // The token endpoint's issuer, which the SharePoint stand-in asks about each bearer token.
    System.setProperty("login.microsoftonline.com", graph.url());
    try (SharepointStandIn online = online("app")) {
      Map<String, Object> app = Map.of("appAuthClientId", "example-client", "appAuthClientSecret", "example-secret",
          "appAuthAzureLoginEndpoint", graph.url());
      Path config = config("app", online, Map.of("webApplication", team(online), "ntlmProperties", Map.of(), "sharepointOnlineAuthProperties", app));
      assertEquals("valid", ExampleHost.run(PLUGIN, config.toString(), "validate").get(0).get("type"));
      List<Map<String, Object>> items = ExampleHost.run(PLUGIN, config.toString(), "fetch");
      assertEquals("Quarter one figures", text(one(items, i -> "content".equals(i.get("type")) && url(i).endsWith("/reports/q1.txt"))));
      // A mutable copy, because the Map.of result cannot be changed.
      Map<String, Object> wrongSecret = new HashMap<>(app);
      wrongSecret.put("appAuthClientSecret", "wrong");
      Path wrong = config("app-wrong", online, Map.of("webApplication", team(online), "ntlmProperties", Map.of(),
          "sharepointOnlineAuthProperties", wrongSecret));
      assertTrue(ExampleHost.run(PLUGIN, wrong.toString(), "validate").get(0).toString().contains("Authorization problem"));
    } finally {
      // Stopped in finally, so a failed assertion does not leave the Graph server running.
      graph.stop();
    }
  }

  /** The stand-in over HTTPS as SharePoint Online, with the test keystore that the client trusts. */
  private static SharepointStandIn online(String name) throws Exception {
    System.setProperty("sharepoint.keystore", System.getProperty("javax.net.ssl.trustStore"));
    try {
      return standIn(Files.createDirectories(dir.resolve(name)));
    } finally {
      System.clearProperty("sharepoint.keystore");
    }
  }

  private static Map<String, Object> team(SharepointStandIn server) {
    // Limits the crawl to the /sites/team site collection.
    return Map.of("webApplicationUrl", server.url(), "siteCollections", List.of("/sites/team"));
  }

  private static SharepointStandIn standIn(Path dir) throws Exception {
    Path data = dir.resolve("site.json");
    try (InputStream in = SharepointStandIn.class.getResourceAsStream("/sharepoint/site.json")) {
      Files.copy(in, data);
    }
    return new SharepointStandIn(0, data, dir.resolve("changes.json"));
  }

  /** A config of its own id (so of its own store), with the given properties over the stand-in's defaults. */
  private static Path config(String name, SharepointStandIn server, Map<String, Object> properties) throws Exception {
    // putAll below replaces whole top-level entries and does not merge nested maps. A caller that
    // passes webApplication must therefore include webApplicationUrl itself.
    Map<String, Object> all = new HashMap<>();
    all.put("webApplication", Map.of("webApplicationUrl", server.url()));
    all.put("ntlmProperties", Map.of("user", "crawler", "password", "secret", "domain", "CORP"));
    all.put("fetchTaxonomies", true);
    all.put("fetchRetryProperties", Map.of("maxRetries", 0));
    all.putAll(properties);
    Path file = dir.resolve(name + ".json");
    // The random UUID makes each id unique even for a repeated name.
    JSON.writeValue(file.toFile(), Map.of("id", name + "-" + UUID.randomUUID(), "pipelineId", "default",
        "parserId", "default", "properties", all));
    return file;
  }

  private static Map<String, Object> one(List<Map<String, Object>> items, Predicate<Map<String, Object>> which) {
    return items.get(indexOf(items, which));
  }

  /**
   * Returns the index of the first match, or throws AssertionError with the item count. This lets
   * one() and the order checks act as assertions.
   */
  private static int indexOf(List<Map<String, Object>> items, Predicate<Map<String, Object>> which) {
    for (int i = 0; i < items.size(); i++) {
      if (which.test(items.get(i))) {
        return i;
      }
    }
    throw new AssertionError("No such item among " + items.size());
  }

  private static String url(Map<String, Object> item) {
    return String.valueOf(field(item, "url_s"));
  }

  private static Object field(Map<String, Object> item, String name) {
    // Returns null when an item has no fields map. url() then yields the text "null", so its
    // endsWith and contains checks are false instead of throwing.
    return item.get("fields") instanceof Map ? ((Map<?, ?>) item.get("fields")).get(name) : null;
  }

  @SuppressWarnings("unchecked")
  private static List<String> inbound(Map<String, Object> item) {
    return (List<String>) item.get("inbound");
  }

  private static String text(Map<String, Object> item) {
    // The content is Base64 decoded and read as UTF-8. An item without content makes the decoder
    // throw.
    return new String(Base64.getDecoder().decode((String) item.get("content")), StandardCharsets.UTF_8);
  }
}
