/*
 * Drives the call-audio module in two ways: through the channel calls "callAudioControls" and
 * "setCallAudioControl", and directly on the NorveLixAudio singleton with initialize, updateCalls,
 * beginCallPreparation and setSpeakerphone. Results are read back from Robolectric's AudioManager,
 * PowerManager and ToneGenerator shadows and from ShadowNorveLixAudio's static fields, which stand
 * for what the engine received. Call snapshots are plain maps built by the helpers below. The
 * singleton, its static tone generator and the shadow's statics carry over between calls. Stored
 * boosts outlive a shadow reset and are pushed again by initialize.
 */
package co.jalrizo.sessioncloud.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.PowerManager;

import org.robolectric.RuntimeEnvironment;

import co.jalrizo.sessioncloud.NorveLixAudio;
import co.jalrizo.sessioncloud.ShadowNorveLixAudio;
import co.jalrizo.sessioncloud.main.ChannelDriver;
import co.jalrizo.sessioncloud.main.ChannelDriver.Reply;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToneGenerator;

/** J3: call audio (NorveLixAudio) on Robolectric's AudioManager and the engine stand-in's audio natives. */
@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {
    /**
     * The Robolectric application, whose AudioManager gives the voice-call stream's volume and
     * maximum and the audio mode the checks compare against.
     */
    private Context context;
    private AudioManager audio;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        audio = context.getSystemService(AudioManager.class);
        // Reports wake-lock level 32 as supported before any test initializes the module; the
        // proximity test expects initialize to have created a wake lock it can fetch.
        shadowOf(context.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(32, true);
    }

    /**
     * Reads the arguments as alternating key and value, so args("key", "volume", "value", 3.0)
     * gives {key=volume, value=3.0}. A non-String key fails the cast, an odd count runs past the
     * array, and a repeated key keeps its last value.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Replies may carry an Integer or a Double, so each value is widened to double; a missing key
     * ends in a NullPointerException.
     */
    private static double number(Map<String, Object> map, String key) {
        return ((Number) map.get(key)).doubleValue();
    }

    /**
     * The extras go in first, so callId "c1" and the given state override any extra under those
     * keys.
     */
    private static Map<String, Object> call(int state, Object... extra) {
        Map<String, Object> call = args(extra);
        call.put("callId", "c1");
        call.put("state", state);
        return call;
    }

    /** J3: the in-call volume slider goes above the stream maximum as playback boost; microphone boost. */
    @Test
    public void volumeAndMicrophoneBoostThroughChannel() {
        ChannelDriver driver = new ChannelDriver();
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        Map<String, Object> state = driver.call("callAudioControls", null).map();
        assertEquals(max, number(state, "maxVolume"), 0);
        // The playback range runs 24 steps past the stream maximum; the steps above it are boost,
        // not stream volume.
        assertEquals(max + 24, number(state, "maxPlaybackVolume"), 0);

        // For max + 3.0, the stream stops at max, the remaining 3 reach the engine as playback
        // boost, and the reply reports the sum max + 3.
        Map<String, Object> boosted = driver.call("setCallAudioControl", args("key", "volume", "value", max + 3.0)).map();
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(3.0f, ShadowNorveLixAudio.playbackBoost, 0f);
        assertEquals(max + 3, number(boosted, "volume"), 0);

        // The microphone boost is passed to the engine as given, fraction included.
        Map<String, Object> mic = driver.call("setCallAudioControl", args("key", "microphoneBoost", "value", 6.5)).map();
        assertEquals(6.5f, ShadowNorveLixAudio.microphoneBoost, 0f);
        assertEquals(6.5, number(mic, "microphoneBoost"), 0);
    }

    /** Bad values and a refusing engine change nothing; a volume at or below the maximum clears the boost;
     *  the stored boosts reach the engine again when the audio module starts. */
    @Test
    public void audioControlRulesAndStoredBoosts() {
        ChannelDriver driver = new ChannelDriver();
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Sets known boosts of 2 and 4 first, so the reads after the failures show they were left
        // alone.
        driver.call("setCallAudioControl", args("key", "volume", "value", max + 2.0)).map();
        driver.call("setCallAudioControl", args("key", "microphoneBoost", "value", 4)).map();

        // Rejected cases: a volume 24.6 past the maximum, a negative volume, a non-numeric value,
        // a microphone boost of 24.5, an unknown key and a non-String key.
        for (Map<String, Object> bad : Arrays.asList(
                args("key", "volume", "value", max + 24.6),
                args("key", "volume", "value", -1),
                args("key", "volume", "value", "loud"),
                args("key", "microphoneBoost", "value", 24.5),
                args("key", "speakerBoost", "value", 3),
                args("key", 7, "value", 3))) {
            Reply reply = driver.call("setCallAudioControl", bad);
            // The map's text is the failure message, naming the case that slipped through.
            assertEquals(bad.toString(), "audio_control_failed", reply.code);
        }
        // With boost unsupported, the engine refuses both controls, and the stored values must
        // stay at 2 and 4.
        ShadowNorveLixAudio.boostSupported = false;
        assertEquals("audio_control_failed",
                driver.call("setCallAudioControl", args("key", "volume", "value", max + 5.0)).code);
        assertEquals("audio_control_failed",
                driver.call("setCallAudioControl", args("key", "microphoneBoost", "value", 9)).code);
        ShadowNorveLixAudio.boostSupported = true;
        Map<String, Object> state = driver.call("callAudioControls", null).map();
        assertEquals(max + 2, number(state, "volume"), 0);
        assertEquals(4, number(state, "microphoneBoost"), 0);
        assertEquals(2.0f, ShadowNorveLixAudio.playbackBoost, 0f);
        assertEquals(4.0f, ShadowNorveLixAudio.microphoneBoost, 0f);

        // A new process (engine and audio module as at start): the stored boosts reach the engine.
        ShadowNorveLixAudio.reset();
        // After the reset the shadow holds no boosts, so 2.0 and 4.0 here can only come from the
        // values the module stored.
        NorveLixAudio.INSTANCE.initialize(context);
        assertEquals(2.0f, ShadowNorveLixAudio.playbackBoost, 0f);
        assertEquals(4.0f, ShadowNorveLixAudio.microphoneBoost, 0f);

        // 1.6 lands on stream step 2, so the value is rounded rather than truncated. It is within
        // the stream range, so the playback boost drops to 0.
        Map<String, Object> lowered = driver.call("setCallAudioControl", args("key", "volume", "value", 1.6)).map();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(0.0f, ShadowNorveLixAudio.playbackBoost, 0f);
        assertEquals(2, number(lowered, "volume"), 0);
    }

    /** Ringback plays while an outgoing call reports 18x without media; communication mode is held
     *  while a call is up and let go only after the grace period that dialling starts. */
    @Test
    public void ringbackAndCommunicationMode() {
        NorveLixAudio audioModule = NorveLixAudio.INSTANCE;
        // initialize must come before updateCalls, which relies on the context it sets up.
        audioModule.initialize(context);

        // State 2, not incoming, status 180 and no statistics: an outgoing call ringing with no
        // media, so communication mode is taken and the supervisory ringtone plays.
        audioModule.updateCalls(Collections.singletonList(call(2, "incoming", false, "statusCode", 180)));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertNotNull(NorveLixAudio.toneGenerator);
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());

        // Early media stops the local ringback; so does the answer.
        audioModule.updateCalls(Collections.singletonList(call(2, "incoming", false, "statusCode", 183,
                "statistics", args("rxPackets", 12))));
        // Status 183 with received packets counts as early media, so the local ringback is
        // released.
        assertNull(NorveLixAudio.toneGenerator);
        audioModule.updateCalls(Collections.singletonList(call(2, "incoming", false, "statusCode", 180)));
        assertNotNull(NorveLixAudio.toneGenerator);
        // State 3 with 200 is an answered call; the ringback stops while the mode stays.
        audioModule.updateCalls(Collections.singletonList(call(3, "incoming", false, "statusCode", 200)));
        assertNull(NorveLixAudio.toneGenerator);
        // An incoming call ringing, or a 200 still in state 2, plays no ringback.
        audioModule.updateCalls(Collections.singletonList(call(2, "incoming", true, "statusCode", 180)));
        assertNull(NorveLixAudio.toneGenerator);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // Once answered, the mode goes at the first update with no call left.
        audioModule.updateCalls(Collections.EMPTY_LIST);
        // The first empty snapshot after the answer drops the mode, with no grace period.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // Dialling takes the mode at once and keeps it 5 s even before the engine lists the call.
        audioModule.beginCallPreparation();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // At 4900 ms the grace period is still running, so an empty snapshot keeps the mode.
        ShadowSystemClock.advanceBy(Duration.ofMillis(4900));
        audioModule.updateCalls(Collections.EMPTY_LIST);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        // At exactly 5000 ms the period is over, and the same empty snapshot releases the mode.
        audioModule.updateCalls(Collections.EMPTY_LIST);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    /** The proximity wake lock is held only for an active call on the earpiece without video; the
     *  speakerphone drops it and the earpiece brings it back. Headsets are recognised by type. */
    @Test
    public void proximityLockSpeakerphoneAndHeadset() {
        ShadowAudioManager shadowAudio = shadowOf(audio);
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        shadowAudio.setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        // The earpiece is chosen before initialize, so the module starts with the earpiece as the
        // communication device.
        audio.setCommunicationDevice(earpiece);
        NorveLixAudio audioModule = NorveLixAudio.INSTANCE;
        audioModule.initialize(context);
        // The newest wake lock is the one initialize created; the checks below follow its held
        // state.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);

        List<Map<String, Object>> ringing = Collections.singletonList(call(1, "incoming", true));
        // A ringing incoming call in state 1 is not active, so the lock stays free.
        audioModule.updateCalls(ringing);
        assertFalse(lock.isHeld());
        audioModule.updateCalls(Collections.singletonList(call(3)));
        assertTrue(lock.isHeld());
        // Video on the same active call releases the lock; a state 4 call without video takes it
        // again.
        audioModule.updateCalls(Collections.singletonList(call(3, "videoActive", true)));
        assertFalse(lock.isHeld());
        audioModule.updateCalls(Collections.singletonList(call(4)));
        assertTrue(lock.isHeld());

        // The speaker becomes the communication device, and the lock goes with the earpiece.
        audioModule.setSpeakerphone(true);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        assertFalse(lock.isHeld());
        audioModule.setSpeakerphone(false);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
        assertTrue(lock.isHeld());

        // Only the earpiece and speaker are listed, so no headset is found.
        assertFalse(NorveLixAudio.isHeadsetConnected());
        // Each of these four device types counts as a headset once it is among the available
        // communication devices.
        for (int type : new int[]{AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLE_HEADSET}) {
            AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
            shadowAudio.setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker, headset));
            assertTrue("type " + type, NorveLixAudio.isHeadsetConnected());
        }
        AudioDeviceInfo headphones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
        shadowAudio.setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker, headphones));
        // Wired headphones are not among the recognised types, so they do not count as a headset.
        assertFalse(NorveLixAudio.isHeadsetConnected());
    }
}
