/*
 * Serves scripted HTTP answers on the loopback address with the JDK's built-in server. answer sets
 * a status and a list of bodies per path, and the single handler records each request's path and
 * JSON before replying. An unscripted path gets {} with status 200. Tests read paths and
 * lastRequest from their own thread while server threads write them, hence the synchronized
 * wrappers.
 */
package com.tormerio.account;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP responder on loopback for answers the stand-in never gives: each path answers its
 * given bodies in turn (the last one repeats), and every request's JSON (body or ?data=) is kept.
 */
public class LocalResponder {
    private final HttpServer server;
    private final Map<String, List<String>> answers = new HashMap<>();
    private final Map<String, Integer> statuses = new HashMap<>();
    public final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, JSONObject> lastRequest = Collections.synchronizedMap(new HashMap<>());

    public LocalResponder(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            // A query beginning with data= carries URL-encoded JSON after those five characters;
            // otherwise the request body is read.
            String request = query != null && query.startsWith("data=")
                    ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8)
                    : read(exchange.getRequestBody());
            paths.add(path);
            try {
                // Empty or unparsable requests are stored as an empty object, so a path that was
                // hit never maps to null.
                lastRequest.put(path, request.isEmpty() ? new JSONObject() : new JSONObject(request));
            } catch (Exception e) {
                lastRequest.put(path, new JSONObject());
            }
            String body;
            synchronized (answers) {
                List<String> list = answers.get(path);
                // The head is removed only while more than one body is queued. With bodies A and
                // B, requests get A, then B, then B again.
                body = list == null ? "{}" : list.size() > 1 ? list.remove(0) : list.get(0);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(statuses.getOrDefault(path, 200), bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public LocalResponder answer(String path, int status, String... bodies) {
        synchronized (answers) {
            // Replaces any earlier script for the path, and the list is copied so answers can
            // later be removed from it.
            answers.put(path, new ArrayList<>(List.of(bodies)));
            statuses.put(path, status);
        }
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        // Stops at once, with no grace period for exchanges in progress.
        server.stop(0);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
