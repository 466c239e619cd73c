/*
 * Shows two pages of items under tabs, with a smart proxy checkbox and an overlay over the lists.
 * onCreate sets up the pager, shows a progress dialog and starts SmartRouteLoader on a new thread.
 * showLists syncs the checkbox and overlay with the config, attaches the checkbox listener,
 * dismisses the dialog and fills both pages. onPause saves the config.
 */
package org.galvovel.core.activity;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.a;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import java.util.List;

import org.melrera.linkvpn.R;
import org.galvovel.core.model.AppConfig;

public class SmartRouteActivity extends BaseActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    SmartRoutePagerAdapter pagerAdapter;
    AppConfig appConfig;
    Handler handler = new Handler();
    ProgressDialog progressDialog;
    View listOverlay;
    CheckBox smartProxyCheck;

    // Applies the loaded lists to the pages and syncs the smart proxy checkbox
    static void showLists(SmartRouteActivity activity, List secondPageItems, List firstPageItems) {
        // The overlay is hidden exactly when smart proxy is enabled, so the lists are covered
        // while it is off.
        if (activity.appConfig.isSmartProxyEnabled()) {
            activity.smartProxyCheck.setChecked(true);
            activity.listOverlay.setVisibility(View.GONE);
        } else {
            activity.smartProxyCheck.setChecked(false);
            activity.listOverlay.setVisibility(View.VISIBLE);
        }
        // Attached here rather than in onCreate, so the checkbox has no click handler until
        // showLists runs.
        activity.smartProxyCheck.setOnClickListener(new SmartProxyClickListener(activity));
        // The field is not cleared after dismissal, so onDestroy may call dismiss on the same
        // dialog again.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
        // Parameter order is crossed: the third argument fills the first page and the second
        // argument fills the second page.
        activity.pagerAdapter.firstPage.setItems(firstPageItems);
        activity.pagerAdapter.secondPage.setItems(secondPageItems);
    }

    static boolean isSystemApp(SmartRouteActivity activity, ApplicationInfo info) {
        // True whenever the FLAG_SYSTEM bit is set in info.flags, whatever other bits are present.
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_route);

        a actionBar = c().a();
        if (actionBar != null) actionBar.a(true);

        appConfig = AppConfig.getInstance(this);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new SmartRoutePagerAdapter(this, getSupportFragmentManager(), new SmartRouteCallback(SmartRouteActivity.this));
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        listOverlay = findViewById(R.id.list_overlay);
        smartProxyCheck = (CheckBox) findViewById(R.id.smart_proxy_check);

        // The four-argument show makes the dialog indeterminate, with the loading string as both
        // title and message.
        progressDialog = ProgressDialog.show(SmartRouteActivity.this,
                getString(R.string.loading), getString(R.string.loading), true);

        // Loading runs off the main thread, and the loader receives this activity.
        new Thread(new SmartRouteLoader(SmartRouteActivity.this)).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            progressDialog.dismiss();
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

    @Override
    public void onPause() {
        super.onPause();

        // Persists config changes each time the screen leaves the foreground.
        appConfig.save();
    }
}
