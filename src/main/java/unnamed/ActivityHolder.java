package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

import org.melrera.linkvpn.activity.SmartRouteActivity;

/**
 * Runs one of several jobs chosen by kind on the object it holds. Kind 17 refreshes the smart
 * route lists after a box changed the allowed apps (activity holds the selection callback);
 * kind 18 loads the installed apps for the smart route screen off the main thread.
 */
public final class ActivityHolder implements Runnable {
    public final Object activity;
    public final int kind;

    public ActivityHolder(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 17: {
                SmartRouteActivity activity = (SmartRouteActivity) ((ActivityCallbackAdapter) this.activity).target;
                // Both pages redraw their boxes from the allowed apps.
                ClickContext firstAdapter = activity.pagerAdapter.firstList.appAdapter;
                if (firstAdapter != null) {
                    firstAdapter.notifyDataSetChanged();
                }
                ClickContext secondAdapter = activity.pagerAdapter.secondList.appAdapter;
                if (secondAdapter != null) {
                    secondAdapter.notifyDataSetChanged();
                }
                return;
            }
            default: {
                SmartRouteActivity activity = (SmartRouteActivity) this.activity;
                PackageManager packageManager = activity.getPackageManager();
                ArrayList systemApps = new ArrayList();
                ArrayList userApps = new ArrayList();
                for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        systemApps.add(info);
                    } else {
                        userApps.add(info);
                    }
                }
                // TaskRunnable kind 7 gives its second list to the first page, so the installed
                // apps fill the first tab and the system apps the second.
                activity.routeHandler.post(new TaskRunnable(systemApps, userApps, this, 7));
            }
        }
    }
}
