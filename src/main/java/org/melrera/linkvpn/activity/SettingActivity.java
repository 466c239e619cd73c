/*
 * Lets the user toggle two stored booleans, TCP mode and proxying of mobile services, through
 * checkboxes. Each box starts from its saved value, false if none was saved, and every click
 * writes the new state at once with apply. Up in the action bar closes the screen.
 */
package org.melrera.linkvpn.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;

import org.melrera.linkvpn.R;

import unnamed.AppPreferences;
import unnamed.BaseActivity;

/**
 * Setting
 */
@SuppressWarnings({"deprecation", "RedundantSuppression"})
public class SettingActivity extends BaseActivity {

    public AppPreferences preferences;
    public CheckBox tcpModeCheck, proxyGmsCheck;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        preferences = AppPreferences.getInstance(this);

        // tcp enable/disable
        tcpModeCheck = findViewById(R.id.tcp_mode_check);
        // When onClick runs, isChecked already holds the toggled value, so the listener stores
        // exactly what the user sees.
        tcpModeCheck.setChecked(preferences.prefs.getBoolean("KEY_TCP_MODE_ENABLE", false));
        tcpModeCheck.setOnClickListener(v -> {
            SharedPreferences.Editor editor = preferences.prefs.edit();
            editor.putBoolean("KEY_TCP_MODE_ENABLE", tcpModeCheck.isChecked());
            editor.apply();
        });

        // proxy google mobile service enable/disable
        proxyGmsCheck = findViewById(R.id.proxy_gms_check);
        proxyGmsCheck.setChecked(preferences.prefs.getBoolean("KEY_PROXY_GMS_ENABLE", false));
        proxyGmsCheck.setOnClickListener(v -> {
            SharedPreferences.Editor editor = preferences.prefs.edit();
            editor.putBoolean("KEY_PROXY_GMS_ENABLE", proxyGmsCheck.isChecked());
            editor.apply();
        });
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up item is handled here; anything else goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
