/*
 * A Runnable that forwards a stored Bundle to one of four methods on the dispatcher's callback,
 * chosen by kind. The call runs on whatever thread executes the Runnable.
 */
package unnamed;

import android.os.Bundle;

public final class CustomTabsCallbackTask implements Runnable {
    public final int kind;
    public final Bundle extras;
    public final CallbackDispatcher callback;

    public CustomTabsCallbackTask(CallbackDispatcher callback, Bundle bundle, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.extras = bundle;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Bundle bundle = this.extras;
        CallbackDispatcher dispatcher = this.callback;
        // Kind 0 calls onUnminimized, 1 onMessageChannelReady and 2 onWarmupCompleted. Any other
        // kind, not only 3, reaches onMinimized.
        switch (i) {
            case 0:
                dispatcher.callback.onUnminimized(bundle);
                return;
            case 1:
                dispatcher.callback.onMessageChannelReady(bundle);
                return;
            case 2:
                dispatcher.callback.onWarmupCompleted(bundle);
                return;
            default:
                dispatcher.callback.onMinimized(bundle);
                return;
        }
    }
}
