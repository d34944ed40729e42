/*
 * Static helpers over the platform predictive-back API: they fetch an activity's
 * OnBackInvokedDispatcher and register or unregister a CallbackHandler on it, wrapped in a
 * BackInvokedAdapter.
 */
package unnamed;

import android.app.Activity;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Objects;

public abstract class BackInvokedCompat {

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    /**
     * The handler is wrapped in a BackInvokedAdapter of kind 0 and registered through
     * BackInvokedApi. obj must be an OnBackInvokedDispatcher, or the cast fails. Keep the returned
     * callback, because unregistering needs it.
     */
    public static OnBackInvokedCallback registerBackCallback(Object obj, CallbackHandler callbackHandler) {
        Objects.requireNonNull(callbackHandler);
        final BackInvokedAdapter onBackInvokedCallback = new BackInvokedAdapter(0, callbackHandler);
        BackInvokedApi.registerOnBackInvokedCallback((OnBackInvokedDispatcher) obj, onBackInvokedCallback);
        return onBackInvokedCallback;
    }

    /**
     * Pass the callback that registerBackCallback returned, on the same dispatcher it was
     * registered with.
     */
    public static void unregisterBackCallback(Object obj, Object callback) {
        final OnBackInvokedCallback onBackInvokedCallback = BackInvokedApi.asOnBackInvokedCallback(callback);
        ((OnBackInvokedDispatcher) obj).unregisterOnBackInvokedCallback(onBackInvokedCallback);
    }
}
