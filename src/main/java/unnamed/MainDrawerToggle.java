package unnamed;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * The action bar's drawer button. Opening the drawer brings its header (account and VIP lines) up
 * to date with the stored account.
 */
public final class MainDrawerToggle extends ActionBarDrawerToggle {
    public final MainActivity owner;

    public MainDrawerToggle(MainActivity owner, Activity activity, DrawerLayout drawer, int openText, int closeText) {
        super(activity, drawer, openText, closeText);
        this.owner = owner;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        MainActivity.refreshHeader(owner, owner.appData.userInfo);
    }
}
