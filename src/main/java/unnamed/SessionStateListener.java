package unnamed;

/**
 * Reports and receives the active state for an action mode.
 */
public interface SessionStateListener {
    boolean isActive(ActionModeWrapper actionMode);

    void onStateChanged(ActionModeWrapper actionMode, boolean active);
}
