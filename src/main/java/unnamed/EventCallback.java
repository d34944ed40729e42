/*
 * Callback that receives a CallbackArg together with an int value.
 */
package unnamed;

public interface EventCallback {
    void onEvent(CallbackArg callbackArg, int value);
}
