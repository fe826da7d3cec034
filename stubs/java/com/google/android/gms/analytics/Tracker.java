/** Stand-in for the Google Analytics tracker (play-services-analytics, not served): keeps the hits it is sent. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives hits. Nothing is sent anywhere: each hit is kept, in order, for getHits().
 */
public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker() {
    }

    public synchronized void send(Map<String, String> params) {
        hits.add(new HashMap<>(params));
    }

    /** Stand-in only: the hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
