package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Mobile Ads SDK's native ad loader: knows its unit id, loads nothing (no ad
 * network here).
 */
public final class AdLoader {
    public final String adUnitId;

    AdLoader(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isLoading() {
        return false;
    }

    public static final class Builder {
        private final String adUnitId;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId);
        }
    }
}
