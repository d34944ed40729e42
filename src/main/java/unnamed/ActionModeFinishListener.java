/*
 * Notified with the wrapper once a wrapped action mode finishes.
 */
package unnamed;

public interface ActionModeFinishListener {
    void onActionModeFinished(ActionModeWrapper actionModeWrapper);
}
