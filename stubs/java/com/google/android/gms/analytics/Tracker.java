// Stand-in for a Google Analytics tracker, an analytics service: it sends nothing and writes each
// hit, with the tracking id from its settings, to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    static final String TAG = "GoogleAnalytics";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** A tracker option that the app switches on; here it is only logged. */
    public void c(boolean enabled) {
        Log.i(TAG, trackingId + " option c=" + enabled);
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, trackingId + " hit " + new TreeMap<>(hit));
    }
}
