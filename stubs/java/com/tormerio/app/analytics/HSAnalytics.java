// Plain stand-in for the maker's analytics service: it logs each event and sends nothing.
package com.tormerio.app.analytics;

import android.util.Log;

import java.util.Map;

public class HSAnalytics {
    private static final String TAG = "HSAnalytics";

    public static void logEvent(String name, Map<String, String> params) {
        Log.i(TAG, name + " " + params);
    }

    public static void logEvent(String name) {
        Log.i(TAG, name);
    }
}
