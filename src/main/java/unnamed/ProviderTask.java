package unnamed;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Posts one provider item's notification off the main thread (AttentionNotifier.notifyProvider
 * re-queues itself here when called on the main thread). Kind 1 is that provider post.
 */
public final class ProviderTask implements Runnable {
    public final Context context;
    public final int kind;
    public final JSONObject item;

    public ProviderTask(Context context, int kind, JSONObject item) {
        this.context = context;
        this.kind = kind;
        this.item = item;
    }

    @Override
    public void run() {
        try {
            AttentionNotifier.INSTANCE.notifyProvider(context, item);
        } catch (Exception e) {
            Log.w("NorveLixPush", "Provider notification deferred (" + e.getClass().getSimpleName() + ")");
        }
    }
}
