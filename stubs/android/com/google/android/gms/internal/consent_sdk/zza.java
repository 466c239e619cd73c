package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import unnamed.ConsentFailureListener;
import unnamed.ConsentParams;
import unnamed.ConsentUpdateListener;

/**
 * Stand-in for the User Messaging Platform's entry point (zza.zza(context).zzb() is its
 * ConsentInformation): no consent form is set up for this app, so an update stores the status
 * "not required" in the SDK's preferences and answers success on the main thread.
 */
public final class zza {
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_NOT_REQUIRED = 1;

    private final SharedPreferences prefs;

    private zza(Context context) {
        this.prefs = context.getSharedPreferences("consent_sdk", Context.MODE_PRIVATE);
    }

    public static zza zza(Context context) {
        return new zza(context.getApplicationContext());
    }

    public zza zzb() {
        return this;
    }

    public int getConsentStatus() {
        return prefs.getInt("consent_status", STATUS_UNKNOWN);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentParams params,
            final ConsentUpdateListener successListener, ConsentFailureListener failureListener) {
        prefs.edit().putInt("consent_status", STATUS_NOT_REQUIRED).apply();
        activity.runOnUiThread(successListener::onConsentInfoUpdateSuccess);
    }
}
