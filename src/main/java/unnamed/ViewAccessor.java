/*
 * An abstract base for fetching a child View by int index and reporting readiness.
 */
package unnamed;

import android.view.View;

public abstract class ViewAccessor {
    public abstract View getChildView(int i);

    public abstract boolean isReady();
}
