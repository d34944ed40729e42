package unnamed;

import android.content.Context;

import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.NorveLixEngine;

/** XMPP accounts handed to the push relay carry the device token, so a new token is handed again. */
public final class XmppPushState {
    private XmppPushState() {
    }

    /**
     * While the UI is hidden the XMPP handoff is run again so the relay pushes to the new token.
     * Without a started engine there is nothing handed off in this process yet; the next handoff
     * reads the saved token.
     */
    public static void updateToken(String token) {
        Context context = NorveLixEngine.appContext;
        if (context != null && token != null && !NorveLixCallService.inCall) {
            ResultPoster.scheduleHandoff(context);
        }
    }
}
