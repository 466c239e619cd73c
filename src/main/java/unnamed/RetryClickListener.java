package unnamed;

import android.view.View;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * kind picks what is retried: 0, the connect button after an error (target MainActivity), connects
 * again; 1, the retry view of the main screen (target the ConfigHandler whose location load
 * failed), loads the locations again.
 */
public final class RetryClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public RetryClickListener(MainActivity activity) {
        this(activity, 0);
    }

    public RetryClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 1:
                MainActivity.reloadUserInfo((MainActivity) ((ConfigHandler) target).target, true);
                return;
            default:
                MainActivity.startConnection((MainActivity) target);
                return;
        }
    }
}
