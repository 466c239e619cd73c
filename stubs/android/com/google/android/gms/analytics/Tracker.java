package com.google.android.gms.analytics;

/**
 * Stand-in for a Google Analytics tracker: sends nothing, so its switches change nothing.
 */
public final class Tracker {
    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }
}
