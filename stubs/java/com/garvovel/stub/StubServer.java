// Stand-in for the app's backend (the REST API under /api/v1/), for tests and local runs.
// HTTP plumbing: binds 127.0.0.1, reads the request, hands it to StubApi and writes the reply.
package com.garvovel.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class StubServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;
    private final StubApi api;

    private StubServer(HttpServer server) {
        this.server = server;
        this.api = new StubApi(StubStore.load(), "http://127.0.0.1:" + server.getAddress().getPort());
        server.createContext("/", this::handle);
        // No executor: requests run one at a time on the server thread, so the state needs no locks.
        server.setExecutor(null);
    }

    /** Starts on 127.0.0.1:port; port 0 picks a free one. */
    public static StubServer start(int port) {
        try {
            StubServer stub = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot bind 127.0.0.1:" + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Stub backend listening on " + stub.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        StubApi.Reply reply;
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath();
            byte[] raw = readAll(ex.getRequestBody());
            if (path.startsWith("/api/v1/")) {
                JsonObject body = body(raw);
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
                String route = path.substring("/api/v1/".length()).replaceAll("/+$", "");
                reply = body == null ? StubApi.fail(400, "Body JSON tidak valid.")
                        : api.handle(method, route, query(ex.getRequestURI().getRawQuery()), body, token);
            } else {
                reply = "GET".equals(method) ? api.file(path) : null;
                if (reply == null) reply = StubApi.fail(404, "Berkas tidak ditemukan.");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = StubApi.fail(500, "Kesalahan server: " + e);
        }
        byte[] out = reply.bytes != null ? reply.bytes : GSON.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.bytes != null ? reply.type : "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The request body as a JSON object: empty when there is none, null when it is not an object. */
    private static JsonObject body(byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement parsed = JsonParser.parseString(text);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.put(k, v);
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }
}
