package unnamed;

import android.content.Context;

import co.jalrizo.sessioncloud.NorveLixEngine;

/**
 * Takes a Firebase push token that was asked for (SessionActionCallback 11) the same way
 * NorveLixMessagingService.onNewToken takes a refreshed one.
 */
public final class PushTokenRegistrar {
    private PushTokenRegistrar() {
    }

    /**
     * The token is saved and handed to the XMPP push state; it goes to sync only once the engine
     * is ready. Without an application context (engine not started) nothing can be saved yet.
     */
    public static void submitToken(String token) {
        Context context = NorveLixEngine.appContext;
        if (token == null || context == null) {
            return;
        }
        PushTokenStore.saveFcmToken(context, token);
        XmppPushState.updateToken(token);
        if (NorveLixEngine.isEngineReady()) {
            SyncScheduler.pushToken(0, SyncScheduler.defaultCallback, context, token);
        }
    }
}
