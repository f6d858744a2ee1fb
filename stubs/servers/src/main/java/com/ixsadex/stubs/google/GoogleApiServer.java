// Stand-in for Google's APIs as the Google Drive plugin (015) calls them: Drive v3 (files.list, files.get, files.export, changes), Admin Directory (users.list, groups.list) and the OAuth token endpoint.
package com.ixsadex.stubs.google;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixsadex.stubs.Forms;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the users, groups, OAuth clients, service accounts (public keys) and files of a JSON data file (see
 * google/data.json). A file lies in its owner's My Drive when its parents name "root"; that folder's id is
 * "root-" + the owner's e-mail. A caller sees the files it owns or that a permission grants to it, its group,
 * its domain or anyone. The data file is read again when it changes; each file added, changed or removed then
 * becomes one entry of the change log that changes.list pages through (page tokens are positions in that log).
 */
public class GoogleApiServer implements AutoCloseable {

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final String APPS = "application/vnd.google-apps.";
  private static final String FOLDER = APPS + "folder";
  /** The formats each Google-native type can be exported to. */
  private static final Map<String, List<String>> EXPORTS = Map.of(
      APPS + "document", List.of("application/pdf", "text/plain"),
      APPS + "presentation", List.of("application/pdf", "text/plain"),
      APPS + "drawing", List.of("application/pdf", "image/png"),
      APPS + "form", List.of("application/pdf"),
      APPS + "spreadsheet", List.of("application/vnd.ms-excel", "text/csv", "application/pdf"),
      APPS + "photo", List.of("image/png", "image/jpeg"));
  private static final Pattern TOKEN = Pattern.compile("\\s*('(?:\\\\.|[^'\\\\])*'|!=|<=|>=|[=<>()]|[^\\s=<>()!']+)");

  private final HttpServer server;
  private final Path dataFile;
  private String loadedVersion;
  private JsonNode data;
  private Map<String, ObjectNode> files = new LinkedHashMap<>();
  private final List<Change> changeLog = new ArrayList<>();
  private final Map<String, String> accessTokens = new HashMap<>();

  private record Change(String fileId, ObjectNode before, ObjectNode after, String time) {}

  private static class ApiException extends RuntimeException {
    final int code;
    final String reason;

    ApiException(int code, String reason, String message) {
      super(message);
      this.code = code;
      this.reason = reason;
    }
  }

  public GoogleApiServer(int port, Path dataFile) throws IOException {
    this.dataFile = dataFile;
    reloadIfChanged();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Usage: GoogleApiServer PORT DATA_FILE. Point the plugin at it with -Dgoogleapis.rootUrl=http://127.0.0.1:PORT/ */
  public static void main(String[] args) throws IOException {
    GoogleApiServer server = new GoogleApiServer(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("Google APIs stand-in on " + server.rootUrl() + " serving " + args[1]);
  }

  public String rootUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange x) throws IOException {
    try {
      reloadIfChanged();
      Map<String, String> params = Forms.decode(x.getRequestURI().getRawQuery());
      // media downloads come under /download/ + the service path
      String path = x.getRequestURI().getPath().replaceFirst("^/download/", "/");
      if (path.equals("/token")) {
        token(x, Forms.decode(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        return;
      }
      String user = accessTokens.get(x.getRequestHeaders().getFirst("Authorization") + "");
      if (user == null) {
        throw new ApiException(401, "authError", "Invalid Credentials");
      }
      String[] p = path.substring(1).split("/");
      if (path.startsWith("/admin/directory/v1/users")) {
        listUsers(x, params);
      } else if (path.startsWith("/admin/directory/v1/groups")) {
        listGroups(x, params);
      } else if (path.equals("/drive/v3/files")) {
        listFiles(x, user, params);
      } else if (p.length == 4 && p[2].equals("files")) {
        getFile(x, user, p[3], params);
      } else if (p.length == 5 && p[2].equals("files") && p[4].equals("export")) {
        export(x, user, p[3], params.get("mimeType"));
      } else if (path.equals("/drive/v3/changes/startPageToken")) {
        reply(x, JSON.createObjectNode().put("startPageToken", String.valueOf(changeLog.size() + 1)));
      } else if (path.equals("/drive/v3/changes")) {
        listChanges(x, user, params);
      } else {
        throw new ApiException(404, "notFound", "Not Found: " + path);
      }
    } catch (ApiException e) {
      ObjectNode error = JSON.createObjectNode();
      error.putObject("error").put("code", e.code).put("message", e.getMessage()).putArray("errors")
          .addObject().put("domain", "global").put("reason", e.reason).put("message", e.getMessage());
      send(x, e.code, "application/json; charset=UTF-8", JSON.writeValueAsBytes(error));
    } catch (RuntimeException e) {
      send(x, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    } finally {
      x.close();
    }
  }

  /** Re-reads the data file when its time or size changed, and logs each file that changed as one change. */
  private void reloadIfChanged() throws IOException {
    String version = Files.getLastModifiedTime(dataFile) + "/" + Files.size(dataFile);
    if (version.equals(loadedVersion)) {
      return;
    }
    data = JSON.readTree(dataFile.toFile());
    Map<String, ObjectNode> loaded = new LinkedHashMap<>();
    data.path("files").forEach(f -> loaded.put(f.path("id").asText(), (ObjectNode) f));
    if (loadedVersion != null) {
      Set<String> ids = new LinkedHashSet<>(files.keySet());
      ids.addAll(loaded.keySet());
      for (String id : ids) {
        if (!loaded.getOrDefault(id, JSON.createObjectNode()).equals(files.getOrDefault(id, JSON.createObjectNode()))) {
          changeLog.add(new Change(id, files.get(id), loaded.get(id), Instant.now().toString()));
        }
      }
    }
    files = loaded;
    loadedVersion = version;
  }

  private void token(HttpExchange x, Map<String, String> form) throws IOException {
    String user = null;
    if ("refresh_token".equals(form.get("grant_type"))) {
      for (JsonNode c : data.path("oauthClients")) {
        if (c.path("clientId").asText().equals(form.get("client_id")) && c.path("clientSecret").asText().equals(form.get("client_secret"))
            && c.path("refreshToken").asText().equals(form.get("refresh_token"))) {
          user = c.path("user").asText();
        }
      }
    } else if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))) {
      user = serviceAccountUser(form.getOrDefault("assertion", ""));
    }
    if (user == null) {
      send(x, 400, "application/json; charset=UTF-8",
          JSON.writeValueAsBytes(Map.of("error", "invalid_grant", "error_description", "Bad credentials for grant " + form.get("grant_type"))));
      return;
    }
    String accessToken = UUID.randomUUID().toString();
    // Tokens stay valid for as long as the server runs, because expires_in is only reported and
    // never checked. Google's access tokens stop working once that time has passed.
    accessTokens.put("Bearer " + accessToken, user);
    reply(x, JSON.createObjectNode().put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", 3600));
  }

  /** The user a service account's signed JWT acts as (its "sub", else the account itself), or null when the JWT fails. */
  private String serviceAccountUser(String jwt) {
    String[] parts = jwt.split("\\.");
    try {
      JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
      for (JsonNode account : data.path("serviceAccounts")) {
        if (account.path("id").asText().equals(claims.path("iss").asText())) {
          PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(account.path("publicKey").asText())));
          Signature signature = Signature.getInstance("SHA256withRSA");
          signature.initVerify(key);
          signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
          String sub = claims.path("sub").asText(null);
          boolean knownUser = sub == null || user(sub) != null;
          // Only the signature, exp, the issuer and a known sub are checked. The aud claim and the
          // requested scopes are ignored here, whereas Google's token endpoint rejects an
          // assertion whose aud is not its token URL.
          if (signature.verify(Base64.getUrlDecoder().decode(parts[2])) && claims.path("exp").asLong() > Instant.now().getEpochSecond() && knownUser) {
            return sub == null ? claims.path("iss").asText() : sub;
          }
        }
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  private JsonNode user(String email) {
    for (JsonNode u : data.path("users")) {
      if (u.path("primaryEmail").asText().equalsIgnoreCase(email)) {
        return u;
      }
    }
    return null;
  }

  private void listUsers(HttpExchange x, Map<String, String> params) throws IOException {
    List<JsonNode> users = new ArrayList<>();
    // Any customer or domain parameter is ignored here. The Directory API refuses users.list
    // unless it is given one of them. Query terms are matched against raw field names of the data
    // file rather than the API's search fields.
    String query = params.getOrDefault("query", "").trim();
    for (JsonNode u : data.path("users")) {
      boolean matches = true;
      for (String term : query.isEmpty() ? new String[0] : query.split("\\s+")) {
        String[] kv = term.split("[:=]", 2);
        String have = u.path(kv[0].equals("email") ? "primaryEmail" : kv[0]).asText().toLowerCase();
        String want = kv.length < 2 ? "" : kv[1].replace("'", "").toLowerCase();
        matches &= want.endsWith("*") ? have.startsWith(want.substring(0, want.length() - 1)) : have.equals(want);
      }
      if (matches) {
        users.add(u);
      }
    }
    reply(x, page(users, "users", params.get("maxResults"), params.get("pageToken")));
  }

  private void listGroups(HttpExchange x, Map<String, String> params) throws IOException {
    // No parameter is required here, unlike the Directory API, whose groups.list needs customer,
    // domain or userKey.
    String userKey = params.get("userKey");
    if (userKey != null && user(userKey) == null) {
      throw new ApiException(404, "notFound", "Resource Not Found: userKey");
    }
    List<JsonNode> groups = new ArrayList<>();
    for (JsonNode g : data.path("groups")) {
      if ((userKey == null || has(g.path("members"), userKey)) && (params.get("domain") == null || g.path("email").asText().endsWith("@" + params.get("domain")))) {
        // A group's id is set to its e-mail here, while the Directory API gives groups separate
        // opaque ids.
        groups.add(((ObjectNode) g.deepCopy()).put("id", g.path("email").asText()).without("members"));
      }
    }
    reply(x, page(groups, "groups", params.get("maxResults"), params.get("pageToken")));
  }

  private void listFiles(HttpExchange x, String user, Map<String, String> params) throws IOException {
    Predicate<ObjectNode> query = new Query(params.getOrDefault("q", ""), user).parse();
    List<ObjectNode> found = new ArrayList<>();
    for (ObjectNode f : files.values()) {
      ObjectNode served = served(f);
      if (canRead(served, user) && query.test(served)) {
        found.add(served);
      }
    }
    // Any other orderBy value is ignored, and the list keeps the data file's order. Drive sorts by
    // each key orderBy names, such as modifiedTime or folder.
    if ("name".equals(params.get("orderBy"))) {
      found.sort(Comparator.comparing(f -> f.path("name").asText()));
    }
    // Whole file resources are sent whatever the fields parameter asks for. Drive v3 returns only
    // a few fields per file by default. Parameters such as corpora, spaces or
    // includeItemsFromAllDrives have no effect here.
    reply(x, page(found, "files", params.getOrDefault("pageSize", "100"), params.get("pageToken")).put("incompleteSearch", false));
  }

  private void getFile(HttpExchange x, String user, String id, Map<String, String> params) throws IOException {
    ObjectNode file = readable(user, id);
    if (!"media".equals(params.get("alt"))) {
      reply(x, file);
    } else if (file.path("mimeType").asText().startsWith(APPS)) {
      throw new ApiException(403, "fileNotDownloadable", "Only files with binary content can be downloaded. Use Export with Docs Editors files.");
    } else {
      send(x, 200, file.path("mimeType").asText(), content(id));
    }
  }

  private void export(HttpExchange x, String user, String id, String mimeType) throws IOException {
    ObjectNode file = readable(user, id);
    if (!EXPORTS.getOrDefault(file.path("mimeType").asText(), List.of()).contains(mimeType)) {
      throw new ApiException(400, "badRequest", "The requested conversion is not supported.");
    }
    // The stored content is sent unchanged under the requested type. Drive converts the document
    // into that format.
    send(x, 200, mimeType, content(id));
  }

  private void listChanges(HttpExchange x, String user, Map<String, String> params) throws IOException {
    if (params.get("pageToken") == null) {
      throw new ApiException(400, "required", "Required parameter: pageToken");
    }
    int size = Integer.parseInt(params.getOrDefault("pageSize", "100"));
    ArrayNode changes = JSON.createArrayNode();
    ObjectNode result = JSON.createObjectNode();
    for (int i = Integer.parseInt(params.get("pageToken")) - 1; i < changeLog.size(); i++) {
      Change c = changeLog.get(i);
      boolean visible = c.before() != null && canRead(served(c.before()), user) || c.after() != null && canRead(served(c.after()), user);
      if (visible && changes.size() == size) {
        result.put("nextPageToken", String.valueOf(i + 1));
        break;
      } else if (visible) {
        // Removed is true only when the entry left the data file, and such a change then carries
        // the file. Drive also reports a change as removed, without the file, when the caller has
        // lost access to it.
        ObjectNode change = changes.addObject().put("kind", "drive#change").put("changeType", "file").put("fileId", c.fileId())
            .put("removed", c.after() == null).put("time", c.time());
        if (c.after() != null) {
          change.set("file", served(c.after()));
        }
      }
    }
    if (!result.has("nextPageToken")) {
      result.put("newStartPageToken", String.valueOf(changeLog.size() + 1));
    }
    reply(x, result.set("changes", changes));
  }

  /** The file as Drive returns it: owner and permissions filled in, "root" resolved, size and extension computed. */
  private ObjectNode served(ObjectNode entry) {
    ObjectNode f = entry.deepCopy();
    String owner = f.remove("owner").asText();
    f.remove("content");
    ArrayNode parents = f.putArray("parents");
    entry.path("parents").forEach(p -> parents.add(p.asText().equals("root") ? "root-" + owner : p.asText()));
    f.putArray("owners").addObject().put("kind", "drive#user").put("emailAddress", owner).put("displayName", owner.split("@")[0]);
    ArrayNode permissions = f.putArray("permissions");
    permissions.addObject().put("type", "user").put("role", "owner").put("emailAddress", owner);
    for (JsonNode p : entry.path("permissions")) {
      ObjectNode permission = permissions.addObject().setAll((ObjectNode) p);
      for (JsonNode g : data.path("groups")) {
        if (p.path("type").asText().equals("group") && g.path("email").asText().equals(p.path("emailAddress").asText())) {
          permission.put("displayName", g.path("name").asText());
        }
      }
    }
    String name = f.path("name").asText();
    if (!f.path("mimeType").asText().startsWith(APPS)) {
      f.put("size", String.valueOf(entry.path("content").asText().getBytes(StandardCharsets.UTF_8).length));
      if (name.contains(".")) {
        f.put("fileExtension", name.substring(name.lastIndexOf('.') + 1));
      }
    }
    return f.put("trashed", entry.path("trashed").asBoolean(false));
  }

  private ObjectNode readable(String user, String id) {
    if (id.equals("root") || id.equals("root-" + user)) {
      return JSON.createObjectNode().put("id", "root-" + user).put("name", "My Drive").put("mimeType", FOLDER).put("trashed", false);
    }
    ObjectNode file = files.containsKey(id) ? served(files.get(id)) : null;
    if (file == null || !canRead(file, user)) {
      throw new ApiException(404, "notFound", "File not found: " + id + ".");
    }
    return file;
  }

  private boolean canRead(ObjectNode file, String user) {
    String domain = user.substring(user.indexOf('@') + 1);
    for (JsonNode p : file.path("permissions")) {
      String type = p.path("type").asText();
      String email = p.path("emailAddress").asText();
      boolean inGroup = false;
      for (JsonNode g : data.path("groups")) {
        inGroup |= g.path("email").asText().equals(email) && has(g.path("members"), user);
      }
      if (type.equals("anyone") || type.equals("user") && email.equalsIgnoreCase(user) || type.equals("group") && inGroup
          || type.equals("domain") && p.path("domain").asText().equalsIgnoreCase(domain)) {
        return true;
      }
    }
    return false;
  }

  private static boolean has(JsonNode array, String value) {
    for (JsonNode item : array) {
      if (item.asText().equalsIgnoreCase(value)) {
        return true;
      }
    }
    return false;
  }

  private byte[] content(String id) {
    return files.get(id).path("content").asText().getBytes(StandardCharsets.UTF_8);
  }

  /** One page of items under the given key; page tokens are offsets into the whole list. */
  private static ObjectNode page(List<? extends JsonNode> items, String key, String pageSize, String pageToken) {
    int from = pageToken == null || pageToken.isEmpty() ? 0 : Integer.parseInt(pageToken);
    int to = Math.min(items.size(), from + (pageSize == null ? 100 : Integer.parseInt(pageSize)));
    ObjectNode result = JSON.createObjectNode();
    result.putArray(key).addAll(items.subList(Math.min(from, to), to));
    return to < items.size() ? result.put("nextPageToken", String.valueOf(to)) : result;
  }

  private static void reply(HttpExchange x, JsonNode body) throws IOException {
    send(x, 200, "application/json; charset=UTF-8", JSON.writeValueAsBytes(body));
  }

  private static void send(HttpExchange x, int code, String contentType, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", contentType);
    x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    x.getResponseBody().write(body);
  }

  /**
   * Drive's search syntax, as far as the plugin and its additional item filters use it: terms joined by and/or,
   * negated by not, grouped by parentheses; a term is 'value' in parents, or field op value with op one of
   * = != &lt; &lt;= &gt; &gt;= contains (times compare as RFC 3339 text).
   */
  private static class Query {
    private final List<String> tokens = new ArrayList<>();
    private final String user;
    private int next;

    Query(String q, String user) {
      Matcher m = TOKEN.matcher(q);
      while (m.find()) {
        tokens.add(m.group(1));
      }
      this.user = user;
    }

    Predicate<ObjectNode> parse() {
      Predicate<ObjectNode> p = tokens.isEmpty() ? f -> true : or();
      if (next < tokens.size()) {
        throw new ApiException(400, "invalid", "Invalid Value: unexpected " + tokens.get(next));
      }
      return p;
    }

    private boolean take(String word) {
      boolean found = next < tokens.size() && tokens.get(next).equalsIgnoreCase(word);
      next += found ? 1 : 0;
      return found;
    }

    private String word() {
      if (next >= tokens.size()) {
        throw new ApiException(400, "invalid", "Invalid Value: query ends early");
      }
      String w = tokens.get(next++);
      return w.startsWith("'") ? w.substring(1, w.length() - 1).replaceAll("\\\\(.)", "$1") : w;
    }

    private Predicate<ObjectNode> or() {
      Predicate<ObjectNode> p = and();
      while (take("or")) {
        p = p.or(and());
      }
      return p;
    }

    private Predicate<ObjectNode> and() {
      Predicate<ObjectNode> p = term();
      while (take("and")) {
        p = p.and(term());
      }
      return p;
    }

    private Predicate<ObjectNode> term() {
      if (take("not")) {
        return term().negate();
      }
      if (take("(")) {
        Predicate<ObjectNode> p = or();
        if (!take(")")) {
          throw new ApiException(400, "invalid", "Invalid Value: missing )");
        }
        return p;
      }
      String left = word();
      if (take("in")) {
        String value = left.equals("root") ? "root-" + user : left;
        String field = word();
        return f -> has(f.path(field), value);
      }
      String op = word();
      String value = word();
      return f -> {
        String have = f.path(left).asText();
        int order = have.compareTo(value);
        switch (op) {
          case "=": return have.equals(value);
          case "!=": return !have.equals(value);
          case "<": return order < 0;
          case "<=": return order <= 0;
          case ">": return order > 0;
          case ">=": return order >= 0;
          // This is a case-sensitive substring test on any field. Drive's contains on name matches
          // by prefix.
          case "contains": return have.contains(value);
          default: throw new ApiException(400, "invalid", "Invalid Value: operator " + op);
        }
      };
    }
  }
}
