package unnamed;

import android.util.Log;

/**
 * Error lines of the VPN logic.
 */
public final class Logger {
    public static void error(String message) {
        Log.e("LinkVPN", message);
    }

    public static void logError(Throwable e) {
        Log.e("LinkVPN", String.valueOf(e.getMessage()), e);
    }
}
