package unnamed;

import android.content.DialogInterface;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * "Upgrade" of the update dialog: opens the new version's download link, or the store page when
 * the server gave none.
 */
public final class UpgradeClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final VersionInfo version;

    public UpgradeClickListener(MainActivity activity, VersionInfo version) {
        this.activity = activity;
        this.version = version;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (VersionUtil.isNotEmpty(version.url)) {
            MainActivity.handleLinkClick(activity, version.url, null);
        } else {
            MainActivity.openMarket(activity);
        }
    }
}
