package unnamed;

import android.content.Context;

import co.jalrizo.sessioncloud.NorveLixEngine;

/** BYO call wake: points the engine at the push relay for this profile (on the engine executor). */
public final class RelayConnectTask implements Runnable {
    public final Context context;
    public final int profileId;
    public final String host;
    public final String token;

    public RelayConnectTask(Context context, int profileId, String host, String token) {
        this.context = context;
        this.profileId = profileId;
        this.host = host;
        this.token = token;
    }

    @Override
    public void run() {
        NorveLixEngine.configurePushRelay(context, profileId, host, token);
    }
}
