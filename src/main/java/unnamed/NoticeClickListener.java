/*
 * Holds the notice's link and action from when it was built and hands both unchanged to
 * MainActivity.handleLinkClick.
 */
package unnamed;

import android.view.View;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * The notice bar of the main screen (ConfigHandler.onResponse): opens the notice's link.
 */
public final class NoticeClickListener implements View.OnClickListener {
    public final ConfigHandler handler;
    public final String link;
    public final String action;

    public NoticeClickListener(ConfigHandler handler, String link, String action) {
        this.handler = handler;
        this.link = link;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        // handler.target must be the MainActivity, or the cast throws.
        MainActivity.handleLinkClick((MainActivity) handler.target, link, action);
    }
}
