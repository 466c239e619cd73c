/*
 * Handles an install referral broadcast. When the referrer extra carries a non-empty utm_source,
 * that value is stored in preferences under KEY_CHANNEL. The same intent is then forwarded to the
 * Google Analytics campaign receiver. Any exception is caught and printed, so a bad broadcast does
 * not crash the app.
 */
package org.melrera.linkvpn.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import unnamed.AppPreferences;
import unnamed.PrefsUtils;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String referrer = intent.getStringExtra("referrer");

            if (referrer != null && referrer.length() > 0) {
                // The referrer is a bare query string ("utm_source=...&utm_medium=..."), so it is
                // read as the query of an empty URI.
                Uri uri = Uri.parse("?" + referrer);
                String utmSource = uri.getQueryParameter("utm_source");

                if (utmSource != null && utmSource.length() > 0) {
                    PrefsUtils.putString(AppPreferences.getInstance(context).prefs, "KEY_CHANNEL", utmSource);
                }
            }

            // Forwarding happens even when the referrer or utm_source is missing.
            new CampaignTrackingReceiver().onReceive(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
