/*
 * Lists the selectable locations stored in preferences. onCreate copies the stored list into the
 * synchronized locations list. It then gives that list, an inflater, a LocationHolder and the
 * preselected entry to a ClickContext adapter for the ListView. The constructor starts a
 * background HandlerThread named speed, which onDestroy quits. The options menu inflates
 * menu_location, and the up arrow finishes the screen.
 */
package org.melrera.linkvpn.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.melrera.linkvpn.R;

import unnamed.AppPreferences;
import unnamed.BaseActivity;
import unnamed.ClickContext;
import unnamed.LocationHolder;

/**
 * 选择地区/国家列表 Activity
 */
public class LocationActivity extends BaseActivity {
    /**
     * Static, so it is shared across instances and reassigned on every onCreate.
     */
    public static AppPreferences sessionManager;
    public ListView listView;
    /**
     * A synchronized wrapper, and the same list object is handed to the adapter, so later changes
     * to it are seen there.
     */
    public final List locations = Collections.synchronizedList(new ArrayList<>());

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        //inflate custom menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_location, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private final HandlerThread handlerThread;

    public LocationActivity() {
        // Started in the constructor, before onCreate. The thread keeps running until onDestroy
        // quits it.
        handlerThread = new HandlerThread("speed");
        handlerThread.start();
        new Handler(handlerThread.getLooper());
        new Handler();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);

        //开启顶部返回功能
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //获取用户信息
        sessionManager = AppPreferences.getInstance(this);
        // Cleared before refilling, so the list holds only the entries currently stored.
        locations.clear();
        locations.addAll(sessionManager.getLocationList());

        // 获取节点列表
        listView = (ListView) findViewById(R.id.listLocation);

        // 输入节点列表
        LocationHolder holder = new LocationHolder(this);
        ClickContext handler = new ClickContext(1);
        new ConcurrentHashMap<String, Boolean>();
        handler.items = locations;
        handler.locationHolder = holder;
        handler.inflater = LayoutInflater.from(this);
        // selectLocation picks the entry to mark as selected from this same list.
        handler.selected = AppPreferences.getInstance(this).selectLocation(locations);

        listView.setAdapter(handler);
    }

    @Override
    public void onDestroy() {
        handlerThread.quit();
        super.onDestroy();
    }
}
