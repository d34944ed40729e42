/*
 * Keeps a profile id and the online flag until invoke runs, then passes both to the engine.
 */
package unnamed;

import co.jalrizo.sessioncloud.NorveLixEngine;

import kotlin.Unit;

/** Enables or disables a SIP account through NorveLixEngine.setSipAccountEnabled. */
public final class SetAccountEnabledWork implements EngineWork {
    public final long profileId;
    public final boolean online;

    public SetAccountEnabledWork(long profileId, boolean online) {
        this.profileId = profileId;
        this.online = online;
    }

    @Override
    public Object invoke() {
        NorveLixEngine.setSipAccountEnabled(profileId, online);
        // Whatever the engine call returns is not passed on; the caller always gets Kotlin's Unit.
        return Unit.INSTANCE;
    }
}
