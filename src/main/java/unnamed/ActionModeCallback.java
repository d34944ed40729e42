/*
 * Callback for item clicks in, and teardown of, a wrapped action mode.
 */
package unnamed;

import android.view.MenuItem;

public interface ActionModeCallback {
    boolean onActionItemClicked(ActionModeWrapper actionModeWrapper, MenuItem menuItem);

    void onDestroyActionMode(ActionModeWrapper actionModeWrapper);
}
