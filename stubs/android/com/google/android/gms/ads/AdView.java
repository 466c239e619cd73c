package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Mobile Ads SDK's banner view: an empty frame (no ad network here); it only
 * keeps whether it is paused.
 */
public class AdView extends FrameLayout {
    public boolean paused;

    public AdView(Context context) {
        super(context);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        removeAllViews();
    }
}
