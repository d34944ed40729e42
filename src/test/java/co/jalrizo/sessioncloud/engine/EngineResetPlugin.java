package co.jalrizo.sessioncloud.engine;

import co.jalrizo.sessioncloud.ShadowNorveLixAudio;
import co.jalrizo.sessioncloud.ShadowNorveLixEngine;
import co.norvelix.video.ShadowOwnedVideoEngine;
import co.norvelix.video.ShadowOwnedVideoSurface;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Gives every Robolectric test a fresh engine, as a new process would: Robolectric calls the
 * resetters of its own shadows only, so this plugin (listed in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin) runs the resets of
 * the native stand-ins (engine, audio, video) before each test.
 */
public final class EngineResetPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowNorveLixEngine.reset();
        ShadowNorveLixAudio.reset();
        ShadowOwnedVideoEngine.reset();
        ShadowOwnedVideoSurface.reset();
    }
}
