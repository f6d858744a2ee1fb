// Stand-in for MS Graph v1.0 (graph.microsoft.com) and its OAuth token endpoint (login.microsoftonline.com):
// answers the calls the project's code makes, computed from a JSON data file that is read again when it changes.
package com.ixsadex.stubs.graph;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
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
 * credentials of the file (else 401); every /v1.0 call needs one of the tokens given out (else 401).
 * Collections come in pages of $top (else "pageSize") objects, each linked to the next by
 * "@odata.nextLink".
 */
public class GraphServer {

  private static final ObjectMapper JSON = new ObjectMapper();

  private final Server server;
  private final Path dataFile;
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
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

  public void stop() throws Exception {
    server.stop();
  }

  private synchronized JsonNode data() throws IOException {
    FileTime time = Files.getLastModifiedTime(dataFile);
    if (!time.equals(dataTime)) {
      data = JSON.readTree(dataFile.toFile());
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
      } else if (!path.startsWith("/v1.0/")) {
        error(response, 404, "Request_ResourceNotFound", "No resource at " + path);
      } else if (!tokens.contains(String.valueOf(request.getHeader("Authorization")).replaceFirst("^Bearer ", ""))) {
        error(response, 401, "InvalidAuthenticationToken", "Access token is missing, unknown or expired.");
      } else {
        graph(request, response, data, path.substring("/v1.0/".length()).split("/"), query);
      }
    } catch (Exception e) {
      error(response, 500, "generalException", String.valueOf(e));
    }
  }

  private void token(HttpServletRequest request, HttpServletResponse response, JsonNode data, String tenant) throws IOException {
    Map<String, String> form = parse(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    if (!"client_credentials".equals(form.get("grant_type"))) {
      send(response, 400, JSON.createObjectNode().put("error", "unsupported_grant_type"));
    } else if (!data.path("tenant").asText().equals(tenant) || !data.path("clientId").asText().equals(form.get("client_id"))
        || !data.path("clientSecret").asText().equals(form.get("client_secret"))) {
      send(response, 401, JSON.createObjectNode().put("error", "invalid_client")
          .put("error_description", "Unknown tenant or client, or a wrong client secret."));
    } else {
      String token = UUID.randomUUID().toString();
      tokens.add(token);
      send(response, 200, JSON.createObjectNode().put("token_type", "Bearer").put("expires_in", 3599).put("access_token", token));
    }
  }

  private void graph(HttpServletRequest request, HttpServletResponse response, JsonNode data, String[] path, Map<String, String> query) throws IOException {
    String collection = path[0];
    JsonNode object = path.length > 1 ? find(data, collection, path[1]) : null;
    if (path.length > 1 && object == null) {
      error(response, 404, "Request_ResourceNotFound", "Resource '" + path[1] + "' does not exist.");
    } else if (path.length == 1 && (collection.equals("users") || collection.equals("groups"))) {
      page(request, response, list(data.path(collection)).stream().map(o -> object(o, null)).collect(Collectors.toList()), query);
    } else if (path.length == 2) {
      send(response, 200, object(object, null));
    } else if (collection.equals("groups") && path[2].equals("members")) {
      List<ObjectNode> members = new ArrayList<>();
      object.path("members").forEach(id -> members.add(find(data, "users", id.asText()) != null
          ? object(find(data, "users", id.asText()), "user") : object(find(data, "groups", id.asText()), "group")));
      page(request, response, members, query);
    } else if (collection.equals("users") && path[2].equals("memberOf")) {
      page(request, response, list(data.path("groups")).stream()
          .filter(group -> list(group.path("members")).stream().anyMatch(id -> id.asText().equals(object.path("id").asText())))
          .map(group -> object(group, "group")).collect(Collectors.toList()), query);
    } else {
      error(response, 400, "BadRequest", "Unsupported request");
    }
  }

  /**
   * @return the object of the collection with that id, or for users with that userPrincipalName
   */
  private static JsonNode find(JsonNode data, String collection, String id) {
    return list(data.path(collection)).stream()
        .filter(o -> o.path("id").asText().equals(id) || o.path("userPrincipalName").asText().equalsIgnoreCase(id))
        .findFirst().orElse(null);
  }

  private static ObjectNode object(JsonNode stored, String type) {
    ObjectNode object = JSON.createObjectNode();
    if (type != null) {
      object.put("@odata.type", "#microsoft.graph." + type);
    }
    object.setAll((ObjectNode) stored);
    object.remove("members");
    return object;
  }

  private static List<JsonNode> list(JsonNode array) {
    List<JsonNode> list = new ArrayList<>();
    array.forEach(list::add);
    return list;
  }

  private void page(HttpServletRequest request, HttpServletResponse response, List<ObjectNode> objects, Map<String, String> query) throws IOException {
    int top = Integer.parseInt(query.getOrDefault("$top", data.path("pageSize").asText("100")));
    int skip = Integer.parseInt(query.getOrDefault("$skiptoken", "0"));
    ObjectNode page = JSON.createObjectNode();
    ArrayNode value = page.putArray("value");
    objects.stream().skip(skip).limit(top).forEach(value::add);
    if (skip + top < objects.size()) {
      page.put("@odata.nextLink", url() + request.getRequestURI() + "?$top=" + top + "&$skiptoken=" + (skip + top));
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
