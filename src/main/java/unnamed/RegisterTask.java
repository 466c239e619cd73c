package unnamed;

import org.melrera.linkvpn.activity.AutoRegisterActivity;

/**
 * Runs on its own thread: takes the user name MainActivity passed in "I_USERNAME", then hands the
 * registration to the main thread, where submitRegistration may touch the views.
 */
public final class RegisterTask implements Runnable {
    public final AutoRegisterActivity activity;

    public RegisterTask(AutoRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        final AutoRegisterActivity activity = this.activity;
        activity.username = activity.getIntent().getStringExtra("I_USERNAME");
        activity.handler.post(() -> AutoRegisterActivity.submitRegistration(activity));
    }
}
