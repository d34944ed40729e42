/*
 * Keeps a profile id and its settings map until invoke runs, then hands both to the engine
 * unchanged.
 */
package unnamed;

import java.util.Map;

import co.jalrizo.sessioncloud.NorveLixEngine;

import kotlin.Unit;

/** Writes an account's standalone SIP settings through NorveLixEngine.updateSipSettings. */
public final class SaveSipSettingsWork implements EngineWork {
    public final long profileId;
    public final Map settings;

    public SaveSipSettingsWork(long profileId, Map settings) {
        this.profileId = profileId;
        this.settings = settings;
    }

    @Override
    public Object invoke() {
        NorveLixEngine.updateSipSettings(profileId, settings);
        // Whatever the engine call returns is not passed on; the caller always gets Kotlin's Unit.
        return Unit.INSTANCE;
    }
}
