// Stand-in for the Google Analytics Tracker that the app calls: send() logs each hit with
// android.util.Log and keeps a copy in a process-wide list that a caller (a test) can read.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";
    private static final List<Map<String, String>> sSentHits = new ArrayList<Map<String, String>>();

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = Collections.unmodifiableMap(new HashMap<String, String>(params));
        synchronized (sSentHits) {
            sSentHits.add(hit);
        }
        Log.i(TAG, "hit " + mTrackingId + " " + hit);
    }

    /** Every hit sent by any Tracker in this process, oldest first (a snapshot). */
    public static List<Map<String, String>> getSentHits() {
        synchronized (sSentHits) {
            return new ArrayList<Map<String, String>>(sSentHits);
        }
    }
}
