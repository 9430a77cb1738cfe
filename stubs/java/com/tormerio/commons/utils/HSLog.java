// Stand-in for the maker's logging helper, which no registry serves: the called members only,
// written onto android.util.Log.
package com.tormerio.commons.utils;

import android.util.Log;

public class HSLog {
    private static final String TAG = "HSLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
