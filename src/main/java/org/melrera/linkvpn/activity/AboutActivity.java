/*
 * Shows the about screen: the installed version name, an upgrade prompt when a stored version code
 * is higher than the installed one, a privacy link, and a data-deletion link shown only for
 * signed-in users. Clicks on the upgrade button, the privacy text and the deletion text all go to
 * AboutClickListener, told apart by the index 0, 1 or 2. onDestroy dismisses the alert and
 * progress dialogs held in the fields and then sets destroyed.
 */
package org.melrera.linkvpn.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.melrera.linkvpn.R;

import unnamed.AboutClickListener;
import unnamed.AppPreferences;
import unnamed.BaseActivity;
import unnamed.UserAccount;
import unnamed.VersionInfo;

/**
 * About Activity - The interface for displaying the about details
 * 关于功能界面
 */
public class AboutActivity extends BaseActivity {
    public static int requestCode;

    public AppPreferences sessionManager;

    public TextView versionText;
    public TextView updateText;
    public Button upgradeButton;
    public TextView dataDeleteText;

    public AlertDialog alertDialog;
    public ProgressDialog progressDialog;

    public boolean destroyed;

    /**
     * Checks for a null or already hidden dialog, so onDestroy or any caller can use it without
     * checking first.
     */
    public final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        //开启顶部返回功能
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //初始化字段
        destroyed = false;
        sessionManager = AppPreferences.getInstance(this);

        versionText = findViewById(R.id.textVersion);
        updateText = findViewById(R.id.textUpdate);
        upgradeButton = findViewById(R.id.btnUpgrade);
        upgradeButton.setOnClickListener(new AboutClickListener(this, 0));

        // 获取当前应用程序版本号
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String template = getResources().getString(R.string.version_format);
            // If the format were "Version %s" and the version name 2.3, the text would read
            // "Version 2.3".
            String versionText = String.format(template, versionName);
            this.versionText.setText(versionText);
        } catch (Exception e) {
            // A lookup or format failure only leaves the version text unset; the rest of onCreate
            // still runs.
            e.printStackTrace();
        }

        // 判断是否需要更新
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            VersionInfo latestVersion = sessionManager.getVersion();

            // Views are only made visible here. For example, a stored code of 12 against an
            // installed 10 shows the prompt. A stored code of 10 or less, or no stored record,
            // leaves their layout visibility unchanged.
            if (latestVersion != null && latestVersion.version > versionCode) {
                updateText.setVisibility(View.VISIBLE);
                upgradeButton.setVisibility(View.VISIBLE);
                upgradeButton.setText(R.string.upgrade);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 隐私政策
        TextView privacyTextView = findViewById(R.id.textPrivacy);
        privacyTextView.setOnClickListener(new AboutClickListener(this, 1));

        // 数据删除
        dataDeleteText = findViewById(R.id.textDataDelete);
        UserAccount userAccount = sessionManager.userInfo;

        // The link needs both a user record and a sign-in username; a record without a sign-in
        // name hides it.
        if (userAccount!= null && userAccount.signInUsername != null) {
            dataDeleteText.setVisibility(View.VISIBLE);
        } else {
            dataDeleteText.setVisibility(View.GONE);
        }

        dataDeleteText.setOnClickListener(new AboutClickListener(this, 2));
    }

    @Override
    public final void onDestroy() {
        // Dismissing before super.onDestroy keeps dialogs from staying attached to the window of a
        // destroyed activity.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        dismissProgressDialog();
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        //处理顶部返回时间
        switch (item.getItemId()) {
            // The up arrow, enabled in onCreate, simply finishes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
