package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.text.StringsKt;

/**
 * Registers this device's push token with the hosted server (HostedDeviceRegistrar). Each new
 * token or request starts a chain marked by startMarker; retries of an older chain stop. The
 * registration runs on executor under lock; retries are timed on handler. registered tells
 * whether the last registration was accepted; syncActive follows it: hosted calls then arrive by
 * push, so the call service may stop when idle in the background.
 */
public final class SyncScheduler {
    public static final ReentrantLock lock = new ReentrantLock();
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static volatile long startMarker;
    public static volatile boolean registered;
    public static volatile boolean syncActive;
    /** Logs whether a registration chain was started. */
    public static final Completion defaultCallback =
            value -> Log.i("NorveLixPush", "Hosted device registration started=" + value);

    private SyncScheduler() {
    }

    /** Starts a new registration chain for token; callback gets whether one was started. */
    public static void pushToken(int attempt, Completion callback, Context context, String token) {
        if (token == null || StringsKt.isBlank(token)) {
            callback.complete(Boolean.FALSE);
            return;
        }
        long marker = System.nanoTime();
        startMarker = marker;
        schedule(attempt, marker, context.getApplicationContext(), token);
        callback.complete(Boolean.TRUE);
    }

    public static void schedule(int attempt, long startedAt, Context context, String token) {
        executor.execute(new HostedDeviceRegistrar(attempt, startedAt, context, token));
    }

    /** Registers the current push token (read off the main thread; it may ask Firebase). */
    public static void schedule(Context context) {
        Context appContext = context.getApplicationContext();
        executor.execute(() -> pushToken(0, defaultCallback, appContext, ByoPushManager.getPushToken(appContext)));
    }

    /** The call service runs without UI: an unregistered device is registered now. */
    public static void startSync(Context context) {
        if (!registered) {
            schedule(context);
        }
    }
}
