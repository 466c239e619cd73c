package unnamed;

import android.util.Log;

/**
 * Debug lines of the VPN logic.
 */
public final class DebugLog {
    public static void log(String message) {
        Log.d("LinkVPN", message);
    }
}
