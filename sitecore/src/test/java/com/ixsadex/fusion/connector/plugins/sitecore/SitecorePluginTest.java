package com.ixsadex.fusion.connector.plugins.sitecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.stubs.host.ExampleHost;
import com.ixsadex.stubs.sitecore.SitecoreServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin's jobs through the example host against the Sitecore stand-in, with the README's config.
 */
class SitecorePluginTest {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final String HOME = "a0000000-0000-0000-0000-000000000003";
  private static final String ABOUT = "a0000000-0000-0000-0000-000000000004";
  private static final String NEWS = "a0000000-0000-0000-0000-000000000005";
  private static final String README = "/~/media/a0000000-0000-0000-0000-000000000008.ashx";

  @TempDir
  Path dir;
  private SitecoreServer server;

  @BeforeEach
  void start() throws Exception {
    server = new SitecoreServer(null, 0, 0);
  }

  @AfterEach
  void stop() throws Exception {
    server.close();
  }

  /** The README's config pointed at this test's stand-in, with these properties set. */
  @SuppressWarnings("unchecked")
  private String config(Map<String, Object> changes) throws Exception {
    // Jackson reads JSON objects as mutable maps, so the properties below can be changed in place
    // before the file is written.
    Map<String, Object> config = JSON.readValue(getClass().getResource("/sitecore-config.json"), Map.class);
    Map<String, Object> properties = (Map<String, Object>) config.get("properties");
    properties.put("sitecoreServerURL", server.url());
    ((Map<String, Object>) properties.get("databaseProperties")).put("sitecoreDatabasePort", server.sqlPort());
    changes.forEach((key, value) -> {
      // A map change is merged one level deep into a map property, so databaseProperties with only
      // sitecoreDatabasePassword keeps the host and port set above; any other change replaces the
      // property.
      if (value instanceof Map && properties.get(key) instanceof Map) {
        ((Map<String, Object>) properties.get(key)).putAll((Map<String, Object>) value);
      } else {
        properties.put(key, value);
      }
    });
    // Every call writes the same file name, so a config must be run before the next one is built,
    // as the validator test does.
    Path file = dir.resolve("config.json");
    JSON.writeValue(file.toFile(), config);
    return file.toString();
  }

  private static List<Map<String, Object>> run(String config, String command) throws Exception {
    return ExampleHost.run("target/classes", config, command);
  }

  /**
   * Ids of the items of one type as a set, so a repeated id counts once and order does not matter.
   */
  private static Set<String> ids(List<Map<String, Object>> items, String type) {
    return items.stream().filter(item -> type.equals(item.get("type"))).map(item -> (String) item.get("id")).collect(Collectors.toSet());
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> fields(List<Map<String, Object>> items, String type, String id) {
    // The fields of the first item with that type and id; orElseThrow fails the test with
    // NoSuchElementException when there is none.
    return items.stream().filter(item -> type.equals(item.get("type")) && id.equals(item.get("id")))
        .map(item -> (Map<String, Object>) item.get("fields")).findFirst().orElseThrow();
  }

  /** Changes an item through the stand-in's SSC API, as an editor would. */
  private void change(String method, String id, String body) throws Exception {
    HttpClient http = HttpClient.newHttpClient();
    // Logs in as admin and reads the token from the JSON answer; the item request then sends it in
    // the token header.
    String login = http.send(HttpRequest.newBuilder(URI.create(server.url() + "/sitecore/api/ssc/auth/login"))
        .POST(BodyPublishers.ofString("{\"domain\":\"sitecore\",\"username\":\"admin\",\"password\":\"b\"}")).build(),
        BodyHandlers.ofString()).body();
    int status = http.send(HttpRequest.newBuilder(URI.create(server.url() + "/sitecore/api/ssc/item/" + id))
        .header("token", JSON.readTree(login).get("token").asText()).method(method, BodyPublishers.ofString(body)).build(),
        BodyHandlers.discarding()).statusCode();
    // Both PATCH and DELETE must answer 204, else the test stops before the second fetch.
    assertEquals(204, status);
  }

  @Test
  void fullFetchThenIncrementalFetchThroughSql() throws Exception {
    String config = config(Map.of());
    List<Map<String, Object>> full = run(config, "fetch");
    assertEquals(Set.of(HOME, ABOUT, NEWS, "a0000000-0000-0000-0000-000000000007", "a0000000-0000-0000-0000-000000000008"),
        ids(full, "document"));
    Map<String, Object> home = fields(full, "document", HOME);
    assertEquals("/sitecore/content/Home", home.get("ItemPath"));
    assertEquals("Welcome", home.get("Title"));
    assertEquals(true, home.get("Show In Menu"));
    assertEquals("2024-01-15T09:30:00Z", home.get("Published"));
    // Related is a reference field: its ids arrive lower-cased and without braces, in stored
    // order.
    assertEquals(List.of(ABOUT, NEWS), home.get("Related"));
    // Compared through Number, so the check holds whether the integer arrives as Integer or Long.
    assertEquals(7, ((Number) home.get("Rank")).intValue());
    assertEquals(4.5, home.get("Rating"));
    // Map equality compares entries only, so the order of the tags does not matter here.
    assertEquals(Map.of("color", "blue", "size", "large"), home.get("Tags"));
    // False means the tristate held "0"; an unset tristate would leave the field out rather than
    // give false.
    assertEquals(false, home.get("Featured"));
    // The password processor returns null, so the field must be absent, not present with a null
    // value.
    assertFalse(home.containsKey("Editor Password"));
    // Media item ...8 is a document under its bare id, while its bytes arrive Base64-encoded as a
    // content item keyed by its /~/media/ path.
    assertEquals("Read me first.", full.stream().filter(item -> README.equals(item.get("id")) && "content".equals(item.get("type")))
        .map(item -> new String(Base64.getDecoder().decode((String) item.get("content")))).findFirst().orElseThrow());
    // Counts distinct checkpoint ids, since ids() collapses repeats.
    assertEquals(2, ids(full, "checkpoint").size());

    change("PATCH", NEWS, "{\"Title\":\"Latest news\"}");
    change("DELETE", ABOUT, "");
    // Between the runs News gets a new title and About is deleted; the second run of the same
    // config is expected to report just those two changes.
    List<Map<String, Object>> incremental = run(config, "fetch");
    assertEquals(Set.of(NEWS), ids(incremental, "document"));
    assertEquals("Latest news", fields(incremental, "document", NEWS).get("Title"));
    // A deleted item comes back as a delete item, never as a document.
    assertEquals(Set.of(ABOUT), ids(incremental, "delete"));
    assertEquals(Set.of(), ids(incremental, "error"));
  }

  @Test
  void withoutDatabaseHostTheNextFetchIsARecrawl() throws Exception {
    // With an empty database host the second fetch again emits all five documents, and no errors.
    String config = config(Map.of("databaseProperties", Map.of("sitecoreDatabaseHost", "")));
    run(config, "fetch");
    List<Map<String, Object>> recrawl = run(config, "fetch");
    assertEquals(5, ids(recrawl, "document").size());
    assertEquals(Set.of(), ids(recrawl, "error"));
  }

  @Test
  void checkersSkipByPathRegexAndMediaExtension() throws Exception {
    // News is skipped by the path regex and media item ...8 by its txt extension; skipped items
    // come back as skip, not document.
    List<Map<String, Object>> items = run(config(Map.of("regexConfig", Map.of("exclusiveRegexes", List.of(".*/News")),
        "extensionConfig", Map.of("excludedFileExtensions", List.of("txt")))), "fetch");
    assertEquals(Set.of(NEWS, "a0000000-0000-0000-0000-000000000008"), ids(items, "skip"));
    assertEquals(Set.of(HOME, ABOUT, "a0000000-0000-0000-0000-000000000007"), ids(items, "document"));
  }

  @Test
  void validatorChecksLoginAndDatabaseCredentials() throws Exception {
    assertEquals(Set.of("sitecore"), ids(run(config(Map.of()), "validate"), "valid"));
    // Only the Sitecore password is wrong here, so the single validationError id must name the
    // login check.
    assertEquals(Set.of("Sitecore credentials"), ids(run(config(Map.of("sitecorePassword", "wrong")), "validate"), "validationError"));
    // The nested merge keeps the database host and port, so only the database password is wrong
    // and the error names the database check.
    assertEquals(Set.of("Sitecore database credentials"),
        ids(run(config(Map.of("databaseProperties", Map.of("sitecoreDatabasePassword", "wrong"))), "validate"), "validationError"));
  }
}
