package org.melrera.linkvpn.activity;

import android.app.Application;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.melrera.linkvpn.R;

import unnamed.ApiClient;
import unnamed.FlagIcons;

public class ExApplication extends Application {
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    // The running application, set in onCreate. ReportActivity reaches the shared banner through it.
    public static ExApplication current;
    // The view the banner ad sits in while a report screen shows it; null when none does.
    public ViewGroup adContainer;

    public static Tracker getTracker() {
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
        analytics = GoogleAnalytics.getInstance(this);
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker(R.xml.global_tracker);
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        ApiClient.init();
        FlagIcons.init(this);
    }

    // The banner (an AdView in adContainer) is paused while its screen is in the background.
    public void pauseBanner() {
        for (int i = 0; adContainer != null && i < adContainer.getChildCount(); i++) {
            if (adContainer.getChildAt(i) instanceof AdView) {
                ((AdView) adContainer.getChildAt(i)).pause();
            }
        }
    }

    public void resumeBanner() {
        for (int i = 0; adContainer != null && i < adContainer.getChildCount(); i++) {
            if (adContainer.getChildAt(i) instanceof AdView) {
                ((AdView) adContainer.getChildAt(i)).resume();
            }
        }
    }
}
