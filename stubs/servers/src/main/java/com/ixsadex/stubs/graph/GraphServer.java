// Stand-in for MS Graph v1.0 (graph.microsoft.com) and its OAuth token endpoint (login.microsoftonline.com, with the
// metadata document that SharePoint app sign-in reads): answers the calls the project's code makes, computed from a
// JSON data file that is read again when it changes.
package com.ixsadex.stubs.graph;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Data file: {"tenant", "clientId", "clientSecret", "pageSize", "users": [{"id", "userPrincipalName", …}],
 * "groups": [{"id", "displayName", …, "members": [user or group ids]}]}. Objects are answered as they stand
 * in the file, less "members". A token comes from POST /{tenant}/oauth2/v2.0/token with the client
 * credentials of the file (else 401; a client id may name a realm after "@"), an endpoint GET /metadata/json/1
 * names; every /v1.0 call needs one of the tokens given out (else 401).
 * Collections come in pages of $top (else "pageSize") objects, each linked to the next by
 * "@odata.nextLink".
 */
public class GraphServer {

  private static final ObjectMapper JSON = new ObjectMapper();

  private final Server server;
  private final Path dataFile;
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private final List<JsonNode> versions = new ArrayList<>();
  private JsonNode data;
  private FileTime dataTime;

  /**
   * Starts the stand-in: {@code GraphServer <data file> [port]}. It prints the settings that point the
   * two hosts at it.
   */
  public static void main(String[] args) throws Exception {
    GraphServer graph = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
    System.out.println("MS Graph stand-in: -Dlogin.microsoftonline.com=" + graph.url() + " -Dgraph.microsoft.com=" + graph.url());
  }

  public static GraphServer start(Path dataFile, int port) throws Exception {
    return new GraphServer(dataFile, port);
  }

  private GraphServer(Path dataFile, int port) throws Exception {
    this.dataFile = dataFile;
    data();
    server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    server.setHandler(new AbstractHandler() {
      @Override
      public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
        base.setHandled(true);
        GraphServer.this.handle(request, response);
      }
    });
    server.start();
  }

  /**
   * @return the base URL of both hosts, e.g. http://127.0.0.1:8089
   */
  public String url() {
    return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /**
   * Makes every token given out so far unknown, as when they expire.
   */
  public void expireTokens() {
    tokens.clear();
  }

  public void stop() throws Exception {
    server.stop();
  }

  private synchronized JsonNode data() throws IOException {
    FileTime time = Files.getLastModifiedTime(dataFile);
    if (!time.equals(dataTime)) {
      data = JSON.readTree(dataFile.toFile());
      versions.add(data);
      dataTime = time;
    }
    return data;
  }

  private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      String path = request.getRequestURI();
      Map<String, String> query = parse(request.getQueryString());
      JsonNode data = data();
      if (request.getMethod().equals("POST") && path.endsWith("/oauth2/v2.0/token")) {
        token(request, response, data, path.split("/")[1]);
      } else if (path.equals("/metadata/json/1")) {
        ObjectNode metadata = JSON.createObjectNode();
        metadata.putArray("endpoints").addObject().put("protocol", "OAuth2")
            .put("location", url() + "/" + data.path("tenant").asText() + "/oauth2/v2.0/token");
        send(response, 200, metadata);
      } else if (!path.startsWith("/v1.0/")) {
        error(response, 404, "Request_ResourceNotFound", "No resource at " + path);
      } else if (!tokens.contains(String.valueOf(request.getHeader("Authorization")).replaceFirst("^Bearer ", ""))) {
        error(response, 401, "InvalidAuthenticationToken", "Access token is missing, unknown or expired.");
      } else {
        graph(request, response, data, path.substring("/v1.0/".length()), query);
      }
    } catch (Exception e) {
      error(response, 500, "generalException", String.valueOf(e));
    }
  }

  private void token(HttpServletRequest request, HttpServletResponse response, JsonNode data, String tenant) throws IOException {
    Map<String, String> form = parse(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    if (!"client_credentials".equals(form.get("grant_type"))) {
      send(response, 400, JSON.createObjectNode().put("error", "unsupported_grant_type"));
    } else if (!data.path("tenant").asText().equals(tenant)
        || !data.path("clientId").asText().equals(String.valueOf(form.get("client_id")).split("@")[0])
        || !data.path("clientSecret").asText().equals(form.get("client_secret"))) {
      send(response, 401, JSON.createObjectNode().put("error", "invalid_client")
          .put("error_description", "Unknown tenant or client, or a wrong client secret."));
    } else {
      String token = UUID.randomUUID().toString();
      tokens.add(token);
      send(response, 200, JSON.createObjectNode().put("token_type", "Bearer").put("expires_in", 3599)
          .put("expires_on", String.valueOf(System.currentTimeMillis() / 1000 + 3599)).put("access_token", token));
    }
  }

  private void graph(HttpServletRequest request, HttpServletResponse response, JsonNode data, String path, Map<String, String> query) throws IOException {
    Matcher m = Pattern.compile("(users|groups|drives)(?:/([^/]+)(?:/(\\w+)(?:/([^/]+)(?:/(\\w+))?)?)?)?").matcher(path);
    JsonNode object = m.matches() && m.group(2) != null && !m.group(2).equals("delta") ? find(data.path(m.group(1)), m.group(2)) : null;
    JsonNode item = object != null && "items".equals(m.group(3)) ? find(object.path("items"), m.group(4)) : null;
    if (!m.matches()) {
      error(response, 400, "BadRequest", "Unsupported request " + path);
    } else if (m.group(2) == null) {
      page(request, response, list(data.path(m.group(1))).stream().map(o -> object(o, null)).collect(Collectors.toList()), query, null);
    } else if (m.group(2).equals("delta")) {
      delta(request, response, query, version -> version.path("users"));
    } else if (object == null || "items".equals(m.group(3)) && item == null) {
      error(response, 404, "itemNotFound", "Resource '" + path + "' does not exist.");
    } else if (m.group(3) == null) {
      send(response, 200, object(object, null));
    } else if (path.endsWith("/members")) {
      page(request, response, list(object.path("members")).stream().map(id -> find(data.path("users"), id.asText()) != null
          ? object(find(data.path("users"), id.asText()), "user") : object(find(data.path("groups"), id.asText()), "group"))
          .collect(Collectors.toList()), query, null);
    } else if (path.endsWith("/memberOf")) {
      page(request, response, list(data.path("groups")).stream()
          .filter(group -> list(group.path("members")).stream().anyMatch(id -> id.asText().equals(object.path("id").asText())))
          .map(group -> object(group, "group")).collect(Collectors.toList()), query, null);
    } else if (path.endsWith("/drives")) {
      page(request, response, list(data.path("drives")).stream()
          .filter(drive -> drive.path("owner").path("user").path("id").asText().equals(object.path("id").asText()))
          .map(drive -> object(drive, null)).collect(Collectors.toList()), query, null);
    } else if (path.endsWith("/root/delta")) {
      delta(request, response, query, version -> Optional.ofNullable(find(version.path("drives"), m.group(2)))
          .map(drive -> drive.path("items")).orElse(MissingNode.getInstance()));
    } else if (path.endsWith("/content")) {
      response.setContentType("application/octet-stream");
      response.getOutputStream().write(item.path("content").asText().getBytes(StandardCharsets.UTF_8));
    } else if (path.endsWith("/permissions")) {
      page(request, response, list(item.path("permissions")).stream().map(o -> object(o, null)).collect(Collectors.toList()), query, null);
    } else {
      error(response, 400, "BadRequest", "Unsupported request " + path);
    }
  }

  /**
   * Answers a delta query: without a $deltatoken every object of the collection, with one the objects
   * added or changed since the data version the token names and a deleted marker for each one removed;
   * the last page links the next delta query by the current version.
   */
  private void delta(HttpServletRequest request, HttpServletResponse response, Map<String, String> query,
                     Function<JsonNode, JsonNode> collection) throws IOException {
    List<JsonNode> before = query.containsKey("$deltatoken") ? list(collection.apply(versions.get(Integer.parseInt(query.get("$deltatoken")))))
        : List.of();
    List<JsonNode> now = list(collection.apply(versions.get(versions.size() - 1)));
    List<ObjectNode> changes = now.stream().filter(o -> !before.contains(o)).map(o -> object(o, null)).collect(Collectors.toList());
    before.stream().filter(o -> find(collection.apply(versions.get(versions.size() - 1)), o.path("id").asText()) == null)
        .forEach(o -> changes.add(JSON.createObjectNode().put("id", o.path("id").asText()).set("deleted", JSON.createObjectNode().put("state", "deleted"))));
    page(request, response, changes, query, String.valueOf(versions.size() - 1));
  }

  /**
   * @return the object of the array with that id, or for users with that userPrincipalName
   */
  private static JsonNode find(JsonNode array, String id) {
    return list(array).stream()
        .filter(o -> o.path("id").asText().equals(id) || o.path("userPrincipalName").asText().equalsIgnoreCase(id))
        .findFirst().orElse(null);
  }

  /**
   * @return the object as Graph shows it: with its type if given, less what the data file keeps beside it
   */
  private static ObjectNode object(JsonNode stored, String type) {
    ObjectNode object = JSON.createObjectNode();
    if (type != null) {
      object.put("@odata.type", "#microsoft.graph." + type);
    }
    object.setAll((ObjectNode) stored);
    object.remove(List.of("members", "items", "content", "permissions"));
    return object;
  }

  private static List<JsonNode> list(JsonNode array) {
    List<JsonNode> list = new ArrayList<>();
    array.forEach(list::add);
    return list;
  }

  /**
   * Sends the page of objects that $skiptoken and $top (else "pageSize") give, linked to the next page,
   * or, on a delta query's last page, to the next delta query.
   */
  private void page(HttpServletRequest request, HttpServletResponse response, List<ObjectNode> objects, Map<String, String> query,
                    String deltaToken) throws IOException {
    int top = Integer.parseInt(query.getOrDefault("$top", data.path("pageSize").asText("100")));
    int skip = Integer.parseInt(query.getOrDefault("$skiptoken", "0"));
    ObjectNode page = JSON.createObjectNode();
    ArrayNode value = page.putArray("value");
    objects.stream().skip(skip).limit(top).forEach(value::add);
    String link = url() + request.getRequestURI() + "?$top=" + top;
    if (skip + top < objects.size()) {
      page.put("@odata.nextLink", link + (query.containsKey("$deltatoken") ? "&$deltatoken=" + query.get("$deltatoken") : "")
          + "&$skiptoken=" + (skip + top));
    } else if (deltaToken != null) {
      page.put("@odata.deltaLink", link + "&$deltatoken=" + deltaToken);
    }
    send(response, 200, page);
  }

  private static Map<String, String> parse(String form) {
    Map<String, String> params = new LinkedHashMap<>();
    if (form != null && !form.isEmpty()) {
      for (String pair : form.split("&")) {
        String[] kv = pair.split("=", 2);
        params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return params;
  }

  private static void error(HttpServletResponse response, int status, String code, String message) throws IOException {
    ObjectNode body = JSON.createObjectNode();
    body.putObject("error").put("code", code).put("message", message);
    send(response, status, body);
  }

  private static void send(HttpServletResponse response, int status, JsonNode body) throws IOException {
    response.setStatus(status);
    response.setContentType("application/json");
    response.getOutputStream().write(JSON.writeValueAsBytes(body));
  }
}
