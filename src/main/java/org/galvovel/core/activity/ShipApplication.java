package org.galvovel.core.activity;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.melrera.linkvpn.R;
import org.galvovel.core.api.ApiClient;
import org.galvovel.core.util.FlagUtil;

public class ShipApplication extends Application {
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    public static Tracker getTracker() {
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = GoogleAnalytics.getInstance(this);
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker(R.xml.global_tracker);
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        ApiClient.init();
        FlagUtil.init(this);
    }
}
