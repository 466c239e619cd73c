package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Mobile Ads SDK's native ad loader: loads nothing (no ad network here).
 */
public final class AdLoader {
    public static final class Builder {
        public Builder(Context context, String adUnitId) {
        }

        public AdLoader build() {
            return new AdLoader();
        }
    }

    public void loadAd(AdRequest request) {
    }
}
