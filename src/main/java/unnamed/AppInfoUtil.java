package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.util.Locale;

import org.melrera.linkvpn.logic.CharonVpnService;

/**
 * What the app tells the server about itself: channel (set by the install referrer), alias,
 * signing certificate digest and the device's country.
 */
public final class AppInfoUtil {
    public static String getChannel(Context context) {
        return AppPreferences.getInstance(context).prefs.getString("KEY_CHANNEL", "");
    }

    /** The app's short name: the last part of its package name. */
    public static String getAlias(Context context) {
        String packageName = context.getPackageName();
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    /** MD5 of the first signing certificate, "" when there is none. */
    public static String getSign(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null && signatures.length > 0) {
                return CryptoUtil.digest(signatures[0].toCharsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getLocalGeo(Context context) {
        return Locale.getDefault().getCountry();
    }

    /** The last line of the VPN log (charon.log), or null when there is none. */
    public static String getLastError(Context context) {
        String last = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(CharonVpnService.getLogFile(context)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                last = line;
            }
        } catch (Exception e) {
            return null;
        }
        return last;
    }

    public static void writeFile(File file, String content) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
