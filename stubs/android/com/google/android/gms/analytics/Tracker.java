package com.google.android.gms.analytics;

/**
 * Stand-in for a Google Analytics tracker: keeps its switches, sends nothing.
 */
public final class Tracker {
    public final int configResId;
    public boolean exceptionReporting;
    public boolean advertisingIdCollection;
    public boolean autoActivityTracking;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableExceptionReporting(boolean enable) {
        this.exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        this.advertisingIdCollection = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        this.autoActivityTracking = enable;
    }
}
