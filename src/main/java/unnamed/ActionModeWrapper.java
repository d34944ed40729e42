package unnamed;

import android.view.ActionMode;

/** An action mode (appcompat's ActionMode), as the action-mode callbacks and listeners receive it. */
public abstract class ActionModeWrapper extends ActionMode {
}
