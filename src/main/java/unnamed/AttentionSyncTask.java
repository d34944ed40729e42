package unnamed;

import android.content.Context;
import android.util.Log;

import co.jalrizo.sessioncloud.NorveLixEngine;

/**
 * Work that follows an engine start, by kind:
 * 6 (engine became ready while the UI is hidden, run on ByoPushManager.scheduler): schedules the
 *   account handoff to the push relay (ResultPoster.scheduleHandoff), which an earlier request
 *   could not do before the engine was ready;
 * 10 (a later NorveLixEngine.start, run on the engine executor): reconciles the attention
 *   notifications with the engine at once instead of waiting for the next poll.
 */
public final class AttentionSyncTask implements Runnable {
    public final Context context;
    public final int kind;

    public AttentionSyncTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6:
                ResultPoster.scheduleHandoff(context.getApplicationContext());
                return;
            case 10:
                if (!NorveLixEngine.isEngineReady()) {
                    return;
                }
                try {
                    AttentionNotifier.INSTANCE.syncAttention(context.getApplicationContext());
                } catch (Exception failure) {
                    Log.w("NorveLix", "Attention sync failed (" + failure.getClass().getSimpleName() + ")");
                }
                return;
            default:
                throw new IllegalArgumentException("Unknown AttentionSyncTask kind " + kind);
        }
    }
}
