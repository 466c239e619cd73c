/*
 * Restarts unfinished loads when connectivity comes back. Under the manager's lock, it walks a
 * snapshot of the tracker's loads and clears each one that is neither complete nor cleared. It
 * then begins that load again, or queues it as pending while the tracker is paused.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class ResourceCleaner implements NetworkStateListener {
    public final LoadManager lock;
    public final LoadTracker registry;

    public ResourceCleaner(LoadManager signal, LoadTracker bindingHolder) {
        this.lock = signal;
        this.registry = bindingHolder;
    }

    @Override
    public final void onConnectivityChanged(boolean isConnected) {
        // Losing connectivity does nothing; only a reconnect triggers restarts.
        if (isConnected) {
            synchronized (this.lock) {
                LoadTracker bindingHolder = this.registry;
                // Looping over a snapshot lets clear, begin or the pending queue change the live
                // set without breaking the loop.
                ArrayList list = CollectionUtils.snapshot((Set) bindingHolder.loads);
                int size = list.size();
                int i = 0;
                while (i < size) {
                    Object item = list.get(i);
                    i++;
                    LoadRequest request = (LoadRequest) item;
                    // Completed or already cleared loads are skipped, so finished work is not
                    // repeated.
                    if (!(request.isComplete() || request.isCleared())) {
                        request.clear();
                        if (!bindingHolder.paused) {
                            request.begin();
                        } else {
                            ((HashSet) bindingHolder.pendingLoads).add(request);
                        }
                    }
                }
            }
        }
    }
}
