package unnamed;

import android.widget.Toast;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * Shows a short toast; posted so it can be asked for from any thread.
 */
public final class ToastRunnable implements Runnable {
    public final MainActivity activity;
    public final String text;

    public ToastRunnable(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
