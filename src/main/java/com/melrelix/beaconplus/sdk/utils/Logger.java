/*
 * Writes debug-level Android log lines, under one fixed tag or a tag the caller gives.
 */
package com.melrelix.beaconplus.sdk.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "BeaconPlusSdk";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logTagged(String tag, String message) {
        Log.d(tag, message);
    }
}
