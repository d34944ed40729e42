package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Work on the attention scheduler that needs only a context. Kind 1 is the attention poll
 * (AttentionNotifier.startPolling): it reconciles the notifications with the engine's attention
 * snapshot. A failed run is logged, not thrown, so the fixed-delay schedule keeps running.
 */
public final class ContextRunnable implements Runnable {
    public final Context context;
    public final int kind;

    public ContextRunnable(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            AttentionNotifier.INSTANCE.syncAttention(context);
        } catch (Exception e) {
            Log.w("NorveLixPush", "Attention sync deferred (" + e.getClass().getSimpleName() + ")");
        }
    }
}
