// Stand-in for the platform's objects REST API (GET /api/v1/objects/export, POST /api/v1/objects/import) that the migrator calls,
// and its blob API (GET/PUT /api/v1/blobs/NAME) that 011's BlobStoreUtil calls.
package com.ixsadex.stubs.objects;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixsadex.stubs.Forms;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps objects by type and id, seeded from a data file shaped like an export:
 * {"objects":{"collections":[{"id":"docs",...}],...}}.
 * export returns the types named in "type" (comma-separated), all without it; import takes the multipart part
 * "importData" in the same shape and, with importPolicy=overwrite, replaces objects of the same type and id.
 * Blobs are kept by name: PUT stores the body, GET returns it or 404.
 */
public class ObjectsServer implements AutoCloseable {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Map<String, JsonNode>> objects = new TreeMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final HttpServer server;

    public ObjectsServer(int port, InputStream data) throws IOException {
        if (data != null) {
            store(MAPPER.readTree(data));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/objects/export", this::export);
        server.createContext("/api/v1/objects/import", this::importObjects);
        server.createContext("/api/v1/blobs/", this::blob);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized void export(HttpExchange exchange) throws IOException {
        String type = Forms.decode(exchange.getRequestURI().getRawQuery()).get("type");
        ObjectNode found = MAPPER.createObjectNode();
        objects.forEach((name, byId) -> {
            if (type == null || Arrays.asList(type.split(",")).contains(name)) {
                found.putArray(name).addAll(byId.values());
            }
        });
        respond(exchange, 200, MAPPER.createObjectNode().set("objects", found));
    }

    private synchronized void importObjects(HttpExchange exchange) throws IOException {
        String policy = Forms.decode(exchange.getRequestURI().getRawQuery()).get("importPolicy");
        if (!"overwrite".equals(policy)) {
            respond(exchange, 400, MAPPER.createObjectNode().put("status", "Unsupported importPolicy " + policy));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps every byte, so the part is turned back into its bytes unchanged
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(boundary)) {
            int start = part.indexOf("\r\n\r\n");
            if (part.contains("name=\"importData\"") && start >= 0) {
                byte[] content = part.substring(start + 4, part.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1);
                store(MAPPER.readTree(content));
                respond(exchange, 200, MAPPER.createObjectNode().put("status", "Import was completed"));
                return;
            }
        }
        respond(exchange, 400, MAPPER.createObjectNode().put("status", "No importData part"));
    }

    private synchronized void blob(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/v1/blobs/".length());
        if ("PUT".equals(exchange.getRequestMethod())) {
            blobs.put(name, exchange.getRequestBody().readAllBytes());
            respond(exchange, 200, MAPPER.createObjectNode().put("name", name));
            return;
        }
        byte[] body = blobs.get(name);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private void store(JsonNode export) {
        export.path("objects").fields().forEachRemaining(type -> {
            Map<String, JsonNode> byId = objects.computeIfAbsent(type.getKey(), name -> new LinkedHashMap<>());
            type.getValue().forEach(object -> byId.put(object.path("id").asText(), object));
        });
    }

    private static void respond(HttpExchange exchange, int status, JsonNode json) throws IOException {
        byte[] body = MAPPER.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Usage: ObjectsServer PORT [DATA_FILE]; runs until stopped.
     */
    public static void main(String[] args) throws IOException {
        ObjectsServer server = new ObjectsServer(Integer.parseInt(args[0]), args.length > 1 ? Files.newInputStream(Paths.get(args[1])) : null);
        System.out.println("Objects API on http://127.0.0.1:" + server.getPort() + "/api/v1/objects/");
    }
}
