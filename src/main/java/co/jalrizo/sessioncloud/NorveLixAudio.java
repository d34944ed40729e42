/*
 * Manages call audio for a process-wide singleton whose static fields hold the AudioManager, a
 * proximity wake lock wrapper, the "call_audio" preferences and the latest list of call sessions.
 * initialize must run first: it fills those fields and pushes the stored playback and microphone
 * boosts to native code. Most other methods return early or reject while the audio manager is
 * still null. updateCalls is the main entry: each new session list drives the active-call toggle,
 * the ringback toggle, the proximity lock and throttled receive diagnostics. setAudioControl
 * checks volume and boost requests, applies them natively and to the voice-call stream, saves
 * them, and answers with the map getVolumeState builds.
 */
package co.jalrizo.sessioncloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.math.MathKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import unnamed.ChannelHandler;
import unnamed.DelayedToggle;
import unnamed.Failure;
import unnamed.Preconditions;
import unnamed.RingtoneCompat;
import unnamed.SessionAudioTask;

public final class NorveLixAudio {
    /**
     * Shared instance through which the native-backed instance methods are called; all state it
     * works on is static.
     */
    public static final NorveLixAudio INSTANCE = new NorveLixAudio();
    /**
     * Grace window set by beginCallPreparation: updateCalls keeps the active-call toggle running
     * at least this long after preparation, even when no session is answered yet.
     */
    private static final long ACTIVE_CALL_GRACE_MILLISECONDS = 5000;
    /**
     * After a failed ringback start, updateCalls waits this long before it tries again.
     */
    private static final long RINGBACK_RETRY_MILLISECONDS = 2000;
    /**
     * Minimum gap between two "active" diagnostics logged from updateCalls.
     */
    private static final long ACTIVE_REPORT_MILLISECONDS = 2000;

    public static AudioManager audioManager;
    public static ToneGenerator toneGenerator;
    /**
     * Holds the proximity wake lock as its delegate. The delegate is null when the device lacks
     * PROXIMITY_SCREEN_OFF_WAKE_LOCK, and updateProximityLock then changes nothing.
     */
    public static ChannelHandler proximityLock;
    public static SharedPreferences preferences;
    /**
     * Latest list passed to updateCalls. Each element is read as a Map with keys such as "state",
     * "incoming", "statusCode", "statistics" and "videoActive". It starts empty so proximity
     * checks and diagnostics work before the first update.
     */
    public static List callSessions = Collections.EMPTY_LIST;
    /**
     * elapsedRealtime of the last "active" diagnostic, used for the ACTIVE_REPORT_MILLISECONDS
     * throttle.
     */
    public static long lastActiveReportTime = 0;
    public static boolean ready = false;
    /**
     * Ringback toggle: updateCalls reads the start task's Boolean result as whether playback
     * began, and uses deadline as the earliest retry time.
     */
    public static final DelayedToggle ringingTimer = new DelayedToggle(new SessionAudioTask(1), new SessionAudioTask(2));
    /**
     * Active-call toggle: its start task runs when preparation begins or a call is answered. Its
     * stop task runs once no call is answered and the deadline has passed.
     */
    public static final DelayedToggle activeCallTimer = new DelayedToggle(new SessionAudioTask(3), new SessionAudioTask(4));
    /**
     * Device types that isHeadsetConnected treats as a headset.
     */
    public static final Set headsetTypes = SetsKt.setOf(new Integer[]{AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLE_HEADSET});

    // Stored boost in dB, limited to 0..24; missing or non-finite values count as 0.
    public static float readBoostSetting(String name) {
        // Without preferences, that is before initialize, every boost reads as 0.
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences != null) {
            float value = sharedPreferences.getFloat(name, 0.0f);
            Float finiteValue = value;
            // Math.abs(NaN) <= MAX_VALUE is false, so NaN fails this test along with both
            // infinities.
            if (!(Math.abs(value) <= Float.MAX_VALUE)) {
                finiteValue = null;
            }
            if (finiteValue != null) {
                float boost = finiteValue;
                // Negative values fall through to the final return of 0. For example, 30 returns
                // 24 and 7.5 returns 7.5.
                if (!(boost < 0.0f)) {
                    if (boost > 24.0f) {
                        return 24.0f;
                    }
                    return boost;
                }
            }
        }
        return 0.0f;
    }

    /**
     * Returns false when the native layer cannot apply the boost; setAudioControl turns that into
     * an error.
     */
    private final native boolean nativeSetPlaybackBoost(float boost);

    /**
     * Returns false when the native layer refuses; setAudioControl then reports the boost as
     * unavailable and does not save it.
     */
    private final native boolean nativeSetMicrophoneBoost(float boost);

    /**
     * Native side of logReceiveDiag, called with the same reason after the Java log line.
     */
    private final native void nativeLogReceiveDiag(String reason);

    /**
     * Builds the map returned after each control change. volume folds playback boost into the
     * stream scale: with a maximum of 15 and a stored boost of 6 it reports 21.0, and with no
     * boost it reports the actual stream volume. maxPlaybackVolume is the maximum plus 24, the top
     * of that combined scale.
     */
    public static Map getVolumeState() {
        AudioManager audio = audioManager;
        if (audio == null) {
            // Reports the missing audio manager through Preconditions.illegalState; null is
            // returned only if that call comes back.
            Preconditions.illegalState("Required value was null.");
            return null;
        }
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int streamVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        float playbackBoost = readBoostSetting("playbackBoost");
        Float volume = playbackBoost > 0.0f ? maxVolume + playbackBoost : (float) streamVolume;
        Pair volumeEntry = new Pair("volume", volume);
        // The stream minimum is only queried on API 28 and later; earlier versions use 0.
        int minVolume = Build.VERSION.SDK_INT >= 28 ? RingtoneCompat.getStreamMinVolume(audio) : 0;
        Pair minVolumeEntry = new Pair("minVolume", minVolume);
        Pair maxVolumeEntry = new Pair("maxVolume", maxVolume);
        Pair maxPlaybackVolumeEntry = new Pair("maxPlaybackVolume", maxVolume + 24.0f);
        Pair microphoneBoostEntry = new Pair("microphoneBoost", readBoostSetting("microphoneBoost"));
        return MapsKt.mapOf(volumeEntry, minVolumeEntry, maxVolumeEntry, maxPlaybackVolumeEntry, microphoneBoostEntry);
    }

    /**
     * Any Throwable from the device queries is wrapped in Failure, which the last line maps to
     * false. A missing audio manager also gives false.
     */
    public static boolean isHeadsetConnected() {
        Object result;
        try {
            AudioManager audio = audioManager;
            if (audio == null) {
                return false;
            }
            boolean contains = false;
            // API 31 and later look at communication devices, while older versions scan every
            // output device. In both cases one matching type is enough.
            if (Build.VERSION.SDK_INT >= 31) {
                List<AudioDeviceInfo> devices = audio.getAvailableCommunicationDevices();
                for (AudioDeviceInfo device : devices) {
                    if (headsetTypes.contains(device.getType())) {
                        contains = true;
                        break;
                    }
                }
            } else {
                AudioDeviceInfo[] devices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (AudioDeviceInfo device : devices) {
                    if (headsetTypes.contains(device.getType())) {
                        contains = true;
                        break;
                    }
                }
            }
            result = contains;
        } catch (Throwable th) {
            result = new Failure(th);
        }
        return (Boolean) (result instanceof Failure ? Boolean.FALSE : result);
    }

    // The proximity lock is held only while a call without video is routed to the earpiece.
    public static void updateProximityLock() {
        AudioManager audio = audioManager;
        if (audio == null) {
            return;
        }

        boolean earpieceRoute = false;
        // On API 31 and later, the earpiece route means the chosen communication device is the
        // built-in earpiece.
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo communicationDevice = audio.getCommunicationDevice();
            earpieceRoute = communicationDevice != null && communicationDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        } else {
            AudioDeviceInfo[] devices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            // Older versions infer the route: speaker, SCO and wired headset must all be off and
            // an earpiece output must exist. Any USB or wired output then clears the flag again.
            if (!audio.isSpeakerphoneOn() && !audio.isBluetoothScoOn() && !audio.isWiredHeadsetOn()) {
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                        earpieceRoute = true;
                        for (AudioDeviceInfo other : devices) {
                            if (SetsKt.setOf(new Integer[]{AudioDeviceInfo.TYPE_USB_DEVICE,
                                    AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADSET,
                                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES}).contains(other.getType())) {
                                earpieceRoute = false;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }

        ChannelHandler channelHandler = proximityLock;
        if (channelHandler == null) {
            return;
        }
        List activeCalls = new ArrayList();
        for (Object item : callSessions) {
            Map session = (Map) item;
            // States 2 through 4 count as active here; 5 does not, unlike the checks in
            // updateCalls.
            IntRange activeStates = new IntRange(2, 4);
            Object state = session.get("state");
            Integer stateCode = state instanceof Integer ? (Integer) state : null;
            if (stateCode != null) {
                int value = stateCode;
                if (2 <= value && value <= activeStates.getLast()) {
                    activeCalls.add(session);
                }
            }
        }

        boolean enableProximity = false;
        // One session with videoActive TRUE disables the lock for all calls.
        if (earpieceRoute && !activeCalls.isEmpty()) {
            enableProximity = true;
            for (Object call : activeCalls) {
                if (Objects.equals(((Map) call).get("videoActive"), Boolean.TRUE)) {
                    enableProximity = false;
                    break;
                }
            }
        }
        // A null delegate means the lock level is unsupported, and nothing is changed.
        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) channelHandler.delegate;
        if (wakeLock != null) {
            // Acquire only when not already held. Because the lock is not reference counted, a
            // single release undoes it.
            if (enableProximity && !wakeLock.isHeld()) {
                wakeLock.acquire();
                Log.i("NorveLixAudio", "Call proximity enabled");
                return;
            }
            // Whenever the lock should be off, release is called without checking isHeld first.
            if (!enableProximity) {
                channelHandler.release();
            }
        }
    }

    /**
     * Fills each shared field only while it is still null, so repeated calls keep the first
     * objects. The stored boosts are pushed to native code only in the same call that first loads
     * the preferences.
     */
    public final void initialize(Context context) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getApplicationContext().getSystemService("audio");
        }
        if (proximityLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService("power");
            PowerManager.WakeLock newWakeLock;
            // Devices without proximity wake lock support get a wrapper around null.
            if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                newWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "NorveLix:CallProximity");
                // Not reference counted: one release frees the lock however many times it was
                // acquired.
                newWakeLock.setReferenceCounted(false);
            } else {
                newWakeLock = null;
            }
            proximityLock = new ChannelHandler(5, newWakeLock);
        }
        if (preferences == null) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("call_audio", Context.MODE_PRIVATE);
            preferences = prefs;
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The "speakerBoost" key is removed; apply commits asynchronously.
                    SharedPreferences.Editor removed = editor.remove("speakerBoost");
                    if (removed != null) {
                        removed.apply();
                    }
                }
            }
            // Native boosts come from the clamped stored values, so a stored 30 is applied as 24.
            float playbackBoost = readBoostSetting("playbackBoost");
            nativeSetPlaybackBoost(playbackBoost);
            float micBoost = readBoostSetting("microphoneBoost");
            nativeSetMicrophoneBoost(micBoost);
        }
    }

    /**
     * Logs a one-line snapshot of route, mode, voice-call volume, playback boost and session
     * count, then forwards the reason to native code. Without an audio manager it still logs the
     * reason and calls native.
     */
    public final void logReceiveDiag(String reason) {
        AudioManager audio = audioManager;
        if (audio == null) {
            Log.i("NorveLixAudio", "recv-diag reason=" + reason + " audioManager=null");
            nativeLogReceiveDiag(reason);
            return;
        }
        String commDevice;
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo device = audio.getCommunicationDevice();
            Integer type = device == null ? null : device.getType();
            // Known device types get short names. A missing device gives "none", and any other
            // type is logged as its number.
            if ((type != null && type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) commDevice = "earpiece";
            else if ((type != null && type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)) commDevice = "speaker";
            else if ((type != null && type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) commDevice = "bt_sco";
            else if ((type != null && type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)) commDevice = "bt_a2dp";
            else if ((type != null && type == AudioDeviceInfo.TYPE_WIRED_HEADSET)) commDevice = "wired_headset";
            else if ((type != null && type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES)) commDevice = "wired_headphones";
            else if ((type != null && type == AudioDeviceInfo.TYPE_USB_HEADSET)) commDevice = "usb_headset";
            else {

                if (type == null) commDevice = "none";
                else {
                    AudioDeviceInfo currentDevice = audio.getCommunicationDevice();
                    commDevice = "type=" + (currentDevice == null ? null : currentDevice.getType());
                }

            }
        } else {
            // Before API 31 there is no communication device to report.
            commDevice = "legacy";
        }
        int voiceVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int voiceMax = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        Log.i("NorveLixAudio", "recv-diag reason=" + reason
                + " mode=" + audio.getMode()
                + " commDevice=" + commDevice
                + " speaker=" + audio.isSpeakerphoneOn()
                + " sco=" + audio.isBluetoothScoOn()
                + " wired=" + audio.isWiredHeadsetOn()
                + " voiceVol=" + voiceVolume + "/" + voiceMax
                + " playbackBoost=" + readBoostSetting("playbackBoost")
                + " calls=" + callSessions.size());
        nativeLogReceiveDiag(reason);
    }

    /**
     * Opens a grace window: deadline becomes now + 5000 ms, and the start task runs if the toggle
     * was off. Example: if called at 10000, updateCalls with no answered session keeps the toggle
     * on until 15000 and stops it on the first update at or after that. Calling again extends the
     * window without rerunning the start task.
     */
    public final void beginCallPreparation() {
        activeCallTimer.deadline = SystemClock.elapsedRealtime() + ACTIVE_CALL_GRACE_MILLISECONDS;
        if (!activeCallTimer.active) {
            activeCallTimer.startTask.invoke();
            activeCallTimer.active = true;
        }
        logReceiveDiag("prepareCall");
    }

    /**
     * Handles the "volume" and "microphoneBoost" controls and rejects any other name. On success
     * it returns getVolumeState so the caller sees the applied values.
     */
    public final Map setAudioControl(Object value, String control) {
        AudioManager audio = audioManager;
        if (audio == null) {
            Preconditions.illegalState("Required value was null.");
            return null;
        }
        if (control.equals("volume")) {
            if (!(value instanceof Number)) {
                Preconditions.reject("Failed requirement.");
                return null;
            }
            // The accepted range runs from the stream minimum up to the stream maximum plus 24,
            // the same scale getVolumeState reports.
            int minVolume = Build.VERSION.SDK_INT >= 28 ? RingtoneCompat.getStreamMinVolume(audio) : 0;
            int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            double requested = ((Number) value).doubleValue();
            boolean isFinite = Math.abs(requested) <= Double.MAX_VALUE;
            boolean atLeastMinimum = requested >= minVolume;
            boolean atMostMaximum = requested <= maxVolume + 24.0f;
            if (!isFinite || !atLeastMinimum || !atMostMaximum) {
                Preconditions.reject("Failed requirement.");
                return null;
            }
            // Values above the stream maximum are applied as playback boost.
            int roundedVolume = MathKt.roundToInt(requested);
            // Example with a maximum of 15: 19.6 rounds to 20, so the stream is set to 15 and the
            // boost to 5. 7.4 rounds to 7, with a boost of 0.
            int clampedVolume = RangesKt.coerceIn(roundedVolume, minVolume, maxVolume);
            float boostAmount = Math.max(roundedVolume - maxVolume, 0);
            float previousBoost = readBoostSetting("playbackBoost");
            // The native boost is set before the stream volume, so a refusal leaves the stream and
            // the stored value unchanged.
            if (!nativeSetPlaybackBoost(boostAmount)) {
                Preconditions.illegalState("Playback boost is unavailable on this device.");
                return null;
            }
            try {
                audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, clampedVolume, 0);
                SharedPreferences prefs = preferences;
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        SharedPreferences.Editor updated = editor.putFloat("playbackBoost", boostAmount);
                        if (updated != null) {
                            updated.apply();
                        }
                    }
                }
            } catch (Exception e) {
                // If setting the stream or saving fails, the native boost goes back to the stored
                // value before the error propagates, so native state matches what is still stored.
                nativeSetPlaybackBoost(previousBoost);
                throw e;
            }
        } else if (control.equals("microphoneBoost")) {
            if (!(value instanceof Number)) {
                Preconditions.reject("Failed requirement.");
                return null;
            }
            Number number = (Number) value;
            // NaN and infinities fail here, before the range check.
            if (!(Math.abs(number.doubleValue()) <= Double.MAX_VALUE)) {
                Preconditions.reject("Failed requirement.");
                return null;
            }
            double requested = number.doubleValue();
            if (!(0.0D <= requested) || !(requested <= 24.0D)) {
                Preconditions.reject("Failed requirement.");
                return null;
            }
            // The float form is both applied and stored. A refusal from native code leaves the
            // stored value unchanged.
            if (!nativeSetMicrophoneBoost(number.floatValue())) {
                Preconditions.illegalState("Audio boost is unavailable on this device.");
                return null;
            }
            SharedPreferences prefs = preferences;
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    SharedPreferences.Editor updated = editor.putFloat("microphoneBoost", number.floatValue());
                    if (updated != null) {
                        updated.apply();
                    }
                }
            }
        } else {
            Preconditions.reject("Unknown audio control.");
            return null;
        }
        return getVolumeState();
    }

    /**
     * Routes call audio to the speaker or the earpiece and keeps the proximity lock in line with
     * the new route.
     */
    public final void setSpeakerphone(boolean enabled) {
        AudioManager audio = audioManager;
        if (audio == null) {
            return;
        }
        // Starts the active-call grace window first, so the toggle is running while the route
        // changes.
        beginCallPreparation();
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31 and later, the first available communication device of the wanted type is
            // chosen.
            int desiredType = enabled ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            Iterator deviceIterator = audio.getAvailableCommunicationDevices().iterator();
            AudioDeviceInfo device = null;
            while (deviceIterator.hasNext()) {
                Object candidate = deviceIterator.next();
                if (((AudioDeviceInfo) candidate).getType() == desiredType) {
                    device = (AudioDeviceInfo) candidate;
                    break;
                }
            }
            if (device != null && audio.setCommunicationDevice(device)) {
                // Switching to the speaker always drops the proximity lock; switching to the
                // earpiece lets updateProximityLock decide from the calls.
                if (enabled) {
                    ChannelHandler wakeLock = proximityLock;
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                    return;
                }
                updateProximityLock();
                return;
            }
        }
        // Reached on older versions, or when no matching device exists or setCommunicationDevice
        // refuses it.
        audio.setSpeakerphoneOn(enabled);
        updateProximityLock();
    }

    /**
     * Stores the new session list and replays it through the toggles and the proximity lock.
     * Time-based transitions such as grace expiry and the ringback retry are checked only when
     * this runs.
     */
    public final void updateCalls(List sessions) {
        callSessions = sessions;
        long now = SystemClock.elapsedRealtime();
        List states = new ArrayList();
        Iterator iterator = sessions.iterator();
        while (iterator.hasNext()) {
            Map session = (Map) iterator.next();
            Object state = session.get("state");
            // Missing or non-Integer states are skipped.
            if (state instanceof Integer) {
                states.add((Integer) state);
            }
        }
        DelayedToggle activeTimer = activeCallTimer;
        boolean hasAnswered = false;
        Iterator answerIterator = states.iterator();
        while (answerIterator.hasNext()) {
            int stateCode = ((Number) answerIterator.next()).intValue();
            // Any state from 2 through 5 counts as answered, and the loop stops at the first one.
            hasAnswered = (2 <= stateCode) && (stateCode < 6);
            if (hasAnswered) {
                break;
            }
        }
        if (hasAnswered) {
            // Zeroing the deadline means that once no answered session remains, the toggle stops
            // on that very update.
            activeTimer.deadline = 0L;
            if (!activeTimer.active) {
                activeTimer.startTask.invoke();
                activeTimer.active = true;
            }
        } else if (activeTimer.active) {
            // With no answered session, the toggle stays on until the preparation deadline passes.
            if (now >= activeTimer.deadline) {
                activeTimer.stopTask.invoke();
                activeTimer.active = false;
            }
        }
        DelayedToggle ringtoneTimer = ringingTimer;
        boolean mediaArrived = false;
        Iterator mediaIterator = sessions.iterator();
        while (mediaIterator.hasNext()) {
            Map session = (Map) mediaIterator.next();
            Object state = session.get("state");
            // Media counts as arrived when a session is in state 3, or in state 2 with a positive
            // statistics.rxPackets. Missing or non-numeric statistics count as 0 packets.
            if (Objects.equals(state, Integer.valueOf(3))) {
                mediaArrived = true;
                break;
            }
            if (Objects.equals(session.get("state"), Integer.valueOf(2))) {
                Object stats = session.get("statistics");
                Map statsMap = stats instanceof Map ? (Map) stats : null;
                Object received = statsMap == null ? null : statsMap.get("rxPackets");
                Number receivedPackets = received instanceof Number ? (Number) received : null;
                long receivedCount = receivedPackets == null ? 0L : receivedPackets.longValue();
                if (receivedCount > 0L) {
                    mediaArrived = true;
                    break;
                }
            }
        }
        // Ringback plays while an outgoing call reports 18x and no media has arrived yet.
        boolean ringback = false;
        if (!mediaArrived) {
            Iterator outgoingIterator = sessions.iterator();
            while (outgoingIterator.hasNext()) {
                Map session = (Map) outgoingIterator.next();
                // Only sessions whose incoming is exactly FALSE qualify. A missing statusCode
                // reads as 0 and never triggers ringback.
                if (Objects.equals(session.get("incoming"), Boolean.FALSE)
                        && Objects.equals(session.get("state"), Integer.valueOf(2))) {
                    Object code = session.get("statusCode");
                    Integer codeValue = code instanceof Integer ? (Integer) code : null;
                    int statusCode = codeValue != null ? codeValue : 0;
                    if ((180 <= statusCode) && (statusCode < 200)) {
                        ringback = true;
                        break;
                    }
                }
            }
        }
        if (ringback) {
            // A start is tried only when the toggle is idle and past its retry deadline. Example:
            // a failed start at 8000 sets the deadline to 10000, so an update at 9000 does nothing
            // and the next try comes at 10000 or later. A successful start resets the deadline to
            // 0.
            if (!ringtoneTimer.active && now >= ringtoneTimer.deadline) {
                ringtoneTimer.active = ((Boolean) ringtoneTimer.startTask.invoke()).booleanValue();
                ringtoneTimer.deadline = !ringtoneTimer.active ? now + RINGBACK_RETRY_MILLISECONDS : 0L;
            }
        } else {
            // stop() is called on every update that finds no ringback, whether or not the toggle
            // is active.
            ringtoneTimer.stop();
        }
        // Runs after callSessions has been replaced, so the lock reflects this list.
        updateProximityLock();
        Iterator activeIterator = sessions.iterator();
        while (activeIterator.hasNext()) {
            Map session = (Map) activeIterator.next();
            // States 2 through 5 count here. The method returns at the first such session, so at
            // most one diagnostic is logged per update.
            IntRange activeStates = new IntRange(2, 5);
            Object state = session.get("state");
            Integer stateCode = state instanceof Integer ? (Integer) state : null;
            if (stateCode != null) {
                int value = stateCode;
                if (2 <= value && value <= activeStates.getLast()) {
                    // Throttled: with the last report at 10000, an update at 11500 logs nothing,
                    // while one at 12000 logs and records 12000.
                    if (now - lastActiveReportTime >= ACTIVE_REPORT_MILLISECONDS) {
                        lastActiveReportTime = now;
                        logReceiveDiag("active");
                    }
                    return;
                }
            }
        }
    }
}
