/*
 * Each write opens its own editor for a single key and commits it.
 */
package unnamed;

import android.content.SharedPreferences;

/**
 * One-value writes to the app's preferences.
 */
public final class PrefsUtils {
    public static void putString(SharedPreferences prefs, String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // reporting no result.
        editor.apply();
    }

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
