/*
 * Sends a GET request that carries an optional JSON parameter as a single URL-encoded data query
 * argument. It applies any headers, then parses the full response body as a JSONObject. The two
 * two-argument overloads pass null for the part they lack to the three-argument version. Returns
 * null on encoding, URL, I/O or JSON parse failure, each logged with its own message.
 */
package com.tormerio.account.util;

import com.tormerio.commons.utils.HSLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpJsonFetcher {
    /**
     * A literal null second argument matches both two-argument overloads and will not compile, so
     * callers need a typed value or a cast.
     */
    public static JSONObject fetch(String url, HashMap<String, String> headers) {
        return fetch(url, null, headers);
    }

    public static JSONObject fetch(String url, JSONObject parameter) {
        return fetch(url, parameter, null);
    }

    public static JSONObject fetch(String url, JSONObject parameter, HashMap<String, String> headers) {
        HSLog.i("fetch(), url = " + url + ", parameter = " + parameter);
        if (parameter != null) {
            try {
                url = url + "?data=" + URLEncoder.encode(parameter.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                HSLog.i("fetch(), UnsupportedEncodingException happens when encode url");
                return null;
            }
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            HSLog.i("fetch(), MalformedURLException happens when open connection");
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            HSLog.i("fetch(), IOException happens when open connection");
            return null;
        }
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setDoInput(true);

        // Headers must be set before connect, since HttpURLConnection rejects request properties
        // once connected.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        try {
            conn.connect();
            int statusCode = conn.getResponseCode();

            InputStream dataStream;
            // Error bodies are read too, so a 4xx or 5xx response whose body is valid JSON still
            // returns a non-null object.
            if (statusCode >= 400) {
                dataStream = new BufferedInputStream(conn.getErrorStream());
            } else {
                dataStream = new BufferedInputStream(conn.getInputStream());
            }
            byte[] buf = new byte[1024];
            int len = -1;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((len = dataStream.read(buf)) != -1) {
                bytes.write(buf, 0, len);
            }
            // The bytes are decoded with the platform default charset. An empty or non-JSON body
            // ends in the JSONException branch.
            return new JSONObject(bytes.toString());

        } catch (IOException e) {
            e.printStackTrace();
            HSLog.i("fetch(), IOException happens");
        } catch (JSONException e) {
            e.printStackTrace();
            HSLog.i("fetch(), JSONException happens");
        } finally {
            conn.disconnect();
        }
        // Reached only after one of the caught exceptions, once the finally block has
        // disconnected.
        return null;
    }



}
