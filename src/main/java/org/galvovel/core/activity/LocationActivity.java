/*
 * Lists server locations copied from the config and measures download speed for each one. The
 * constructor starts a "speed" HandlerThread whose looper backs speedHandler, and it keeps
 * uiHandler on the constructing thread for UI updates. measureSpeed reads a stream and writes the
 * running speed into its location. After each timed read it posts SpeedUpdater to uiHandler.
 * maxSpeed keeps the best final speed across runs, and onDestroy quits the background thread.
 */
package org.galvovel.core.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.melrera.linkvpn.R;
import org.galvovel.core.api.ResponseListener;
import org.galvovel.core.activity.adapter.LocationAdapter;
import org.galvovel.core.model.AppConfig;
import org.galvovel.core.model.ServerLocation;

public class LocationActivity extends BaseActivity {
    /**
     * onCreate refills this list from the config, and the adapter is given this same list
     * instance.
     */
    List locations = Collections.synchronizedList(new ArrayList());
    private ListView locationList;
    private boolean speedTestStarted = false;
    double maxSpeed;
    LocationAdapter locationAdapter;
    private HandlerThread speedThread = new HandlerThread("speed");
    Handler speedHandler;
    Handler uiHandler;
    ResponseListener speedListener;
    /**
     * Static, so it is shared by all instances and reassigned in each onCreate.
     */
    static AppConfig appConfig;

    public LocationActivity() {
        speedThread .start();
        speedHandler = new Handler(speedThread.getLooper());
        uiHandler = new Handler();
        speedListener = new SpeedResponseListener(LocationActivity.this);
    }

    // Reads the stream for up to 6 seconds, publishing the running speed in bits per second
    static void measureSpeed(LocationActivity activity, InputStream stream, ServerLocation location) throws IOException {
        long startTime = Calendar.getInstance().getTimeInMillis();
        byte[] buffer = new byte[2048];
        double finalSpeed = 0.0;
        double currentSpeed = 0.0;
        long totalBytes = 0L;
        while (true) {
            int read = stream.read(buffer);
            if (read == -1) {
                finalSpeed = currentSpeed;
                break;
            }
            totalBytes += (long) read;
            long now = Calendar.getInstance().getTimeInMillis();
            long elapsed = now - startTime;
            // The cutoff is checked only after a read returns, so a blocked read can run past 6000
            // ms. Once past it, the last computed speed becomes final.
            if (elapsed > 6000L) {
                finalSpeed = currentSpeed;
                break;
            }
            // Skipping reads that land in the same millisecond as the start avoids dividing by a
            // zero elapsed time.
            if (now > startTime) {
                // Converts bytes per millisecond to bits per second. For example, 1,500,000 bytes
                // after 2000 ms gives 1,500,000 × 8 × 1000 / 2000 = 6,000,000.
                currentSpeed = (double) totalBytes * 8.0 * 1000.0 / (double) elapsed;
                location.speed = currentSpeed;
                activity.uiHandler.post(new SpeedUpdater(activity));
            }
        }
        // maxSpeed rises only when this run's final speed beats every earlier run.
        if (finalSpeed > activity.maxSpeed) {
            activity.maxSpeed = finalSpeed;
            stream.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);

        android.support.v7.app.a actionBar = c().a();
        if (actionBar != null) actionBar.a(true);

        appConfig = AppConfig.getInstance(this);
        // Clearing first keeps a repeated onCreate from duplicating entries in the shared list.
        locations.clear();
        locations.addAll(appConfig.getLocations());
        locationList = (ListView) findViewById(R.id.listLocation);
        locationAdapter = new LocationAdapter(this, locations, new LocationSelectListener(LocationActivity.this));
        locationList.setAdapter(locationAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_location, menu);
        return super.onCreateOptionsMenu(menu);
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
    public void onDestroy() {
        // Quitting the looper stops the speed thread, and messages still queued on speedHandler
        // are dropped.
        speedThread.quit();
        super.onDestroy();
    }
}
