/*
 * Calls EdgeEffect methods that older Android releases lack. Each helper first tries the newer API
 * and, if that throws, falls back to the older constructor or call, or returns zero.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EdgeEffect;

public abstract class EdgeEffectHelper {

    public static EdgeEffect createEdgeEffect(Context context, AttributeSet attrs) {
        try {
            return new EdgeEffect(context, attrs);
        } catch (Throwable tr) {
            // fall through
        }
        return new EdgeEffect(context);
    }

    public static float getDistanceCompat(EdgeEffect edgeEffect) {
        try {
            return edgeEffect.getDistance();
        } catch (Throwable tr) {
            // fall through
        }
        // The value returned when getDistance is unavailable.
        return 0.f;
    }

    public static float onPullCompat(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        try {
            return edgeEffect.onPullDistance(deltaDistance, displacement);
        } catch (Throwable tr) {
            // fall through
        }
        // The older onPull call reports nothing back, so the consumed distance is returned as 0.
        edgeEffect.onPull(deltaDistance, displacement);
        return 0.f;
    }
}
