/*
 * Runs the Google Drive plugin end to end through ExampleHost, against a local Google API server
 * that reads a data file one test rewrites between runs. Each test writes a config from a JSON
 * resource with some properties overridden, runs one host command and inspects the returned items.
 * Each item is a map with a type and usually an id. The server, the data copy and the temporary
 * folder are shared by the whole class, so a test that edits the data must restore it.
 */
package com.ixsadex.fusion.connector.plugins.googledrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixsadex.fusion.connector.plugin.api.suggester.ConnectorConfigSuggestion;
import com.ixsadex.fusion.connector.plugins.googledrive.client.GoogleDriveClientImpl;
import com.ixsadex.stubs.google.GoogleApiServer;
import com.ixsadex.stubs.host.ExampleHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plugin through the example host against the Google APIs stand-in, on a copy of its data file.
 */
class GoogleDrivePluginTest {
  private static final ObjectMapper JSON = new ObjectMapper();

  @TempDir
  static Path dir;
  static Path data;
  static GoogleApiServer google;

  @BeforeAll
  static void startGoogle() throws Exception {
    data = dir.resolve("data.json");
    // A copy, so that edits never touch the resource in the source tree. The relative path needs
    // the module folder as the working directory.
    Files.copy(Paths.get("../stubs/servers/src/main/resources/google/data.json"), data);
    // Port 0 lets the server take a free port.
    google = new GoogleApiServer(0, data);
    // Points the Drive client at the local server; it must be set before any host run.
    System.setProperty(GoogleDriveClientImpl.ROOT_URL_PROPERTY, google.rootUrl());
  }

  @AfterAll
  static void stopGoogle() {
    google.close();
  }

  @Test
  void fetchesInFullThenTheChanges() throws Exception {
    // Empty overrides keep the resource's properties as they are.
    Path config = config("oauth.json", "full", Map.of());
    List<Map<String, Object>> full = host(config, "fetch");
    // Maps each content item's id to its decoded text.
    assertEquals(Map.of("plan", "The plan for next year.", "report", "Quarterly report: sales are up.",
        "budget", "item,cost\nlaptops,1200\n", "chart", "box -> arrow"), contents(full), "the trashed file is left out");
    // The site file gives an error item instead of content.
    assertEquals(Set.of("site"), ids(full, "error"), "no export format for a Google site");

    ObjectNode changed = (ObjectNode) JSON.readTree(data.toFile());
    ArrayNode files = (ArrayNode) changed.get("files");
    // Walks backwards so that removing an element does not shift the elements still to be visited.
    for (int i = files.size() - 1; i >= 0; i--) {
      ObjectNode file = (ObjectNode) files.get(i);
      // report gets new content, budget is trashed and chart is removed; the next fetch should
      // show only these three.
      switch (file.get("id").asText()) {
        case "report" -> file.put("content", "Sales are down.");
        case "budget" -> file.put("trashed", true);
        case "chart" -> files.remove(i);
        default -> { }
      }
    }
    JSON.writeValue(data.toFile(), changed);
    // The second fetch with the same config is expected to report only the changes: new content
    // and deletes.
    List<Map<String, Object>> incremental = host(config, "fetch");
    // Restores the original data before asserting, so a failed assertion cannot leave the changed
    // data behind for the other tests.
    JSON.writeValue(data.toFile(), JSON.readTree(Paths.get("../stubs/servers/src/main/resources/google/data.json").toFile()));
    assertEquals(Map.of("report", "Sales are down."), contents(incremental));
    // Both the trashed file and the removed file come back as deletes.
    assertEquals(Set.of("budget", "chart"), ids(incremental, "delete"));
  }

  @Test
  void serviceAccountCrawlsEachUserPageByPageWithTheFilters() throws Exception {
    // Page sizes of 1 force one request per user and per child page, which exercises paging.
    // maxSizeBytes 20 skips any larger file.
    Path config = config("service-account.json", "filters", Map.of("excludedMimeTypes", "application/vnd.google-apps.document",
        "userExcludeList", "bob@example.com", "maxSizeBytes", 20, "indexTrash", true, "childPageSize", 1, "userQueryPageSize", 1));
    List<Map<String, Object>> items = host(config, "fetch");
    assertEquals(Set.of("old", "budget", "chart"), contents(items).keySet(), "trashed file indexed, document excluded");
    // Skip items carry their reasons. The report's text, "Quarterly report: sales are up.", is 31
    // bytes, over the 20-byte limit.
    assertEquals(Map.of("notes", Set.of("owned-by-excluded-user"), "report", Set.of("too-large")), items.stream()
        .filter(item -> item.get("type").equals("skip")).collect(Collectors.toMap(item -> (String) item.get("id"), item -> item.get("reasons"))));
  }

  @Test
  void includedMimeTypesFilterTheListing() throws Exception {
    // Only items of these two MIME types are listed, and of the files only the report is expected
    // as content.
    Path config = config("oauth.json", "included", Map.of("includedMimeTypes", "application/vnd.google-apps.folder,text/plain"));
    assertEquals(Set.of("report"), contents(host(config, "fetch")).keySet());
  }

  @Test
  void validatorTakesOneWholeCredentialSet() throws Exception {
    // Each complete credential set validates on its own.
    assertEquals("valid", host(config("oauth.json", "good", Map.of()), "validate").get(0).get("type"));
    assertEquals("valid", host(config("service-account.json", "good-sa", Map.of()), "validate").get(0).get("type"));
    // Mixing OAuth fields into a service-account config flags each of the six credential fields
    // exactly once.
    assertEquals(Map.of("clientId", 1L, "clientSecret", 1L, "refreshToken", 1L, "serviceAccountId", 1L, "serviceAccountPrivateKey", 1L,
        "serviceAccountEmail", 1L), errors(config("service-account.json", "both", Map.of("clientId", "c", "clientSecret", "s", "refreshToken", "r"))));
    // A refresh token of one space is expected to give six validation errors.
    assertEquals(6, errors(config("oauth.json", "partial", Map.of("refreshToken", " "))).size());
    // Each of these three settings gives one error in an OAuth config.
    assertEquals(Map.of("initialItemIds", 1L, "userSearchQuery", 1L, "userExcludeList", 1L), errors(config("oauth.json", "oauth-only",
        Map.of("initialItemIds", List.of("root", "abc"), "userSearchQuery", "email:a*", "userExcludeList", "bob@example.com"))));
  }

  @Test
  void suggesterStartsFromTheInput() throws Exception {
    // The input has spaces around it; the suggested initialItemIds holds it trimmed.
    ConnectorConfigSuggestion suggestion = (ConnectorConfigSuggestion) host(config("oauth.json", "suggest", Map.of()), "suggest", " 1AbC ")
        .get(0).get("suggestion");
    assertEquals(List.of("1AbC"), ((Map<?, ?>) suggestion.getConfig().get("properties")).get("initialItemIds"));
  }

  @Test
  void securityFilterHasTheUserTheDomainAndTheGroups() throws Exception {
    // One OR clause per principal. The domain and the groups for alice come from the server's
    // data.
    assertEquals("{!lucene q.op=OR} acl_user_ss:alice acl_domain_ss:example.com acl_group_ss:Engineering acl_group_ss:Sales",
        host(config("oauth.json", "security", Map.of()), "security-filter", "alice").get(0).get("filter"));
  }

  @Test
  void directoryItemsAreTheFolders() throws Exception {
    // Lists the children of root as seen by alice; only folders are expected among the items.
    Path config = config("service-account.json", "directories", Map.of("serviceAccountEmail", "alice@example.com"));
    List<Map<String, Object>> items = host(config, "directory-items", "root");
    assertEquals(List.of("docs"), items.stream().map(item -> item.get("id")).toList());
  }

  /**
   * Builds ExampleHost's arguments: the plugin class folder, the config path, then the command and
   * its arguments. For example, (config, "suggest", " 1AbC ") gives [target/classes, config,
   * suggest, " 1AbC "].
   */
  private static List<Map<String, Object>> host(Path config, String... command) throws Exception {
    String[] args = new String[command.length + 2];
    args[0] = "target/classes";
    args[1] = config.toString();
    System.arraycopy(command, 0, args, 2, command.length);
    return ExampleHost.run(args);
  }

  /**
   * Reads a classpath resource and merges the given properties into its properties object,
   * replacing any keys already there. It writes the result to name.json in the shared folder, so
   * reusing a name overwrites that file.
   */
  private static Path config(String resource, String name, Map<String, Object> properties) throws Exception {
    ObjectNode config = (ObjectNode) JSON.readTree(GoogleDrivePluginTest.class.getResource("/" + resource));
    ((ObjectNode) config.get("properties")).setAll((ObjectNode) JSON.valueToTree(properties));
    Path file = dir.resolve(name + ".json");
    JSON.writeValue(file.toFile(), config);
    return file;
  }

  /**
   * Maps each content item's id to its text, decoded from Base64 as UTF-8; a repeated id makes
   * toMap throw.
   */
  private static Map<String, String> contents(List<Map<String, Object>> items) {
    return items.stream().filter(item -> item.get("type").equals("content")).collect(Collectors.toMap(item -> (String) item.get("id"),
        item -> new String(Base64.getDecoder().decode((String) item.get("content")), StandardCharsets.UTF_8)));
  }

  private static Set<String> ids(List<Map<String, Object>> items, String type) {
    return items.stream().filter(item -> item.get("type").equals(type)).map(item -> (String) item.get("id")).collect(Collectors.toSet());
  }

  /**
   * Counts validationError items per id in a TreeMap. Map equality ignores order, so comparing
   * with Map.of still works.
   */
  private static Map<String, Long> errors(Path config) throws Exception {
    return host(config, "validate").stream().filter(item -> item.get("type").equals("validationError"))
        .collect(Collectors.groupingBy(item -> (String) item.get("id"), TreeMap::new, Collectors.counting()));
  }
}
