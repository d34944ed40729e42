/*
 * Tracks layout callbacks per Activity on top of a window component. addListener stores one entry
 * per callback and registers the activity's window with the component the first time that activity
 * appears. removeListener drops entries by callback and unregisters an activity once no remaining
 * entry refers to it. The component reports layouts back through the MenuPresenterListener set in
 * the constructor. A static lock serializes both operations across all instances. When there is no
 * component or no Activity, the callback simply receives an empty layout.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public final class ActivityWindowTracker implements WindowLayoutBackend {

    /**
     * Static, so it is shared by every tracker instance, not just the one held in instance.
     */
    public static final ReentrantLock lock = new ReentrantLock();
    public static volatile ActivityWindowTracker instance;
    public final WindowComponent windowComponent;
    /**
     * Holds CallbackEntry objects. Several entries may share one activity, and each keeps the last
     * layout given to it in its layout field. Copy-on-write lets the list be iterated while
     * entries are added.
     */
    public final CopyOnWriteArrayList listeners;

    public ActivityWindowTracker(final ExtensionWindowComponent windowComponent) {

        this.windowComponent = windowComponent;
        this.listeners = new CopyOnWriteArrayList();

        // With a null component no layout callback is installed. addListener then answers with
        // empty layouts and removeListener does nothing.
        if (windowComponent == null) return;

        final MenuPresenterListener layoutListener =
                new MenuPresenterListener(14, this);

        windowComponent.setLayoutCallback(layoutListener);
    }

    @Override
    public final void removeListener(final LayoutCallback callback) {

        lock.lock();
        try {

            final WindowComponent component = this.windowComponent;

            if (component == null) return;

            // Matching is by reference identity, so every entry registered with this exact
            // callback object is collected, even across different activities.
            final ArrayList removed = new ArrayList();

            for (final CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) this.listeners) {

                if (entry.callback == callback) removed.add(entry);
            }

            // Removing first means the search below only sees entries that survive this call.
            this.listeners.removeAll(removed);

            for (final Object obj : removed) {

                final Activity activity = ((CallbackEntry) obj).activity;
                final CopyOnWriteArrayList current = this.listeners;

                // An empty list skips the search, leaving found false, so the activity is
                // unregistered.
                final boolean isEmpty = current != null && current.isEmpty();
                boolean found = false;

                if (!isEmpty) {

                    for (final CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) current) {

                        if (entry.activity.equals(activity)) {

                            found = true;
                            break;
                        }
                    }
                }

                // the window is released only when no other callback still uses this activity
                if (!found) {

                    if (component != null) {

                        ((ExtensionWindowComponent) component).unregisterActivity(activity);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void addListener(
            final Context context,
            final CallbackExecutor executor,
            final LayoutCallback callback) {

        final LayoutFeatures defaultLayoutInfo = LayoutFeatures.EMPTY;
        boolean notified = false;
        final Object rawActivity;

        // Only an Activity has a window to register; any other context falls through to the empty
        // layout at the end.
        if (context instanceof final Activity activity) {

            rawActivity = activity;
        } else {

            rawActivity = null;
        }

        if (rawActivity != null) {

            final Activity activity = (Activity) rawActivity;

            lock.lock();

            final WindowComponent component;

            try {

                component = this.windowComponent;
                final boolean componentAvailable = component != null;

                if (!componentAvailable) {

                    // Delivered while the lock is held. The finally block still releases the lock
                    // on this early return.
                    callback.accept(new WindowLayout(defaultLayoutInfo));
                    return;

                } else {

                    final CopyOnWriteArrayList current = this.listeners;
                    final boolean componentCachedAfterRegistration;

                    // Checked before the new entry is added, so found reflects only earlier
                    // entries for this activity.
                    final boolean currentIsEmpty =
                            current != null && current.isEmpty();

                    boolean found = false;

                    if (!currentIsEmpty) {

                        boolean activityFound = false;

                        for (final Object obj : current) {

                            CallbackEntry entry = (CallbackEntry) obj;

                            if (entry.activity.equals(activity)) {

                                activityFound = true;
                                break;
                            }
                        }

                        found = activityFound;
                    }

                    final CallbackEntry listenerInfo =
                            new CallbackEntry(activity, executor, callback);

                    this.listeners.add(listenerInfo);

                    if (found) {

                        // another callback already tracks this activity: reuse its last layout
                        Object match = null;

                        // Scanning from the start returns the earliest entry for the activity, not
                        // the one just appended.
                        for (final Object obj : listeners) {

                            final CallbackEntry entry = (CallbackEntry) obj;

                            if (activity.equals(entry.activity)) {
                                match = obj;
                                break;
                            }
                        }

                        final CallbackEntry matchingEntry = (CallbackEntry) match;
                        WindowLayout cachedLayoutInfo = null;

                        if (matchingEntry != null) {

                            cachedLayoutInfo = matchingEntry.layout;
                        }

                        // If that earlier entry has no layout yet, nothing is delivered here.
                        if (cachedLayoutInfo != null) {

                            listenerInfo.layout = cachedLayoutInfo;
                            listenerInfo.callback.accept(cachedLayoutInfo);
                        }

                    } else {

                        final ExtensionWindowComponent windowComp =
                                (ExtensionWindowComponent) component;

                        final Window window = activity.getWindow();
                        IBinder token = null;
                        boolean hasToken = false;

                        if (window != null) {

                            final WindowManager.LayoutParams params =
                                    window.getAttributes();

                            if (params != null) {

                                token = params.token;
                                hasToken = token != null;
                            }
                        }

                        // The token from the window's layout params is the key passed to
                        // registerWindow; without a token, registration waits for the decor view
                        // to attach.
                        if (hasToken) {

                            componentCachedAfterRegistration = true;
                        } else {

                            // no window token yet: register once the decor view is attached
                            final WindowAttachListener attachListener =
                                    new WindowAttachListener(windowComp, activity);

                            activity
                                    .getWindow()
                                    .getDecorView()
                                    .addOnAttachStateChangeListener(attachListener);

                            componentCachedAfterRegistration = false;
                        }

                        if (componentCachedAfterRegistration) {

                            windowComp.registerWindow(
                                    token,
                                    activity);
                        }
                    }

                    // Set on both paths so the empty-layout fallback below is skipped for accepted
                    // activities.
                    notified = true;
                }

            } finally {

                lock.unlock();
            }
        }

        // Reached only for non-Activity contexts. The callback runs directly on the calling
        // thread, not through the executor.
        if (!notified) {

            callback.accept(new WindowLayout(defaultLayoutInfo));
        }
    }
}
