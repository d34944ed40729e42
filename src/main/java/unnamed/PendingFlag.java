package unnamed;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import co.jalrizo.sessioncloud.NorveLixEngine;

/**
 * Refresh of the XMPP invitation notifications after the engine's communication state changed
 * (engine ready, standalone policy reloaded). inProgress is set while one refresh runs;
 * PushTaskHandler's invitation operation clears it when it is done.
 */
public final class PendingFlag {
    public static final AtomicBoolean inProgress = new AtomicBoolean(false);

    private PendingFlag() {
    }

    /**
     * Queues one refresh on the engine executor unless one is already running: the engine's
     * {"op":"invitations"} reply goes to PushTaskHandler's invitation operation, which cancels
     * stale invitation notifications and posts new ones.
     */
    public static void refresh(Context context) {
        if (!inProgress.compareAndSet(false, true)) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        NorveLixEngine.executor.execute(() -> {
            String reply = null;
            try {
                reply = NorveLixEngine.INSTANCE.handleCommand("{\"op\":\"invitations\"}");
            } finally {
                new PushTaskHandler(applicationContext, 3).apply(reply);
            }
        });
    }
}
