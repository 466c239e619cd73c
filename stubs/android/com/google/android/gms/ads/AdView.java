package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Mobile Ads SDK's banner view: an empty frame (no ad network here), so nothing
 * loads and there is nothing to pause or resume.
 */
public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }
}
