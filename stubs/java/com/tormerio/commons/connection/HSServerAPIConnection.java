// Stand-in for the maker's server API connection, which no registry serves: a real HTTP request
// that carries the JSON as its body and parses the JSON answer, of any status.
package com.tormerio.commons.connection;

import com.tormerio.commons.connection.httplib.HttpRequest;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HSServerAPIConnection {
    private final String url;
    private final HttpRequest.Method method;
    private final JSONObject body;
    private int connectTimeout;
    private JSONObject jsonData;

    public HSServerAPIConnection(String url, HttpRequest.Method method, JSONObject body) {
        this.url = url;
        this.method = method;
        this.body = body;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** Runs the request on the calling thread; getJSONData() then holds the answer, or null. */
    public HSServerAPIConnection startSync() {
        jsonData = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(connectTimeout);
            conn.setRequestMethod(method.name());
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(bytes);
            }
            jsonData = new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            // jsonData stays null: the request failed
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return this;
    }

    public JSONObject getJSONData() {
        return jsonData;
    }
}
