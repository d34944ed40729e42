/*
 * Abstract view source that reports readiness and looks up views by id.
 */
package unnamed;

import android.view.View;

public abstract class ViewHost {
    public abstract boolean isReady();
    public abstract View findViewById(int viewId);
}
