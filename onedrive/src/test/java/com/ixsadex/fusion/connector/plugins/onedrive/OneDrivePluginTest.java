/*
 * Runs the OneDrive plugin's commands through ExampleHost against a GraphServer that serves a
 * temporary copy of tenant.json. One server, data file and temp directory are shared by every test
 * in the class. Each test writes a copy of the example config with a chosen client secret, runs a
 * host command, and inspects the returned items, which are maps keyed by "type" and "id". The
 * content test edits the data file between two fetches on the same config to check the incremental
 * run. The token test builds the client directly and expires the server's tokens before each call.
 */
package com.ixsadex.fusion.connector.plugins.onedrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Iterators;
import com.ixsadex.fusion.connector.plugins.onedrive.client.MsGraphOneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.client.delegate.DefaultMSGraphDelegate;
import com.ixsadex.fusion.connector.plugins.onedrive.client.oauth.DefaultOAuthTokenClient;
import com.ixsadex.fusion.connector.plugins.onedrive.client.oauth.factory.DefaultHttpClientFactory;
import com.ixsadex.fusion.schema.ModelGenerator;
import com.ixsadex.stubs.graph.GraphServer;
import com.ixsadex.stubs.host.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OneDrive plugin's jobs through the example host against the Graph stand-in, on a copy of its data
 * file and the plugin's example config (security trimming on, *.tmp excluded, at most 30 bytes).
 */
class OneDrivePluginTest {

  /**
   * Reads and rewrites tenant.json as a tree, so the content test can change the data in place.
   */
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final String ALICE = "a1f0c2d4-0001-4000-8000-000000000001";
  private static final String BOB = "a1f0c2d4-0002-4000-8000-000000000002";

  /**
   * Static so that the server and data copy started once in start serve every test.
   */
  private static Path dir;
  private static Path data;
  private static GraphServer graph;

  @BeforeAll
  static void start() throws Exception {
    dir = Files.createTempDirectory("onedrive");
    // The tests edit this copy, which leaves the resource file under the stubs module unchanged.
    data = Files.copy(Paths.get("../stubs/servers/src/main/resources/graph/tenant.json"), dir.resolve("tenant.json"));
    graph = GraphServer.start(data, 0);
    // Both host-named properties get the same server URL, and they are set before any test runs a
    // host command or builds a client.
    System.setProperty("login.microsoftonline.com", graph.url());
    System.setProperty("graph.microsoft.com", graph.url());
  }

  @AfterAll
  static void stop() throws Exception {
    graph.stop();
  }

  /**
   * Runs a host command on the example config saved under that name, with that client secret.
   */
  private static List<Map<String, Object>> host(String name, String secret, String... command) throws Exception {
    // The file name is chosen per call, so a repeated name such as "content" overwrites the
    // earlier config.
    Path config = dir.resolve(name + ".json");
    // With "example-secret" as the argument the config is an unchanged copy; any other value
    // replaces only the secret.
    Files.writeString(config, Files.readString(Paths.get("src/main/resources/example-config.json"))
        .replace("example-secret", secret));
    // Argument layout is resources dir, config path, then the command, so "fetch", "content" gives
    // four arguments.
    String[] args = new String[command.length + 2];
    args[0] = "src/main/resources";
    args[1] = config.toString();
    System.arraycopy(command, 0, args, 2, command.length);
    return ExampleHost.run(args);
  }

  private static Map<String, Map<String, Object>> byId(List<Map<String, Object>> items, String type) {
    // Collectors.toMap throws IllegalStateException if two items of the same type share an id, so
    // duplicates fail the test.
    return items.stream().filter(item -> type.equals(item.get("type"))).collect(Collectors.toMap(item -> (String) item.get("id"), item -> item));
  }

  @Test
  void contentFetchFullThenIncremental() throws Exception {
    // First run on a fresh config, expected to return everything that passes the filters.
    List<Map<String, Object>> full = host("content", "example-secret", "fetch", "content");
    assertEquals(Set.of("item-a-plan", "item-a-notes"), byId(full, "content").keySet());
    assertEquals(Set.of("item-a-root", "item-a-reports", "item-b-root"), byId(full, "document").keySet());
    // The outbound list is compared as a List, so ALICE must come before BOB.
    assertEquals(List.of(ALICE, BOB), byId(full, "documentACL").get("item-a-plan").get("outbound"));
    // the name pattern (*.tmp) and the size limit (30 bytes) skip the other two files
    assertEquals(List.of("excluded-by-regex"), byId(full, "skip").get("item-a-draft").get("conditions"));
    assertEquals(List.of("too-large"), byId(full, "skip").get("item-b-budget").get("conditions"));

    // Removing index 3 leaves index 2 in place; the assertions below expect these to be
    // item-a-notes and item-a-plan.
    ObjectNode tenant = (ObjectNode) JSON.readTree(data.toFile());
    ArrayNode items = (ArrayNode) tenant.path("drives").path(0).path("items");
    items.remove(3);
    ((ObjectNode) items.get(2)).put("content", "Quarterly plan: grow sales!");
    JSON.writeValue(data.toFile(), tenant);

    // Same config name and command as the full run; only the edits made above are expected back.
    List<Map<String, Object>> incremental = host("content", "example-secret", "fetch", "content");
    // Only the edited file is re-sent, and its content field must equal this fixed expected
    // string.
    assertEquals(Map.of("item-a-plan", "UXVhcnRlcmx5IHBsYW46IGdyb3cgc2FsZXMh"),
        byId(incremental, "content").entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get("content"))));
    assertEquals(Set.of("item-a-notes"), byId(incremental, "delete").keySet());
    // Unchanged documents are not sent again on the incremental run.
    assertTrue(byId(incremental, "document").isEmpty());
  }

  @Test
  void accessControlFetch() throws Exception {
    List<Map<String, Object>> items = host("acl", "example-secret", "fetch", "access-control");
    assertEquals("Sales Leads", byId(items, "group").get("b2e1d3c5-0003-4000-8000-000000000003").get("label"));
    // ALICE belongs to two groups, expected in this order.
    assertEquals(List.of("b2e1d3c5-0001-4000-8000-000000000001", "b2e1d3c5-0003-4000-8000-000000000003"), byId(items, "user").get(ALICE).get("outbound"));
    assertEquals(3, byId(items, "user").size());
  }

  @Test
  void validatorReachesTheTenantOnlyWithTheRightSecret() throws Exception {
    assertEquals("valid", host("valid", "example-secret", "validate").get(0).get("type"));
    // A wrong secret still returns one item, an error keyed to the tenantIdentifier property.
    Map<String, Object> error = host("invalid", "wrong-secret", "validate").get(0);
    assertEquals("tenantIdentifier", error.get("id"));
    // The message argument prints the whole error map when the code lacks 401.
    assertTrue(((String) error.get("code")).contains("401"), String.valueOf(error));
  }

  @Test
  void securityFilterForKnownAndUnknownUser() throws Exception {
    // A known user gets a graph query that walks from inbound_ss to outbound_ss starting at their
    // id.
    assertEquals("{!graph from=inbound_ss to=outbound_ss}id:\"" + ALICE + "\"",
        host("filter", "example-secret", "security-filter", "alice@example.com").get(0).get("filter"));
    // An unknown user gets -*:*, which excludes every document.
    assertEquals("-*:*", host("filter", "example-secret", "security-filter", "nobody@example.com").get(0).get("filter"));
  }

  @Test
  void expiredTokenIsRefreshedOnceAndTheRequestRepeated() throws Exception {
    // Builds the config without the host; requestsWaitTimeout is 1.
    OneDriveConfig config = ModelGenerator.generate(OneDriveConfig.class, Map.of("properties", Map.of("tenantIdentifier", "example-tenant",
        "clientId", "example-client", "clientSecret", "example-secret", "requestsWaitTimeout", 1L)));
    MsGraphOneDriveClient client = new MsGraphOneDriveClient(new DefaultOAuthTokenClient(new DefaultHttpClientFactory()),
        new DefaultMSGraphDelegate(config), config);
    // The client must be started before the server's tokens are expired.
    client.start();
    graph.expireTokens();
    // After expiry the call must still return all three users.
    assertEquals(3, client.getUsersPage("initial_request").getItems().size());
    graph.expireTokens();
    // getGroups yields pages as lists; concatenating them counts every group across pages,
    // expected to be three.
    assertEquals(3, Iterators.size(Iterators.concat(Iterators.transform(client.getGroups(), List::iterator))));
    client.stop();
  }
}
