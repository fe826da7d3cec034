/** Stand-in for Google Analytics (play-services-analytics, not served): hands out trackers that keep their hits. */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.SparseArray;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final SparseArray<Tracker> trackers = new SparseArray<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Returns the tracker for the given tracker configuration (an XML resource id). There is one
     * tracker per configuration, so a run can ask for it again and read back the hits it kept.
     */
    public synchronized Tracker newTracker(int xmlResourceId) {
        Tracker tracker = trackers.get(xmlResourceId);
        if (tracker == null) {
            tracker = new Tracker();
            trackers.put(xmlResourceId, tracker);
        }
        return tracker;
    }
}
