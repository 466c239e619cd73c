package org.galvovel.core.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import org.galvovel.core.model.AppConfig;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String referrer = intent.getStringExtra("referrer");

            if (referrer != null && referrer.length() > 0) {
                Uri uri = Uri.parse(referrer);
                String utmSource = uri.getQueryParameter("utm_source");

                if (utmSource != null && utmSource.length() > 0) {
                    AppConfig.getInstance(context).setChannel(utmSource);
                }
            }

            new CampaignTrackingReceiver().onReceive(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
