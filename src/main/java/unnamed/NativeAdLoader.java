package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdLoader;

/**
 * Native ad loader of the main screen; lastLoadedAt is when the last load began.
 */
public final class NativeAdLoader {
    public final AdLoader adLoader;
    public long lastLoadedAt;

    public NativeAdLoader(Context context, ViewGroup adWrapper) {
        this.adLoader = new AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000").build();
    }
}
