/*
 * Shows the installed version name and, when the stored update info reports a newer version code,
 * reveals the update notice and upgrade button. The static openUrl helper launches a view intent
 * for a URL and shows a toast when nothing can handle it. The up arrow finishes the screen.
 */
package org.galvovel.core.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.a;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.melrera.linkvpn.R;
import org.galvovel.core.model.AppConfig;
import org.galvovel.core.model.UpdateInfo;

public class AboutActivity extends BaseActivity {
    /**
     * Read in onCreate; it supplies the stored update info that is compared with the installed
     * version code.
     */
    AppConfig appConfig;

    private TextView versionText;
    private TextView updateText;
    private Button upgradeButton;

    // Opens the given URL, showing a toast when no app can handle it
    static void openUrl(AboutActivity activity, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Catching ActivityNotFoundException turns a missing handler into a short toast instead of
        // a crash.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity.getApplicationContext(), R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        a actionBar = c().a();
        if (actionBar != null) actionBar.a(true);

        appConfig = AppConfig.getInstance(this);
        versionText = (TextView) findViewById(R.id.textVersion);
        updateText = (TextView) findViewById(R.id.textUpdate);

        upgradeButton = (Button) findViewById(R.id.btnUpgrade);
        upgradeButton.setOnClickListener(new UpgradeClickListener(AboutActivity.this));

        // The version label and the update check are in separate try blocks, so a failure while
        // building the label does not skip the update check.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String format = getResources().getString(R.string.version_format);
            versionText.setText(String.format(format, versionName));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            UpdateInfo updateInfo = appConfig.getUpdateInfo();

            // Needs a non-null update info with a strictly greater code. For example, stored 13
            // against installed 12 shows the notice, while 12 against 12 leaves the layout's own
            // visibility.
            if (updateInfo != null && updateInfo.versionCode > versionCode) {
                updateText.setVisibility(View.VISIBLE);
                upgradeButton.setVisibility(View.VISIBLE);
                upgradeButton.setText(R.string.upgrade);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
