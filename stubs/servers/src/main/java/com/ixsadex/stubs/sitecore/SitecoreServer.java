// Stands in for a Sitecore server: the SSC item REST API under {@code /sitecore/api/ssc} (login answered with the
// {@code .ASPXAUTH} cookie and a token, 403 once a login has expired; items by path and by id, children, update
// and delete), the media library ({@code /~/media/<id>.ashx}), and the master database's Items, ArchivedItems and
// PublishQueue tables, served by H2 in MS SQL Server mode over TCP. Every answer is computed from one JSON data
// file; an update or delete through the API is written to the tables, so the next incremental query sees it.
// Start: {@code SitecoreServer [data.json] [httpPort] [sqlPort]} (the bundled sitecore.json and free ports by default).
package com.ixsadex.stubs.sitecore;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.stubs.Forms;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.h2.tools.Server;

public class SitecoreServer implements AutoCloseable {
    private static final String API = "/sitecore/api/ssc";
    private static final String NO_PARENT = "00000000-0000-0000-0000-000000000000";
    private static final Pattern COOKIE = Pattern.compile("\\.ASPXAUTH=\"?([^;,\\s\"]+)");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode data;
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Instant> sessions = new HashMap<>();
    private final Connection db;
    private final Server sql;
    private final HttpServer http;

    private static class Item {
        String id;
        String parentId;
        String name;
        String template;
        byte[] content;
        Map<String, String[]> fields = new LinkedHashMap<>();
    }

    public static void main(String[] args) throws Exception {
        SitecoreServer server = new SitecoreServer(args.length > 0 ? Files.newInputStream(Path.of(args[0])) : null,
                args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.printf("Sitecore stand-in at %s, its SQL Server at localhost:%d%n", server.url(), server.sqlPort());
    }

    public SitecoreServer(InputStream dataFile, int httpPort, int sqlPort) throws Exception {
        data = MAPPER.readTree(dataFile != null ? dataFile : SitecoreServer.class.getResourceAsStream("/sitecore.json"));
        Map<String, String> idsByPath = new HashMap<>();
        for (JsonNode node : data.get("items")) {
            Item item = new Item();
            String path = node.get("path").asText();
            item.id = node.get("id").asText();
            item.name = path.substring(path.lastIndexOf('/') + 1);
            item.parentId = idsByPath.getOrDefault(path.substring(0, path.lastIndexOf('/')), NO_PARENT);
            item.template = node.get("template").asText();
            node.path("fields").fields().forEachRemaining(f -> item.fields.put(f.getKey(), MAPPER.convertValue(f.getValue(), String[].class)));
            if (node.has("content")) {
                item.content = node.get("content").asText().getBytes(StandardCharsets.UTF_8);
                item.fields.put("Size", new String[]{"Integer", String.valueOf(item.content.length)});
            }
            idsByPath.put(path, item.id);
            items.put(item.id, item);
        }
        JsonNode database = data.get("database");
        db = DriverManager.getConnection("jdbc:h2:mem:" + database.get("name").asText() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1",
                database.get("username").asText(), database.get("password").asText());
        // The Items table here has only ID, Name, ParentID, Created and Updated, whereas the real
        // master database's Items table also carries columns such as TemplateID and MasterID, and
        // it keeps field values in separate field tables; nothing here stores template or field
        // data, so SQL that reads them finds nothing.
        execute("CREATE TABLE Items (ID UNIQUEIDENTIFIER PRIMARY KEY, Name NVARCHAR(256), ParentID UNIQUEIDENTIFIER, "
                + "Created DATETIME, Updated DATETIME)");
        execute("CREATE TABLE ArchivedItems (ArchivalId UNIQUEIDENTIFIER PRIMARY KEY, ItemId UNIQUEIDENTIFIER, Name NVARCHAR(256), "
                + "ParentID UNIQUEIDENTIFIER, ArchiveDate DATETIME)");
        execute("CREATE TABLE PublishQueue (ID UNIQUEIDENTIFIER PRIMARY KEY, ItemID UNIQUEIDENTIFIER, Language NVARCHAR(50), "
                + "Version INT, Action NVARCHAR(50), Date DATETIME)");
        for (Item item : items.values()) {
            execute("INSERT INTO Items (ID, Name, ParentID, Created, Updated) VALUES (?, ?, ?, ?, ?)", item.id, item.name, item.parentId, now(), now());
        }
        sql = Server.createTcpServer("-tcpPort", String.valueOf(sqlPort)).start();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public int sqlPort() {
        return sql.getPort();
    }

    @Override
    public void close() throws SQLException {
        http.stop(0);
        sql.stop();
        execute("SHUTDOWN");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> query = Forms.decode(ex.getRequestURI().getRawQuery());
        // Media is served without a login check and with no Content-Type header, unlike Sitecore's
        // media handler, which sends the media item's MIME type.
        if (path.startsWith("/~/media/") && path.endsWith(".ashx")) {
            Item item = items.get(path.substring(9, path.length() - 5));
            send(ex, item == null || item.content == null ? 404 : 200, item == null || item.content == null ? new byte[0] : item.content);
        } else if (path.equals(API + "/auth/login") && method.equals("POST")) {
            login(ex);
        } else if (!path.startsWith(API + "/item")) {
            send(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (!loggedIn(ex)) {
            send(ex, 403, "Forbidden".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(API + "/item")) {
            Item item = items.values().stream().filter(i -> path(i).equalsIgnoreCase(query.get("path"))).findFirst().orElse(null);
            sendJson(ex, item == null ? null : json(item, query));
        } else {
            String[] parts = path.substring(API.length() + 6).split("/");
            Item item = items.get(parts[0].toLowerCase());
            if (item == null) {
                sendJson(ex, null);
            } else if (parts.length > 1 && parts[1].equals("children")) {
                sendJson(ex, children(item).stream().map(child -> json(child, query)).collect(Collectors.toList()));
            } else if (method.equals("PATCH")) {
                MAPPER.readTree(ex.getRequestBody()).fields().forEachRemaining(f ->
                        item.fields.computeIfAbsent(f.getKey(), k -> new String[]{"Single-Line Text", ""})[1] = f.getValue().asText());
                execute("UPDATE Items SET Updated = ? WHERE ID = ?", now(), item.id);
                publish(item, "Saved");
                send(ex, 204, new byte[0]);
            } else if (method.equals("DELETE")) {
                for (Item gone : subtree(item, new ArrayList<>())) {
                    items.remove(gone.id);
                    execute("DELETE FROM Items WHERE ID = ?", gone.id);
                    execute("INSERT INTO ArchivedItems (ArchivalId, ItemId, Name, ParentID, ArchiveDate) VALUES (?, ?, ?, ?, ?)",
                            UUID.randomUUID(), gone.id, gone.name, gone.parentId, now());
                    publish(gone, "Deleted");
                }
                send(ex, 204, new byte[0]);
            } else {
                sendJson(ex, json(item, query));
            }
        }
    }

    private void login(HttpExchange ex) throws IOException {
        JsonNode body = MAPPER.readTree(ex.getRequestBody());
        String password = data.path("users").path(body.path("username").asText()).asText(null);
        // Only the "sitecore" domain is accepted, whereas a real Sitecore login also takes users
        // of its other configured domains, such as extranet.
        if (!"sitecore".equals(body.path("domain").asText()) || password == null || !password.equals(body.path("password").asText())) {
            send(ex, 401, "Invalid user name or password".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, Instant.now().plusSeconds(data.path("sessionSeconds").asLong()));
        ex.getResponseHeaders().add("Set-Cookie", ".ASPXAUTH=" + session + "; path=/; HttpOnly");
        sendJson(ex, Map.of("token", session));
    }

    private boolean loggedIn(HttpExchange ex) {
        Matcher cookie = COOKIE.matcher(String.join(";", ex.getRequestHeaders().getOrDefault("Cookie", List.of())));
        Instant expiry = sessions.get(cookie.find() ? cookie.group(1) : String.valueOf(ex.getRequestHeaders().getFirst("token")));
        return expiry != null && expiry.isAfter(Instant.now());
    }

    /** The item as the SSC API returns it: its properties and field values, the field types under "metadata" on request. */
    private Map<String, Object> json(Item item, Map<String, String> query) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("ItemID", item.id);
        json.put("ItemName", item.name);
        json.put("ItemPath", path(item));
        json.put("ParentID", item.parentId);
        json.put("TemplateName", item.template);
        json.put("DisplayName", item.name);
        json.put("HasChildren", children(item).isEmpty() ? "False" : "True");
        json.put("ItemMedialUrl", item.content == null ? "" : "/~/media/" + item.id + ".ashx?la=en");
        Map<String, Object> metadata = new LinkedHashMap<>();
        item.fields.forEach((name, field) -> {
            json.put(name, field[1]);
            metadata.put(name, Map.of("Type", field[0]));
        });
        if (Boolean.parseBoolean(query.get("includeMetadata"))) {
            json.put("metadata", metadata);
        }
        if (query.containsKey("fields")) {
            json.keySet().retainAll(List.of(query.get("fields").split(",")));
        }
        return json;
    }

    private String path(Item item) {
        return (item.parentId.equals(NO_PARENT) ? "" : path(items.get(item.parentId))) + "/" + item.name;
    }

    private List<Item> children(Item item) {
        return items.values().stream().filter(i -> i.parentId.equals(item.id)).collect(Collectors.toList());
    }

    private List<Item> subtree(Item item, List<Item> found) {
        found.add(item);
        children(item).forEach(child -> subtree(child, found));
        return found;
    }

    private void publish(Item item, String action) throws SQLException {
        // Every queue row is written with language "en" and version 1, whereas Sitecore records
        // the actual language and version of the item that was saved or deleted.
        execute("INSERT INTO PublishQueue (ID, ItemID, Language, Version, Action, Date) VALUES (?, ?, 'en', 1, ?, ?)",
                UUID.randomUUID(), item.id, action, now());
    }

    private void execute(String statement, Object... values) throws SQLException {
        try (PreparedStatement s = db.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                s.setObject(i + 1, values[i]);
            }
            s.execute();
        }
    }

    /** The database keeps UTC wall-clock times, as the incremental query's parameters are given. */
    private static Timestamp now() {
        return Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC));
    }

    private static void sendJson(HttpExchange ex, Object body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, body == null ? 404 : 200, body == null ? "{\"Message\":\"Item not found\"}".getBytes(StandardCharsets.UTF_8) : MAPPER.writeValueAsBytes(body));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
