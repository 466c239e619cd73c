/*
 * Hosts the smart route setup as tabs in a ViewPager whose adapter gets an ActivityCallbackAdapter
 * bound to this activity. onCreate shows a blocking loading dialog and then starts a background
 * thread from ActivityHolder for this activity. onPause saves the allowed-apps setting, and
 * onDestroy dismisses the loading dialog. AppListFragment builds the list adapter for one tab and
 * passes its selection callback to that adapter.
 */
package org.melrera.linkvpn.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.melrera.linkvpn.R;

import unnamed.ActivityCallbackAdapter;
import unnamed.ActivityHolder;
import unnamed.AppPreferences;
import unnamed.BaseActivity;
import unnamed.ClickContext;

/**
 * Smart route configuration
 */

@SuppressWarnings({"deprecation", "RedundantSuppression"})
public class SmartRouteActivity extends BaseActivity {

    public AppPreferences preferences;
    public ViewPager pager;
    public TabLayout tabLayout;
    public SmartRoutePagerAdapter pagerAdapter;
    // Created with the no-argument constructor when the activity is built, so it posts to the
    // looper of the constructing thread.
    public final Handler routeHandler = new Handler();
    // loading overlay
    public ProgressDialog loadingDialog;
    // overlay views
    public View listOverlay;
    public CheckBox smartProxyCheck;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_route);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        preferences = AppPreferences.getInstance(this);
        tabLayout = findViewById(R.id.tabLayout);
        pager = findViewById(R.id.pager);
        pagerAdapter = new SmartRoutePagerAdapter(this,
                getSupportFragmentManager(),
                new ActivityCallbackAdapter(SmartRouteActivity.this, 18));
        // set adapter of view pager and tab layout
        pager.setAdapter(pagerAdapter);
        // Tabs take their titles and count from the pager adapter, so the adapter must be set
        // before this call.
        tabLayout.setupWithViewPager(pager);
        listOverlay = findViewById(R.id.list_overlay);
        smartProxyCheck = findViewById(R.id.smart_proxy_check);
        // The indeterminate dialog exists before the worker thread starts, and it stays open until
        // code dismisses it or the activity is destroyed.
        loadingDialog = ProgressDialog.show(SmartRouteActivity.this,
                getString(R.string.loading),
                getString(R.string.loading), true);
        // The thread starts only after every view field and the loading dialog are assigned.
        new Thread(new ActivityHolder(SmartRouteActivity.this, 18)).start();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Runs on every pause, so leaving the screen or moving it to the background stores the
        // current allowed-apps state.
        preferences.saveAllowedApps();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Each tab instance builds its own list adapter when its view is created.
    @SuppressWarnings("unchecked")
    public static class AppListFragment extends Fragment {

        public ClickContext appAdapter;
        /**
         * Must be set before onCreateView runs: its current value is copied into the adapter
         * there, and a later assignment does not reach the adapter.
         */
        public ActivityCallbackAdapter selectionCallback;

        @Nullable
        @Override
        public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.smart_route_app_fragment, container, false);
            ListView listView = view.findViewById(R.id.list_app);
            // Uses the hosting activity as context, so the fragment must be attached when its view
            // is created.
            Context context = getActivity();
            ClickContext adapter = new ClickContext(0);
            adapter.preferences = AppPreferences.getInstance(context);
            adapter.packageManager = context.getPackageManager();
            // The list starts empty, and nothing in this method fills it.
            adapter.items = new ArrayList<>();
            adapter.inflater = LayoutInflater.from(context);
            appAdapter = adapter;
            adapter.selectionCallback = selectionCallback;
            // bind adapter to list view
            listView.setAdapter(adapter);
            return view;
        }
    }
}
