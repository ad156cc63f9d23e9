/*
 * Process-wide static slot for the Android application context, filled by init and read through
 * getContext.
 */
package com.melrelix.beaconplus.sdk;

import android.content.Context;

/**
 * Holds the application context of the SDK.
 */
public class ContextHolder {
    /**
     * Stays null until init runs, so getContext returns null before then.
     */
    private static Context context;

    public static void init(Context context) {
        // Keeps the application context instead of the one passed in, so an activity given here is
        // not the one held.
        ContextHolder.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
