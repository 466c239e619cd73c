/*
 * Reads the installed package's version code and name from the PackageManager, returning 0 or an
 * empty string when the lookup throws, and offers null-safe string checks.
 */
package unnamed;

import android.content.Context;

/**
 * The installed version, and the empty-string checks the app uses.
 */
public final class VersionUtil {
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        // Unlike isEmpty, whitespace-only text such as "  " counts as blank, because trim removes
        // it before the length test.
        return s == null || s.trim().length() == 0;
    }
}
