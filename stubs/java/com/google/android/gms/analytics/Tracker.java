/*
 * Stand-in for Google Analytics v4's Tracker (play-services-analytics, not served here):
 * send(Map) writes the hit to the log instead of to the analytics service.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.d("Analytics", trackingId + " " + hit);
    }
}
