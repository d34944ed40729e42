// Stand-in for the native engine norvelix_jni: the audio natives of NorveLixAudio (playback and
// microphone boost, receive diagnostics), which the engine's audio path implements in C.
package co.jalrizo.sessioncloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import unnamed.DelayedToggle;

@Implements(NorveLixAudio.class)
public class ShadowNorveLixAudio {
    /** Highest boost, in dB, the engine's gain stage takes (NorveLixAudio clamps both to 0..24). */
    private static final float MAX_BOOST = 24.0f;

    /** Whether the engine's audio path has a gain stage; false makes both setters refuse. */
    public static boolean boostSupported = true;
    /** Gain the engine applies to playback, in dB. */
    public static float playbackBoost;
    /** Gain the engine applies to the microphone, in dB. */
    public static float microphoneBoost;
    /** Reasons passed to the engine's receive diagnostics, oldest first. */
    public static final List<String> receiveDiagnostics = new ArrayList<>();

    /** A new process: the engine's gains at 0, and NorveLixAudio's static state as at class load. */
    @Resetter
    public static void reset() {
        boostSupported = true;
        playbackBoost = 0.0f;
        microphoneBoost = 0.0f;
        receiveDiagnostics.clear();
        NorveLixAudio.audioManager = null;
        NorveLixAudio.preferences = null;
        NorveLixAudio.proximityLock = null;
        NorveLixAudio.toneGenerator = null;
        NorveLixAudio.callSessions = Collections.EMPTY_LIST;
        NorveLixAudio.lastActiveReportTime = 0;
        NorveLixAudio.ready = false;
        for (DelayedToggle timer : new DelayedToggle[]{NorveLixAudio.ringingTimer, NorveLixAudio.activeCallTimer}) {
            timer.active = false;
            timer.deadline = 0L;
        }
    }

    private static boolean accepts(float boost) {
        return boostSupported && boost >= 0.0f && boost <= MAX_BOOST;
    }

    @Implementation
    protected boolean nativeSetPlaybackBoost(float boost) {
        if (!accepts(boost)) {
            return false;
        }
        playbackBoost = boost;
        return true;
    }

    @Implementation
    protected boolean nativeSetMicrophoneBoost(float boost) {
        if (!accepts(boost)) {
            return false;
        }
        microphoneBoost = boost;
        return true;
    }

    @Implementation
    protected void nativeLogReceiveDiag(String reason) {
        synchronized (receiveDiagnostics) {
            receiveDiagnostics.add(reason);
        }
    }
}
