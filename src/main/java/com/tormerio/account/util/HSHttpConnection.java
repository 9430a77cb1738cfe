/*
 * Performs one blocking request on an HTTPS connection and parses the first line of a 200 response
 * as JSON. Callers build it from a URL or an existing connection, may set the connect timeout,
 * call startRequest, and then read responseData or the captured exception e. The connection is
 * disconnected at the end of the request, so each instance serves a single request.
 */
package com.tormerio.account.util;

import android.text.TextUtils;

import com.tormerio.commons.utils.HSLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HSHttpConnection {
    private HttpURLConnection urlCon;
    public Exception e;
    public int responseCode;
    public JSONObject responseData;
    /**
     * Stays 0 unless setConnectTimeout is called, and HttpURLConnection treats 0 as no connect
     * timeout.
     */
    private int timeout;

    public HSHttpConnection(String url) {
        try {
            // A malformed URL or a non-HTTPS URL (which fails the cast) is swallowed here and
            // leaves urlCon null. startRequest then returns false with e still null.
            urlCon = (HttpsURLConnection) (new URL(url)).openConnection();
        } catch (Exception e) {
        }
    }

    public HSHttpConnection(HttpURLConnection urlCon) {
        this.urlCon = urlCon;
    }

    public void setConnectTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Boolean startRequest() {
        // Clears any earlier error, so after a false return e is set only by a failure that
        // happened in this call.
        e = null;
        if (null == urlCon) {
            return false;
        }

        urlCon.setConnectTimeout(timeout);

        try {
            urlCon.connect();
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (200 != urlCon.getResponseCode()) {
                HSLog.d("urlCon get wrong ResponseCode" + urlCon.getResponseCode());
                return false;
            }

            InputStream inputStream = urlCon.getInputStream();

            if (null == inputStream) {
                HSLog.d("urlCon cannot get InputStream");
                return false;
            }

            BufferedReader bufferReader = null;
            try {
                bufferReader = new BufferedReader(new InputStreamReader(inputStream));
                // Only the first line is read, so the server must send the whole JSON object on
                // one line.
                String line = bufferReader.readLine();

                if (TextUtils.isEmpty(line)) {
                    HSLog.d("urlCon cannot get responseData form bufferReader");
                    return false;
                }

                responseData = new JSONObject(line);
                return true;
            } finally {
                bufferReader.close();
            }

        } catch (IOException e) {
            this.e = e;
            e.printStackTrace();
        } catch (JSONException e) {
            this.e = e;
            e.printStackTrace();
        } finally {
            // This runs on every path after the null check, including the early false returns, and
            // releases the connection.
            if (null != urlCon) {
                urlCon.disconnect();
            }
        }
        return false;
    }

}
