package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics: no analytics service here; it keeps its settings and hands out
 * trackers that send nothing.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    public int localDispatchPeriod;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        this.localDispatchPeriod = seconds;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
