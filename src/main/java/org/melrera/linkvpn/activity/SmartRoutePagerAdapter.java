package org.melrera.linkvpn.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.melrera.linkvpn.R;

import unnamed.ActivityCallbackAdapter;

/**
 * The two tabs of the smart route screen: installed apps first, system apps second. Both pages
 * hand box changes to the same selection callback.
 */
@SuppressWarnings({"deprecation", "RedundantSuppression"})
public class SmartRoutePagerAdapter extends FragmentPagerAdapter {
    public final SmartRouteActivity activity;
    public final SmartRouteActivity.AppListFragment firstList;
    public final SmartRouteActivity.AppListFragment secondList;

    public SmartRoutePagerAdapter(SmartRouteActivity activity, FragmentManager fragmentManager, ActivityCallbackAdapter selectionCallback) {
        super(fragmentManager);
        this.activity = activity;
        // Set before the pages create their views, which copy it into their adapters.
        firstList = new SmartRouteActivity.AppListFragment();
        firstList.selectionCallback = selectionCallback;
        secondList = new SmartRouteActivity.AppListFragment();
        secondList.selectionCallback = selectionCallback;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? firstList : secondList;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(position == 0 ? R.string.smart_route_apps : R.string.smart_route_system_apps);
    }
}
