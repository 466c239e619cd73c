package unnamed;

import android.view.View;
import android.widget.Toast;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.AutoRegisterActivity;
import org.melrera.linkvpn.activity.SmartRouteActivity;
import org.melrera.linkvpn.activity.TicketActivity;
import org.melrera.linkvpn.activity.TicketDetailActivity;

/**
 * Button click roles, picked by kind; owner is the activity the role works on: 0 registers
 * again from the retry view, 3 turns the smart route on or off from its switch, 4 opens the
 * new-ticket dialog, 5 sends the typed reply to a ticket.
 */
public final class ClickListener implements View.OnClickListener {
    public final Object owner;
    public final int kind;

    public ClickListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                AutoRegisterActivity.submitRegistration((AutoRegisterActivity) owner);
                return;
            case 3: {
                // The smart route screen's switch: the mode follows the box, and the overlay
                // covers the app list while the mode is off.
                SmartRouteActivity activity = (SmartRouteActivity) owner;
                boolean enabled = activity.smartProxyCheck.isChecked();
                PrefsUtils.putBoolean(activity.preferences.prefs, "KEY_SMART_PROXY_ENABLE", enabled);
                activity.listOverlay.setVisibility(enabled ? View.GONE : View.VISIBLE);
                return;
            }
            case 4:
                ((TicketActivity) owner).openNewTicketDialog();
                return;
            default: {
                TicketDetailActivity activity = (TicketDetailActivity) owner;
                // Whitespace-only input counts as empty and sends nothing.
                String content = activity.inputField.getText().toString().trim();
                if (content.length() == 0) {
                    Toast.makeText(activity, R.string.error_content_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                UserAccount ui = activity.preferences.userInfo;
                ApiRequest r = new ApiRequest();
                r.hosts = activity.preferences.getGateways();
                r.path = "/api/ticket/reply.json";
                r.addParam("username", ui.username);
                r.addParam("password", ui.password);
                r.addParam("signInUsername", ui.signInUsername);
                r.addParam("signInPassword", ui.signInPassword);
                r.addParam("loginType", "" + ui.loginType);
                r.addParam("platform", "a");
                r.addParam("channel", AppInfoUtil.getChannel(activity));
                r.addParam("alias", AppInfoUtil.getAlias(activity));
                r.addParam("ticketId", activity.ticketId);
                r.addParam("content", content);
                // The spinner replaces the reply button until detailCallback answers.
                activity.loadingBar.setVisibility(View.VISIBLE);
                activity.replyButton.setVisibility(View.GONE);
                ApiClient.sendAsync(r, activity.detailCallback);
                return;
            }
        }
    }
}
