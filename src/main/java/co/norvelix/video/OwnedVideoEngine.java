/*
 * Runs both directions of an H.264 video call on Android: it captures camera frames, rotates them
 * to the device orientation, encodes them and hands each access unit to native code, and it
 * decodes access units delivered from native code onto a remote surface. All state is static;
 * camera, capture and encoder work runs on one HandlerThread and decoder work on a second, and the
 * public entry points post their work onto them. Generation counters for visibility, camera opens
 * and capture sessions let late callbacks see that they are stale and discard themselves. Capture
 * and decoding begin only after startFromNative has started a call and the activity is marked
 * visible, and received frames wait in a queue until an IDR lets the decoder start.
 */
package co.norvelix.video;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.Preconditions;
import unnamed.Nv12Converter;
import unnamed.PendingDecoderFrame;

@Keep
public final class OwnedVideoEngine {
    private static final String TAG = "OwnedVideo";
    // Capture size; the encoded size swaps width and height for quarter turns.
    private static final int SENSOR_WIDTH = 640;
    private static final int SENSOR_HEIGHT = 480;
    /**
     * Target frame rate, also used to pick the camera's frame-rate range, and the encoder's bit
     * rate in bits per second.
     */
    private static final int FRAME_RATE = 30;
    private static final int BIT_RATE = 900_000;
    // Receive queue limits; beyond any of them the backlog is recovered.
    private static final int MAX_PENDING_DECODER_FRAMES = 12;
    private static final int MAX_PENDING_DECODER_BYTES = 2 * 1024 * 1024;
    /**
     * Also the greatest age a remembered IDR may have and still bootstrap a restarted decoder.
     */
    private static final long MAX_PENDING_DECODER_AGE_MS = 400;
    /**
     * Camera reopen attempts before giving up; each attempt waits 500 ms longer than the one
     * before.
     */
    private static final int MAX_CAMERA_RECOVERY_ATTEMPTS = 3;
    /**
     * Minimum gap between key-frame requests sent to the remote side.
     */
    private static final long RECOVERY_PLI_INTERVAL_MS = 500;
    /**
     * Largest decoder input size asked for; pumpDecoder drops any access unit that does not fit
     * the input buffer it gets.
     */
    private static final int MAX_DECODER_INPUT_SIZE = 4 * 1024 * 1024;
    /**
     * pumpDecoder stops submitting at this count and leaves the rest in the pending queue, where
     * the backlog limits apply.
     */
    private static final int MAX_DECODER_FRAMES_IN_FLIGHT = 8;
    /**
     * drainEncoder handles at most this many output steps per Handler turn before it reschedules
     * itself.
     */
    private static final int MAX_ENCODER_OUTPUTS_PER_TURN = 4;
    private static final long DECODER_DRAIN_INTERVAL_MS = 10;
    private static final long RECEIVE_STATS_INTERVAL_MS = 2000;
    private static final int MAX_DECODER_RECOVERY_ATTEMPTS = 3;
    /**
     * Whether the activity showing the call is visible; capture, encoding and decoding each check
     * it and run only while it is true.
     */
    private static volatile boolean activityVisible;
    private static volatile boolean mediaStarted;
    /**
     * Id of the running call; -1 means no call, and every start path checks for a value of zero or
     * more.
     */
    private static volatile int activeCallId = -1;
    /**
     * Camera sensor mounting angle, replaced by the chosen camera's SENSOR_ORIENTATION; 270 until
     * a camera is chosen.
     */
    private static volatile int sensorDegrees = 270;
    private static volatile int deviceDegrees;
    /**
     * Written from any thread by setOrientation and copied into deviceDegrees and sensorDegrees
     * only by applyPendingOrientation on the media thread.
     */
    private static volatile int pendingSensorDegrees = 270;
    private static volatile int pendingDeviceDegrees;
    private static volatile boolean useFrontCamera = true;
    /**
     * Bumped on every visibility change; work posted earlier carries the old value and returns
     * without acting.
     */
    private static volatile long visibilityGeneration;
    /**
     * Set once nativeRegister has run, so later initialize calls skip it.
     */
    private static boolean registered;
    /**
     * SPS and PPS in start-code form, prepended to key frames that carry no SPS of their own.
     */
    private static byte[] codecConfig;
    /**
     * onImage feeds the encoder only while this is set; startEncoder sets it, stopEncoder and
     * restartEncoder clear it.
     */
    private static boolean acceptingCaptureFrames;
    private static boolean loggedPlaneLayout;
    /**
     * True from a camera open request until its callback, so startCamera does not open a second
     * device meanwhile.
     */
    private static boolean cameraOpening;
    /**
     * Bumped by each open and by stopCamera; camera callbacks compare the value they captured to
     * learn whether they are stale.
     */
    private static int cameraOpenGeneration;
    private static int cameraRecoveryAttempts;
    /**
     * The same scheme for capture sessions, bumped by each restartCameraSession and by stopCamera.
     */
    private static int cameraSessionGeneration;
    /**
     * The media thread runs camera, capture and encoder work; the decoder thread runs the posted
     * decoder and receive-queue work.
     */
    private static HandlerThread mediaThread;
    private static Handler handler;
    private static Handler decoderHandler;
    private static HandlerThread decoderThread;
    private static volatile Activity activity;
    private static CameraDevice camera;
    private static CameraCaptureSession cameraSession;
    private static ImageReader imageReader;
    private static MediaCodec encoder;
    private static MediaCodec decoder;
    private static volatile Surface localSurface;
    private static volatile Surface remoteSurface;
    /**
     * Access units waiting for decoder input buffers, oldest first; pendingDecoderBytes is their
     * total size and must change with every add and remove.
     */
    private static final ArrayDeque<PendingDecoderFrame> pendingDecoderFrames = new ArrayDeque<>();
    private static int pendingDecoderBytes;
    /**
     * Access units submitted to the decoder minus those rendered; capped by
     * MAX_DECODER_FRAMES_IN_FLIGHT and zeroed on flush or stop.
     */
    private static int decoderFramesInFlight;
    /**
     * Each of these flags keeps at most one instance of its Runnable posted at a time.
     */
    private static boolean decoderDrainPosted;
    private static boolean encoderDrainPosted;
    /**
     * While set, queueDecoderFrame drops every access unit that holds no IDR and asks the remote
     * side for one.
     */
    private static boolean waitingForRecoveryIdr;
    /**
     * Newest IDR received, with its timestamp, arrival time and call, so restartDecoder can feed
     * it first.
     */
    private static byte[] decoderBootstrapFrame;
    private static long decoderBootstrapTimestamp;
    private static long decoderBootstrapElapsedNanos;
    private static int decoderBootstrapCallId = -1;
    private static int decoderRecoveryAttempts;
    private static boolean decoderRetryPosted;
    /**
     * Time of the last key-frame request, for the RECOVERY_PLI_INTERVAL_MS throttle; zeroed with
     * the rest of the decoder state.
     */
    private static long lastRecoveryPliElapsedMs;
    /**
     * Input waits since the decoder state was last cleared, used to thin the busy-input log.
     */
    private static long decoderInputWaits;
    private static long frameIndex;
    private static Range<Integer> cameraFpsRange;
    /**
     * Start time of the current call; 0 before any start, which makes startupMs return -1.
     */
    private static long mediaStartElapsedMs;
    private static boolean loggedFirstCapture;
    private static boolean loggedFirstEncoded;
    private static boolean loggedFirstReceived;
    private static boolean loggedFirstRendered;
    /**
     * These two are bumped on the thread that delivers frames, so they are atomic; the other
     * receive counters are updated by decoder-thread work.
     */
    private static final AtomicLong decoderCallbacksPosted = new AtomicLong();
    private static final AtomicLong decoderBytesPosted = new AtomicLong();
    /**
     * Start of the current stats window; logReceiveStats reports and resets the counters once 2000
     * ms have passed.
     */
    private static long receiveStatsStartElapsedMs;
    private static long decoderCallbacksExecuted;
    private static long decoderBytesExecuted;
    private static long decoderHandlerDelayMaxMs;
    private static int decoderQueueMaxFrames;
    private static int decoderQueueMaxBytes;
    private static long decoderFramesSubmitted;
    private static long decoderInputWaitsInterval;
    private static long decoderFramesRendered;
    private static long decoderStaleDrops;
    private static long decoderStaleDropBytes;
    private static long decoderRecoveryRequests;
    private static long decoderRecoveryDrops;
    private static long decoderSubmitAgeMaxMs;
    private OwnedVideoEngine() {}

    /**
     * Remembers the activity, makes sure both worker threads exist and registers native code once;
     * if a call is already running, it posts a camera open so a new activity resumes capture.
     */
    public static synchronized void initialize(Activity nextActivity) {
        activity = nextActivity;
        ensureThread();
        if (!registered) {
            nativeRegister();
            registered = true;
        }
        if (mediaStarted && activeCallId >= 0) {
            handler.post(OwnedVideoEngine::openCamera);
        }
    }

    public static synchronized void setActivityVisible(
            Activity nextActivity,
            boolean visible) {
        // A hide reported by an activity that is no longer the current one is ignored, so an old
        // activity going away cannot blank a newer one that has already shown itself.
        if (!visible && activity != nextActivity) {
            return;
        }
        if (visible) {
            activity = nextActivity;
        }
        // A repeated report of the same state does nothing, so it does not restart the camera or
        // the codecs.
        if (activityVisible == visible) {
            return;
        }
        activityVisible = visible;
        // Both posted tasks get the new generation; if visibility flips again before they run, the
        // older pair sees a mismatch and does nothing.
        final long generation = ++visibilityGeneration;
        ensureThread();
        // In debuggable builds only, the media thread's stack is logged to show what it was doing
        // at the change.
        if (mediaStarted
                && mediaThread != null
                && (nextActivity.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.i(TAG, "video worker at visibility="
                    + visible + ": " + Arrays.toString(
                    mediaThread.getStackTrace()));
        }
        handler.post(() -> onCameraVisibilityChanged(generation, visible));
        decoderHandler.post(() -> onDecoderVisibilityChanged(generation, visible));
    }

    /**
     * Keeps the current sensor angle and changes only the device angle.
     */
    public static void setDeviceOrientation(int degrees) {
        setOrientation(degrees, sensorDegrees);
    }

    /**
     * Both angles are normalised into 0 to 359, so -90 becomes 270 and 450 becomes 90, then stored
     * as pending for the media thread.
     */
    public static void setOrientation(int device, int sensor) {
        int normalizedDevice = ((device % 360) + 360) % 360;
        int normalizedSensor = ((sensor % 360) + 360) % 360;
        ensureThread();
        pendingDeviceDegrees = normalizedDevice;
        pendingSensorDegrees = normalizedSensor;
        Log.i(TAG, "orientation queued device=" + normalizedDevice
                + " sensor=" + normalizedSensor
                + " activeCall=" + activeCallId);
        // Removing before posting keeps one apply pending; at the front of the queue it runs ahead
        // of queued frames, and it reads whatever values are pending when it runs.
        handler.removeCallbacks(APPLY_ORIENTATION);
        handler.postAtFrontOfQueue(APPLY_ORIENTATION);
    }

    /**
     * Capture-session targets are fixed when the session is built, so a new preview surface needs
     * a rebuilt session.
     */
    public static synchronized void setLocalSurface(Surface surface) {
        localSurface = surface;
        scheduleCameraSessionRestart();
    }

    public static synchronized void clearLocalSurface(Surface expected) {
        // A late clear for an older surface leaves a newer one in place.
        if (localSurface != expected) {
            return;
        }
        localSurface = null;
        scheduleCameraSessionRestart();
    }

    /**
     * The decoder renders into this surface, so the decoder thread rebuilds it;
     * onRemoteSurfaceChanged ignores the task if another surface or call has replaced it
     * meanwhile.
     */
    public static synchronized void setRemoteSurface(int callId, Surface surface) {
        remoteSurface = surface;
        Log.i(TAG, "remote surface set call=" + callId
                + " startupMs=" + startupMs());
        ensureThread();
        decoderHandler.post(() -> onRemoteSurfaceChanged(surface, callId));
    }

    public static synchronized void clearRemoteSurface(Surface expected) {
        if (remoteSurface != expected) {
            return;
        }
        remoteSurface = null;
        // Read once so the post uses the same handler that was checked; before the threads exist
        // nothing is posted.
        final Handler currentDecoderHandler = decoderHandler;
        if (currentDecoderHandler != null) {
            currentDecoderHandler.post(
                    OwnedVideoEngine::onRemoteSurfaceCleared);
        }
    }

    /**
     * Posts the call start to the media thread. A different call id while media runs first tears
     * down camera and encoder and, on the decoder thread, the decoder and its queue. Then the
     * recovery count and first-event logs are reset, the encoder starts before the camera so early
     * capture frames have an encoder to go to, and the decoder thread resets its own side.
     */
    public static void startFromNative(
            int callId, int txPayload, int rxPayload, int ssrc) {
        ensureThread();
        handler.post(() -> {
            // Both flags are worked out before activeCallId is overwritten; firstStart is only
            // logged.
            boolean firstStart = !mediaStarted || activeCallId != callId;
            boolean changedCall = mediaStarted && activeCallId != callId;
            if (changedCall) {
                stopCamera();
                stopEncoder();
                decoderHandler.post(OwnedVideoEngine::stopDecoderForNewCall);
            }
            activeCallId = callId;
            mediaStarted = true;
            cameraRecoveryAttempts = 0;
            mediaStartElapsedMs = SystemClock.elapsedRealtime();
            loggedFirstCapture = false;
            loggedFirstEncoded = false;
            loggedFirstReceived = false;
            loggedFirstRendered = false;
            Log.i(TAG, "start call=" + callId
                    + " txPt=" + txPayload
                    + " rxPt=" + rxPayload
                    + " ssrc=" + Integer.toUnsignedString(ssrc)
                    + " firstStart=" + firstStart);
            startEncoder();
            startCamera();
            decoderHandler.post(
                    OwnedVideoEngine::resetDecoderOnStart);
        });
    }

    /**
     * Decoder-thread teardown for a call switch: the codec is released and every queued frame and
     * remembered IDR of the old call is forgotten.
     */
    public static void stopDecoderForNewCall() {
        stopDecoder();
        clearDecoderState();
    }

    /**
     * Runs on the media thread via stopFromNative. A stop for a call that is no longer active is
     * ignored; camera and encoder stop here and the decoder stops on its own thread after a final
     * stats log.
     */
    public static void onStopCall(int callId) {
        if (activeCallId != callId) {
            return;
        }
        stopCamera();
        stopEncoder();
        decoderHandler.post(OwnedVideoEngine::finishStopFromNative);
        mediaStarted = false;
        activeCallId = -1;
        Log.i(TAG, "stopped call=" + callId);
    }

    /**
     * Runs on the delivering thread and only hands the frame to the decoder thread. Frames are
     * dropped while hidden or before the worker threads exist. The visibility generation taken now
     * lets the posted task drop a frame that arrived before a visibility change, and the arrival
     * time travels with the frame to measure handler delay and queue age.
     */
    public static void onEncodedFrameFromNative(
            int callId, byte[] frame, long extendedTimestamp) {
        final Handler currentDecoderHandler = decoderHandler;
        if (currentDecoderHandler == null || frame == null
                || !activityVisible) {
            return;
        }
        final long generation = visibilityGeneration;
        final long postedElapsedNanos = SystemClock.elapsedRealtimeNanos();
        decoderCallbacksPosted.incrementAndGet();
        decoderBytesPosted.addAndGet(frame.length);
        currentDecoderHandler.post(() -> {
            if (generation != visibilityGeneration) {
                return;
            }
            queueDecoderFrame(
                    callId, frame, extendedTimestamp, postedElapsedNanos);
        });
    }

    /**
     * Queues one access unit at the back, or at the front for the bootstrap IDR so it decodes
     * before anything newer, then updates the byte total and the peak counters.
     */
    private static void addPendingDecoderFrame(
            byte[] frame,
            long extendedTimestamp,
            long ageElapsedNanos,
            boolean keyFrame,
            boolean front) {
        if (frame.length > MAX_PENDING_DECODER_BYTES) {
            // A frame larger than the whole queue budget is dropped.
            Log.w(TAG, "dropping oversized access unit bytes="
                    + frame.length);
            decoderStaleDrops++;
            decoderStaleDropBytes += frame.length;
            return;
        }
        final PendingDecoderFrame queued = new PendingDecoderFrame(
                frame, extendedTimestamp, ageElapsedNanos, keyFrame);
        if (front) {
            pendingDecoderFrames.addFirst(queued);
        } else {
            pendingDecoderFrames.addLast(queued);
        }
        pendingDecoderBytes += frame.length;
        decoderQueueMaxFrames = Math.max(
                decoderQueueMaxFrames, pendingDecoderFrames.size());
        decoderQueueMaxBytes = Math.max(
                decoderQueueMaxBytes, pendingDecoderBytes);
    }

    /**
     * Runs after each queued frame. When the queue holds more than 12 frames or 2 MiB, or its
     * oldest frame is over 400 ms old, the decoder is flushed and the queue cut back to start at
     * its newest IDR. Example: 14 frames with IDRs at positions 3 and 9 lose the first nine and
     * keep five, starting at the second IDR. With no IDR queued, everything is dropped and the
     * decoder waits for a requested IDR.
     */
    private static void recoverDecoderBacklogIfNeeded() {
        final PendingDecoderFrame oldest = pendingDecoderFrames.peekFirst();
        if (oldest == null) {
            return;
        }
        final long oldestAgeMs = elapsedMsSince(oldest.postedElapsedNanos);
        if (pendingDecoderFrames.size() <= MAX_PENDING_DECODER_FRAMES
                && pendingDecoderBytes <= MAX_PENDING_DECODER_BYTES
                && oldestAgeMs <= MAX_PENDING_DECODER_AGE_MS) {
            return;
        }

        // The last IDR in the queue is the newest point the decoder can start cleanly from.
        PendingDecoderFrame lastKeyFrame = null;
        for (PendingDecoderFrame frame :
                pendingDecoderFrames) {
            if (frame.keyFrame) {
                lastKeyFrame = frame;
            }
        }
        // The flush also zeroes the in-flight count, so the trimmed queue can be submitted at
        // once.
        flushDecoderForRecovery(
                "backlog frames=" + pendingDecoderFrames.size()
                        + " bytes=" + pendingDecoderBytes
                        + " ageMs=" + oldestAgeMs);
        if (lastKeyFrame != null) {
            while (pendingDecoderFrames.peekFirst() != lastKeyFrame) {
                dropFirstPendingDecoderFrame();
            }
            Log.w(TAG, "decoder backlog recovered at queued IDR"
                    + " remaining=" + pendingDecoderFrames.size());
            return;
        }

        // Every frame is counted as a stale drop; the remembered IDR is forgotten too, as it
        // precedes this whole backlog.
        clearPendingDecoderFrames(true);
        decoderBootstrapFrame = null;
        decoderBootstrapTimestamp = 0;
        decoderBootstrapCallId = -1;
        waitingForRecoveryIdr = true;
        Log.w(TAG, "decoder backlog has no IDR; awaiting recovery IDR");
        requestRecoveryIdr();
    }

    /**
     * Removes the oldest queued frame, keeps the byte total in step and counts it as a stale drop;
     * an empty queue is left alone.
     */
    private static void dropFirstPendingDecoderFrame() {
        final PendingDecoderFrame removed =
                pendingDecoderFrames.pollFirst();
        if (removed == null) {
            return;
        }
        pendingDecoderBytes -= removed.data.length;
        decoderStaleDrops++;
        decoderStaleDropBytes += removed.data.length;
    }

    /**
     * Asks native code to request a key frame from the remote side for the active call, only while
     * a visible call runs and at most once per 500 ms. Example: requests at 1000 ms and 1300 ms
     * send one; a request at 1600 ms sends again.
     */
    private static void requestRecoveryIdr() {
        final long nowElapsedMs = SystemClock.elapsedRealtime();
        if (!mediaStarted
                || !activityVisible
                || activeCallId < 0
                || nowElapsedMs - lastRecoveryPliElapsedMs
                < RECOVERY_PLI_INTERVAL_MS) {
            return;
        }
        // The throttle time is taken whether or not native code reports the request as sent; that
        // result is only logged.
        lastRecoveryPliElapsedMs = nowElapsedMs;
        final boolean requested = nativeRequestRemoteKeyFrame(activeCallId);
        decoderRecoveryRequests++;
        Log.i(TAG, "decoder recovery PLI call=" + activeCallId
                + " sent=" + requested);
    }

    /**
     * A match rebuilds the decoder for the new surface with a fresh recovery budget.
     */
    public static void onRemoteSurfaceChanged(Surface surface, int callId) {
        if (remoteSurface != surface || activeCallId != callId) {
            return;
        }
        decoderRecoveryAttempts = 0;
        restartDecoder();
    }

    /**
     * Posts to the media thread, where the encoder lives; before the threads exist the request is
     * dropped.
     */
    public static void requestKeyFrameFromNative(int callId) {
        final Handler currentHandler = handler;
        if (currentHandler == null) {
            return;
        }
        currentHandler.post(() -> requestKeyFrame(callId));
    }

    /**
     * Asks the running encoder for a sync frame on its coming output; a request for another call
     * or with no encoder is ignored, and a failure is only logged.
     */
    public static void requestKeyFrame(int callId) {
        if (activeCallId != callId || encoder == null) {
            return;
        }
        try {
            Bundle parameters = new Bundle();
            parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            encoder.setParameters(parameters);
            Log.i(TAG, "keyframe requested call=" + callId);
        } catch (Exception error) {
            Log.w(TAG, "keyframe request failed call=" + callId, error);
        }
    }

    /**
     * Flips between front and rear on the media thread and reopens the camera if a call runs;
     * startCamera may still fall back to a camera of the other facing.
     */
    public static void toggleCamera() {
        ensureThread();
        handler.post(() -> {
            useFrontCamera = !useFrontCamera;
            Log.i(TAG, "toggle camera facing="
                    + (useFrontCamera ? "front" : "rear")
                    + " activeCall=" + activeCallId);
            stopCamera();
            if (mediaStarted && activeCallId >= 0) {
                startCamera();
            }
        });
    }

    public static int getActiveCallId() {
        return activeCallId;
    }

    public static boolean isMediaStarted() {
        return mediaStarted;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static CameraDevice getCamera() {
        return camera;
    }

    public static void setCamera(CameraDevice value) {
        camera = value;
    }

    /**
     * Clears the open-in-progress flag so startCamera can open again.
     */
    public static void clearCameraOpening() {
        cameraOpening = false;
    }

    public static int getCameraOpenGeneration() {
        return cameraOpenGeneration;
    }

    public static void setCameraSession(CameraCaptureSession value) {
        cameraSession = value;
    }

    public static int getCameraSessionGeneration() {
        return cameraSessionGeneration;
    }

    /**
     * Goes through cameraFailed, which always closes the device but recovers only if the
     * generation is still current.
     */
    public static void onCameraError(CameraDevice device, int generation) {
        cameraFailed(device, generation);
    }

    /**
     * Debounced through scheduleCameraSessionRestart.
     */
    public static void requestCameraSessionRestart() {
        scheduleCameraSessionRestart();
    }

    public static Handler getHandler() {
        return handler;
    }

    public static long getStartupMs() {
        return startupMs();
    }

    /**
     * Runs the 5 ms retry posted by scheduleDecoderRetry; the flag is cleared first so pumpDecoder
     * can post the next retry.
     */
    public static void retryDecoderPump() {
        decoderRetryPosted = false;
        pumpDecoder();
    }

    /**
     * Periodic decoder drain: renders ready output and logs stats, then reposts itself every 10 ms
     * while a decoder exists. A codec failure stops the decoder and schedules a rebuild instead of
     * reposting.
     */
    public static void runDecoderDrain() {
        decoderDrainPosted = false;
        if (decoder == null) {
            return;
        }
        try {
            drainDecoder();
            logReceiveStats(false);
        } catch (Exception error) {
            Log.e(TAG, "periodic decoder drain", error);
            stopDecoder();
            scheduleDecoderRecovery();
            return;
        }
        scheduleDecoderDrain();
    }

    /**
     * Decoder-thread half of a call start: a new stats window, a fresh recovery budget, and a
     * decoder only if none runs; restartDecoder declines until a valid remote surface exists.
     */
    public static void resetDecoderOnStart() {
        resetReceiveStats();
        decoderRecoveryAttempts = 0;
        if (remoteSurface == null || !remoteSurface.isValid()) {
            Log.i(TAG, "decoder waiting for remote surface startupMs="
                    + startupMs());
        }
        if (decoder == null) {
            restartDecoder();
        }
    }

    /**
     * Media-thread half of a visibility change. Camera and encoder are always torn down, then
     * rebuilt only when visible during a call; a stale generation does nothing.
     */
    public static void onCameraVisibilityChanged(
            long generation, boolean visible) {
        if (generation != visibilityGeneration) {
            return;
        }
        Log.i(TAG, "visibility=" + visible + " call=" + activeCallId);
        stopCamera();
        stopEncoder();
        cameraRecoveryAttempts = 0;
        if (visible && mediaStarted && activeCallId >= 0) {
            startEncoder();
            startCamera();
        }
    }

    /**
     * Decoder-thread half: the decoder, queue and remembered IDR are dropped either way, so a
     * decoder rebuilt on becoming visible waits for a fresh IDR.
     */
    public static void onDecoderVisibilityChanged(
            long generation, boolean visible) {
        if (generation != visibilityGeneration) {
            return;
        }
        stopDecoder();
        clearDecoderState();
        decoderRecoveryAttempts = 0;
        if (visible) {
            restartDecoder();
        }
    }

    /**
     * The drain posted by drainEncoder; an error is only logged and does not restart the encoder.
     */
    public static void runEncoderDrain() {
        encoderDrainPosted = false;
        try {
            drainEncoder();
        } catch (Exception error) {
            Log.e(TAG, "periodic encoder drain", error);
        }
    }

    /**
     * Acts only if no new surface has arrived since the clear was posted.
     */
    public static void onRemoteSurfaceCleared() {
        if (remoteSurface == null) {
            stopDecoder();
            clearDecoderState();
        }
    }

    public static void refreshCameraSession() {
        restartCameraSession();
    }

    /**
     * Does the same work as toggleCamera's posted task, but directly on the calling thread.
     */
    public static void applyCameraToggle() {
        useFrontCamera = !useFrontCamera;
        Log.i(TAG, "toggle camera facing="
                + (useFrontCamera ? "front" : "rear")
                + " activeCall=" + activeCallId);
        stopCamera();
        if (mediaStarted && activeCallId >= 0) {
            startCamera();
        }
    }

    public static void restartDecoderFromNative() {
        restartDecoder();
    }

    /**
     * Posts the stop to the media thread; before the threads exist it is dropped.
     */
    public static void stopFromNative(int callId) {
        final Handler currentHandler = handler;
        if (currentHandler == null) {
            return;
        }
        currentHandler.post(() -> onStopCall(callId));
    }

    /**
     * Final decoder-thread step of a stop: a forced stats log for the partial window, then decoder
     * and queue teardown.
     */
    public static void finishStopFromNative() {
        logReceiveStats(true);
        stopDecoder();
        clearDecoderState();
    }

    public static void onImageAvailable(ImageReader reader) {
        onImage(reader);
    }

    public static void applyOrientation() {
        applyPendingOrientation();
    }

    public static void openCamera() {
        startCamera();
    }

    /**
     * Creates both worker threads once; synchronized so concurrent first calls do not create two
     * pairs. No code here quits them, so they last for the process.
     */
    private static synchronized void ensureThread() {
        if (mediaThread != null) {
            return;
        }
        mediaThread = new HandlerThread("OwnedVideoMedia");
        mediaThread.start();
        handler = new Handler(mediaThread.getLooper());
        decoderThread = new HandlerThread("OwnedVideoDecoder");
        decoderThread.start();
        decoderHandler =
                new Handler(decoderThread.getLooper());
    }

    /**
     * Runnables live in fields so removeCallbacks can cancel pending posts by identity; a fresh
     * lambda each time would never match.
     */
    private static final Runnable RESTART_CAMERA_SESSION = OwnedVideoEngine::restartCameraSession;

    private static final Runnable RECOVER_CAMERA = OwnedVideoEngine::startCamera;

    private static final Runnable DRAIN_DECODER = OwnedVideoEngine::runDecoderDrain;

    private static final Runnable RECOVER_DECODER = OwnedVideoEngine::restartDecoderFromNative;

    private static final Runnable DRAIN_ENCODER = OwnedVideoEngine::runEncoderDrain;
    private static final Runnable RETRY_DECODER = OwnedVideoEngine::retryDecoderPump;

    private static final Runnable APPLY_ORIENTATION = OwnedVideoEngine::applyOrientation;

    /**
     * Builds a new capture session for the open camera, targeting the ImageReader and, when valid,
     * the local preview surface. With no camera it opens one instead, and onOpened comes back
     * here; with no ImageReader there is nothing to capture into. The repeating request uses the
     * record template with continuous video focus, automatic exposure and white balance, and the
     * chosen frame-rate range.
     */
    private static void restartCameraSession() {
        if (!activityVisible || !mediaStarted || activeCallId < 0) {
            return;
        }
        final CameraDevice currentCamera = camera;
        if (currentCamera == null) {
            startCamera();
            return;
        }
        if (imageReader == null) {
            return;
        }
        // This session's number; the callbacks compare it and the camera so a session from an
        // older restart or camera is closed rather than used.
        final int generation = ++cameraSessionGeneration;
        try {
            // The old session is closed before its replacement is requested.
            if (cameraSession != null) {
                cameraSession.close();
                cameraSession = null;
            }
            final List<Surface> targets = new ArrayList<>();
            targets.add(imageReader.getSurface());
            if (localSurface != null && localSurface.isValid()) {
                targets.add(localSurface);
            }
            final CaptureRequest.Builder request =
                    currentCamera.createCaptureRequest(
                            CameraDevice.TEMPLATE_RECORD);
            for (Surface target : targets) {
                request.addTarget(target);
            }
            request.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            request.set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON);
            request.set(
                    CaptureRequest.CONTROL_AWB_MODE,
                    CaptureRequest.CONTROL_AWB_MODE_AUTO);
            if (cameraFpsRange != null) {
                request.set(
                        CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        cameraFpsRange);
            }
            currentCamera.createCaptureSession(
                    targets,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(
                                CameraCaptureSession captureSession) {
                            if (generation != cameraSessionGeneration
                                    || currentCamera != camera) {
                                captureSession.close();
                                return;
                            }
                            cameraSession = captureSession;
                            try {
                                // Results are not listened for, and frames reach onImage through
                                // the ImageReader; failing to start the repeat counts as a failure
                                // of the current open.
                                captureSession.setRepeatingRequest(
                                        request.build(), null, handler);
                                Log.i(TAG,
                                        "camera session refreshed targets="
                                                + targets.size());
                            } catch (Exception error) {
                                Log.e(TAG,
                                        "refresh camera repeat", error);
                                cameraFailed(
                                        currentCamera,
                                        cameraOpenGeneration);
                            }
                        }

                        @Override
                        public void onConfigureFailed(
                                CameraCaptureSession captureSession) {
                            // A failure of an older restart, or of a camera since replaced, is
                            // not the live camera's.
                            if (generation != cameraSessionGeneration
                                    || currentCamera != camera) {
                                return;
                            }
                            Log.e(TAG,
                                    "camera session refresh failed");
                            cameraFailed(
                                    currentCamera,
                                    cameraOpenGeneration);
                        }
                    },
                    handler);
        } catch (Exception error) {
            Log.e(TAG, "restartCameraSession", error);
            // Any exception while building the session is treated as a failure of the current
            // open.
            cameraFailed(currentCamera, cameraOpenGeneration);
        }
    }

    /**
     * Closes the given device in every case, but stops capture and schedules recovery only when
     * the generation still matches the latest open, so an old device's failure cannot tear down a
     * newer camera.
     */
    private static void cameraFailed(
            CameraDevice failedCamera, int generation) {
        failedCamera.close();
        if (generation != cameraOpenGeneration) {
            return;
        }
        stopCamera();
        scheduleCameraRecovery();
    }

    /**
     * Retries startCamera after 500, then 1000, then 1500 ms, then stops until a call start or
     * visibility change resets the count. Removing the pending post first keeps one retry queued.
     */
    private static void scheduleCameraRecovery() {
        if (!activityVisible || !mediaStarted || activeCallId < 0
                || cameraRecoveryAttempts
                >= MAX_CAMERA_RECOVERY_ATTEMPTS) {
            return;
        }
        handler.removeCallbacks(RECOVER_CAMERA);
        cameraRecoveryAttempts++;
        handler.postDelayed(
                RECOVER_CAMERA, cameraRecoveryAttempts * 500L);
    }

    /**
     * Debounces session rebuilds: several surface changes within 100 ms cause one rebuild. Before
     * the media thread exists nothing is scheduled.
     */
    private static void scheduleCameraSessionRestart() {
        final Handler currentHandler = handler;
        if (currentHandler == null) {
            return;
        }
        currentHandler.removeCallbacks(RESTART_CAMERA_SESSION);
        currentHandler.postDelayed(RESTART_CAMERA_SESSION, 100L);
    }

    /**
     * Copies the pending angles in; if either changed during a call the encoder is rebuilt, since
     * its size follows the rotation. Example: front camera, sensor 270, device going from 0 to 90
     * changes rotation from 270 to 180, so the encoded size turns from 480x640 to 640x480.
     */
    private static void applyPendingOrientation() {
        final int nextDevice = pendingDeviceDegrees;
        final int nextSensor = pendingSensorDegrees;
        if (nextDevice == deviceDegrees && nextSensor == sensorDegrees) {
            return;
        }
        final int previousRotation = rotation();
        deviceDegrees = nextDevice;
        sensorDegrees = nextSensor;
        final int nextRotation = rotation();
        Log.i(TAG, "orientation applied device=" + nextDevice
                + " sensor=" + nextSensor
                + " rotation=" + nextRotation
                + " previousRotation=" + previousRotation
                + " activeCall=" + activeCallId);
        if (mediaStarted && activeCallId >= 0) {
            restartEncoder();
        }
    }

    /**
     * Starts a new stats window at the current time with every counter at zero.
     */
    private static void resetReceiveStats() {
        decoderCallbacksPosted.set(0);
        decoderBytesPosted.set(0);
        receiveStatsStartElapsedMs = SystemClock.elapsedRealtime();
        decoderCallbacksExecuted = 0;
        decoderBytesExecuted = 0;
        decoderHandlerDelayMaxMs = 0;
        decoderQueueMaxFrames = 0;
        decoderQueueMaxBytes = 0;
        decoderFramesSubmitted = 0;
        decoderInputWaitsInterval = 0;
        decoderFramesRendered = 0;
        decoderStaleDrops = 0;
        decoderStaleDropBytes = 0;
        decoderRecoveryRequests = 0;
        decoderRecoveryDrops = 0;
        decoderSubmitAgeMaxMs = 0;
    }

    /**
     * Decoder-thread handling of one received access unit: it drops frames for other calls, empty
     * frames and frames while hidden or stopped, records stats, handles IDR recovery, queues the
     * frame, trims the backlog and feeds the decoder.
     */
    private static void queueDecoderFrame(
            int callId,
            byte[] frame,
            long extendedTimestamp,
            long postedElapsedNanos) {
        if (!mediaStarted || !activityVisible
                || callId != activeCallId || frame.length == 0) {
            return;
        }
        // Handler delay is the time from posting on the delivering thread to running here.
        final long handlerDelayMs = elapsedMsSince(postedElapsedNanos);
        decoderCallbacksExecuted++;
        decoderBytesExecuted += frame.length;
        decoderHandlerDelayMaxMs = Math.max(
                decoderHandlerDelayMaxMs, handlerDelayMs);
        final boolean decoderIdr = containsIdr(frame);
        if (!loggedFirstReceived) {
            loggedFirstReceived = true;
            Log.i(TAG, "first received frame startupMs=" + startupMs()
                    + " idr=" + decoderIdr
                    + " bytes=" + frame.length);
        }
        // While recovering, frames without an IDR are counted and dropped, and another key-frame
        // request goes out, throttled to one per 500 ms.
        if (waitingForRecoveryIdr) {
            if (!decoderIdr) {
                decoderRecoveryDrops++;
                requestRecoveryIdr();
                logReceiveStats(false);
                return;
            }
            waitingForRecoveryIdr = false;
            // A fresh IDR ends recovery: flush the codec and drop the stale backlog.
            flushDecoderForRecovery("fresh IDR");
            clearPendingDecoderFrames(true);
            Log.i(TAG, "decoder recovery IDR received bytes=" + frame.length);
        }
        // Checked after recovery so the IDR that ended it is also remembered and queued.
        if (decoderIdr) {
            // Remember the newest IDR so a restarted decoder can start from it.
            decoderBootstrapFrame = frame;
            decoderBootstrapTimestamp = extendedTimestamp;
            decoderBootstrapElapsedNanos = postedElapsedNanos;
            decoderBootstrapCallId = callId;
        }
        addPendingDecoderFrame(
                frame,
                extendedTimestamp,
                postedElapsedNanos,
                decoderIdr,
                false);
        recoverDecoderBacklogIfNeeded();
        pumpDecoder();
        logReceiveStats(false);
    }

    /**
     * Logs the counters once the window reaches 2000 ms, or at once when forced, then starts a new
     * window. A zero start time means resetReceiveStats never ran, and nothing is logged even when
     * forced.
     */
    private static void logReceiveStats(boolean force) {
        final long nowElapsed = SystemClock.elapsedRealtime();
        final long windowMs = nowElapsed - receiveStatsStartElapsedMs;
        if ((!force && windowMs < RECEIVE_STATS_INTERVAL_MS)
                || receiveStatsStartElapsedMs == 0) {
            return;
        }
        final int call = activeCallId;
        // getAndSet reads and zeroes each counter in one step, since the delivering thread may
        // bump them at the same moment.
        final long posted = decoderCallbacksPosted.getAndSet(0);
        final long postedBytes = decoderBytesPosted.getAndSet(0);
        final long handled = decoderCallbacksExecuted;
        final long handledBytes = decoderBytesExecuted;
        final long delayMax = decoderHandlerDelayMaxMs;
        final int queueSize = pendingDecoderFrames.size();
        Log.i(TAG, "rx stats call=" + call
                + " windowMs=" + windowMs
                + " posted=" + posted
                + " postedBytes=" + postedBytes
                + " handled=" + handled
                + " handledBytes=" + handledBytes
                + " handlerDelayMaxMs=" + delayMax
                + " queue=" + queueSize
                + " queueBytes=" + pendingDecoderBytes
                + " queueMax=" + decoderQueueMaxFrames
                + " queueBytesMax=" + decoderQueueMaxBytes
                + " submitted=" + decoderFramesSubmitted
                + " inputWaits=" + decoderInputWaitsInterval
                + " inFlight=" + decoderFramesInFlight
                + " rendered=" + decoderFramesRendered
                + " staleDrops=" + decoderStaleDrops
                + " staleDropBytes=" + decoderStaleDropBytes
                + " recoveryRequests=" + decoderRecoveryRequests
                + " recoveryDrops=" + decoderRecoveryDrops
                + " submitAgeMaxMs=" + decoderSubmitAgeMaxMs);
        receiveStatsStartElapsedMs = nowElapsed;
        decoderCallbacksExecuted = 0;
        decoderBytesExecuted = 0;
        decoderHandlerDelayMaxMs = 0;
        // The queue peaks start from the current queue, as frames still queued count toward the
        // next window.
        decoderQueueMaxFrames = queueSize;
        decoderQueueMaxBytes = pendingDecoderBytes;
        decoderFramesSubmitted = 0;
        decoderInputWaitsInterval = 0;
        decoderFramesRendered = 0;
        decoderStaleDrops = 0;
        decoderStaleDropBytes = 0;
        decoderRecoveryRequests = 0;
        decoderRecoveryDrops = 0;
        decoderSubmitAgeMaxMs = 0;
    }

    /**
     * Forgets everything about received frames: queue, remembered IDR, recovery wait, in-flight
     * count, key-frame throttle and wait counter. Stats counters are left alone.
     */
    private static void clearDecoderState() {
        pendingDecoderFrames.clear();
        pendingDecoderBytes = 0;
        decoderBootstrapFrame = null;
        decoderBootstrapTimestamp = 0;
        decoderBootstrapElapsedNanos = 0;
        decoderBootstrapCallId = -1;
        waitingForRecoveryIdr = false;
        decoderFramesInFlight = 0;
        lastRecoveryPliElapsedMs = 0;
        decoderInputWaits = 0;
    }

    /**
     * Empties the queue, counting each frame as a stale drop when asked; the byte total ends at
     * zero either way.
     */
    private static void clearPendingDecoderFrames(boolean staleDrop) {
        while (!pendingDecoderFrames.isEmpty()) {
            if (staleDrop) {
                dropFirstPendingDecoderFrame();
            } else {
                pendingDecoderFrames.removeFirst();
            }
        }
        pendingDecoderBytes = 0;
    }

    /**
     * Flushes the running codec, discarding frames it holds; a failed flush is only logged. The
     * in-flight count is zeroed even without a decoder.
     */
    private static void flushDecoderForRecovery(String reason) {
        if (decoder != null) {
            try {
                decoder.flush();
            } catch (Exception error) {
                Log.w(TAG, "decoder recovery flush failed", error);
            }
        }
        decoderFramesInFlight = 0;
        Log.w(TAG, "decoder flushed for recovery: " + reason);
    }

    /**
     * Whole milliseconds since an elapsedRealtimeNanos value, never negative. Example: 2,700,000
     * ns ago gives 2.
     */
    private static long elapsedMsSince(long sinceElapsedNanos) {
        return Math.max(
                0,
                (SystemClock.elapsedRealtimeNanos() - sinceElapsedNanos)
                        / 1_000_000L);
    }

    /**
     * Capture callback on the media thread. It takes the newest image, dropping older ones,
     * converts it to rotated NV12, copies that into an encoder input image, queues it with a
     * microsecond timestamp and drains the encoder. The image is closed on every path so the
     * reader's three slots are freed.
     */
    private static void onImage(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image == null
                    || !activityVisible
                    || !mediaStarted
                    || !acceptingCaptureFrames
                    || encoder == null
                    || activeCallId < 0) {
                return;
            }
            if (!loggedFirstCapture) {
                loggedFirstCapture = true;
                Log.i(TAG, "first capture frame startupMs=" + startupMs());
            }
            // Rotation is worked out per frame from the current angles; a quarter turn swaps the
            // output size.
            final byte[] input = rotateToNv12(image, rotation());
            // Example: rotation 270 gives 480x640, so 480 * 640 * 3 / 2 = 460800 bytes, a full
            // luma plane plus half as many chroma bytes.
            final int expectedBytes = encodedWidth() * encodedHeight() * 3 / 2;
            if (input.length != expectedBytes) {
                // The orientation changed under this frame; skip it until the sizes match.
                Log.w(TAG, "waiting for oriented frame expected="
                        + encodedWidth() + "x" + encodedHeight()
                        + " bytes=" + expectedBytes
                        + " actualBytes=" + input.length);
                return;
            }
            // Timeout 0: with no free input buffer the frame is skipped rather than waited on.
            final int inputIndex = encoder.dequeueInputBuffer(0);
            if (inputIndex >= 0) {
                boolean filled = false;
                try {
                    final Image inputImage =
                            encoder.getInputImage(inputIndex);
                    // The encoder image must match the rotated size; otherwise the finally block
                    // returns the buffer empty and the error reaches the outer catch.
                    if (inputImage == null
                            || inputImage.getWidth() != encodedWidth()
                            || inputImage.getHeight() != encodedHeight()) {
                        throw new IllegalStateException(
                                "Encoder did not expose the expected"
                                        + " YUV image");
                    }
                    final Image.Plane[] planes =
                            inputImage.getPlanes();
                    // Copies the NV12 bytes into the encoder image's three planes using each
                    // plane's own row and pixel strides.
                    Nv12Converter.convertToPlanes(
                            input,
                            encodedWidth(),
                            encodedHeight(),
                            planes[0].getBuffer(),
                            planes[0].getRowStride(),
                            planes[0].getPixelStride(),
                            planes[1].getBuffer(),
                            planes[1].getRowStride(),
                            planes[1].getPixelStride(),
                            planes[2].getBuffer(),
                            planes[2].getRowStride(),
                            planes[2].getPixelStride());
                    filled = true;
                } finally {
                    if (!filled) {
                        // Hand the input buffer back empty so it is not lost.
                        encoder.queueInputBuffer(
                                inputIndex, 0, 0, System.nanoTime() / 1000L, 0);
                    }
                }
                // Presentation time in microseconds from the monotonic nanosecond clock.
                final long timestamp = System.nanoTime() / 1000L;
                encoder.queueInputBuffer(
                        inputIndex,
                        0,
                        input.length,
                        timestamp,
                        0);
                frameIndex++;
            }
            drainEncoder();
        } catch (Exception error) {
            Log.e(TAG, "onImage", error);
            // An encoder in its error state takes no more frames, so a new one is started.
            if (error instanceof MediaCodec.CodecException) {
                restartEncoder();
            }
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    /**
     * Creates and starts an H.264 encoder at the rotated size: Baseline profile, level 3, variable
     * bit rate at 900 kbps, 30 fps, a key frame every second and no B-frames, taking flexible YUV
     * 420 input through input images. It runs only for a visible started call with no encoder yet;
     * on failure any partly built encoder is released and capture frames are refused.
     */
    private static void startEncoder() {
        if (encoder != null || !activityVisible
                || !mediaStarted
                || activeCallId < 0) {
            return;
        }
        try {
            final int encodedWidth = encodedWidth();
            final int encodedHeight = encodedHeight();
            final MediaFormat format =
                    MediaFormat.createVideoFormat(
                            MediaFormat.MIMETYPE_VIDEO_AVC,
                            encodedWidth,
                            encodedHeight);
            format.setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities
                            .COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            format.setInteger(
                    MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities
                            .BITRATE_MODE_VBR);
            format.setInteger(
                    MediaFormat.KEY_PROFILE,
                    MediaCodecInfo.CodecProfileLevel
                            .AVCProfileBaseline);
            format.setInteger(
                    MediaFormat.KEY_LEVEL,
                    MediaCodecInfo.CodecProfileLevel
                            .AVCLevel3);
            format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
            encoder = MediaCodec.createEncoderByType(
                    MediaFormat.MIMETYPE_VIDEO_AVC);
            encoder.configure(
                    format,
                    null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            // A new encoder sends its own SPS and PPS, so the previous ones are dropped.
            codecConfig = null;
            frameIndex = 0;
            acceptingCaptureFrames = true;
            Log.i(TAG, "encoder=" + encoder.getName()
                    + " started " + encodedWidth + "x" + encodedHeight
                    + " bitrate=" + BIT_RATE
                    + " fps=" + FRAME_RATE
                    + " sensor=" + sensorDegrees
                    + " device=" + deviceDegrees
                    + " rotation=" + rotation()
                    + " CVO=0");
        } catch (Exception error) {
            Log.e(TAG, "startEncoder", error);
            stopEncoder();
        }
    }

    /**
     * Opens a camera for a visible started call unless one is open or opening. It creates the
     * 640x480 YUV ImageReader holding up to three images, chooses a camera by facing, takes its
     * sensor angle and frame-rate range, then opens it asynchronously; onOpened builds the capture
     * session. An exception schedules another attempt.
     */
    private static void startCamera() {
        if (camera != null || cameraOpening || activity == null
                || !activityVisible || !mediaStarted
                || activeCallId < 0) {
            return;
        }
        // Without the camera permission nothing is opened and no retry is scheduled.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "camera permission missing");
            return;
        }
        try {
            if (imageReader == null) {
                imageReader = ImageReader.newInstance(
                        SENSOR_WIDTH,
                        SENSOR_HEIGHT,
                        ImageFormat.YUV_420_888,
                        3);
                // Images are delivered on the media thread, the same thread as the encoder work.
                imageReader.setOnImageAvailableListener(
                        OwnedVideoEngine::onImageAvailable,
                        handler);
            }
            final CameraManager manager = (CameraManager)
                    activity.getSystemService(Context.CAMERA_SERVICE);
            final int facing = useFrontCamera
                    ? CameraCharacteristics.LENS_FACING_FRONT
                    : CameraCharacteristics.LENS_FACING_BACK;
            String chosenId = null;
            // A second pass takes the first listed camera when none faces the wanted way.
            for (int pass = 0; chosenId == null && pass < 2; pass++)
            for (String id : manager.getCameraIdList()) {
                final CameraCharacteristics characteristics =
                        manager.getCameraCharacteristics(id);
                final Integer lens =
                        characteristics.get(
                                CameraCharacteristics.LENS_FACING);
                // Pass 0 accepts only the wanted facing; pass 1 accepts any camera.
                if (pass == 0 && (lens == null || lens != facing)) {
                    continue;
                }
                chosenId = id;
                // The rotation follows the facing of the camera taken.
                useFrontCamera = lens != null
                        && lens == CameraCharacteristics.LENS_FACING_FRONT;
                final Integer orientation =
                        characteristics.get(
                                CameraCharacteristics.SENSOR_ORIENTATION);
                if (orientation != null) {
                    // The pending angle is set too, so a later applyPendingOrientation does not
                    // bring back an older sensor value.
                    sensorDegrees = orientation;
                    pendingSensorDegrees = orientation;
                }
                final Range<Integer>[] ranges =
                        characteristics.get(
                                CameraCharacteristics
                                        .CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                // Among ranges containing 30 fps, the one with the highest lower bound wins.
                // Example: [15,30] and [30,30] give [30,30].
                if (ranges != null) {
                    for (Range<Integer> range : ranges) {
                        if (range.contains(FRAME_RATE)
                                && (cameraFpsRange == null
                                || range.getLower()
                                > cameraFpsRange.getLower())) {
                            cameraFpsRange = range;
                        }
                    }
                }
                Log.i(TAG, (useFrontCamera ? "front" : "rear")
                        + " camera id=" + id
                        + " sensor=" + sensorDegrees
                        + " capture=" + SENSOR_WIDTH + "x"
                        + SENSOR_HEIGHT
                        + " fpsRange=" + cameraFpsRange);
                // Leaves the id loop; the pass loop then ends because chosenId is set.
                break;
            }
            // With no camera chosen the first listed id is used; an empty list makes this throw
            // into the catch.
            final String selectedId =
                    chosenId != null
                    ? chosenId
                    : manager.getCameraIdList()[0];
            // The call and generation are captured so onOpened rejects a device that arrives after
            // a stop, a newer open or a call change.
            final int callId = activeCallId;
            final int generation = ++cameraOpenGeneration;
            // Set before the asynchronous open so a startCamera call in the meantime returns
            // early.
            cameraOpening = true;
            manager.openCamera(
                    selectedId,
                    new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice opened) {
                            if (generation != cameraOpenGeneration
                                    || callId != activeCallId
                                    || !mediaStarted) {
                                cameraOpening = false;
                                opened.close();
                                return;
                            }
                            cameraOpening = false;
                            camera = opened;
                            restartCameraSession();
                        }

                        @Override
                        public void onDisconnected(CameraDevice device) {
                            // The device is closed in every case; only the current open's loss
                            // clears state and schedules a reopen.
                            device.close();
                            if (generation != cameraOpenGeneration) {
                                return;
                            }
                            cameraOpening = false;
                            camera = null;
                            Log.w(TAG, "camera disconnected");
                            stopCamera();
                            scheduleCameraRecovery();
                        }

                        @Override
                        public void onError(
                                CameraDevice device, int error) {
                            device.close();
                            if (generation != cameraOpenGeneration) {
                                return;
                            }
                            cameraOpening = false;
                            camera = null;
                            Log.e(TAG, "camera error=" + error);
                            stopCamera();
                            scheduleCameraRecovery();
                        }

                        @Override
                        public void onClosed(CameraDevice device) {
                            // Clears the field only if it still holds this device, leaving a newer
                            // camera alone.
                            if (camera == device) {
                                camera = null;
                            }
                        }
                    },
                    handler);
        } catch (Exception error) {
            cameraOpening = false;
            Log.e(TAG, "startCamera", error);
            scheduleCameraRecovery();
        }
    }

    /**
     * Takes up to four encoder outputs without blocking. A format change supplies SPS and PPS from
     * csd-0 and csd-1 and a config buffer replaces them; every other buffer is put in start-code
     * form, gets the SPS and PPS prepended when it is a key frame without its own SPS, and goes to
     * native code with its presentation time in microseconds.
     */
    private static void drainEncoder() {
        if (encoder == null) {
            return;
        }
        final MediaCodec.BufferInfo info =
                new MediaCodec.BufferInfo();
        for (int processed = 0;
                processed < MAX_ENCODER_OUTPUTS_PER_TURN;
                processed++) {
            if (!activityVisible || !mediaStarted) {
                return;
            }
            final int outputIndex =
                    encoder.dequeueOutputBuffer(info, 0);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                final MediaFormat outputFormat =
                        encoder.getOutputFormat();
                final byte[] sps = copyBuffer(
                        outputFormat.getByteBuffer("csd-0"));
                final byte[] pps = copyBuffer(
                        outputFormat.getByteBuffer("csd-1"));
                codecConfig = join(sps, pps);
                continue;
            }
            // Other negative status codes use up a turn and are skipped.
            if (outputIndex < 0) {
                continue;
            }
            final ByteBuffer output =
                    encoder.getOutputBuffer(outputIndex);
            // Empty buffers are still released below.
            if (output != null && info.size > 0) {
                output.position(info.offset);
                output.limit(info.offset + info.size);
                byte[] access = new byte[info.size];
                output.get(access);
                access = toAnnexB(access);
                final boolean config =
                        (info.flags
                                & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                final boolean key =
                        (info.flags
                                & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                if (config) {
                    codecConfig = access;
                } else {
                    if (key && codecConfig != null && !containsSps(access)) {
                        access = join(codecConfig, access);
                    }
                    if (!loggedFirstEncoded) {
                        loggedFirstEncoded = true;
                        Log.i(TAG, "first encoded frame startupMs=" + startupMs()
                                + " key=" + key
                                + " bytes=" + access.length);
                    }
                    nativeSendEncodedFrame(
                            activeCallId,
                            access,
                            info.presentationTimeUs);
                }
            }
            // Every dequeued buffer goes back to the encoder; false because the encoder has no
            // output surface to render to.
            encoder.releaseOutputBuffer(outputIndex, false);
        }
        // Continue draining on a later Handler turn instead of looping here.
        if (!encoderDrainPosted) {
            encoderDrainPosted = true;
            handler.postDelayed(DRAIN_ENCODER, 1);
        }
    }

    /**
     * Posts the 10 ms periodic drain once; nothing is posted while one is pending or no decoder
     * runs.
     */
    private static void scheduleDecoderDrain() {
        final Handler currentDecoderHandler = decoderHandler;
        if (currentDecoderHandler == null || decoderDrainPosted || decoder == null) {
            return;
        }
        decoderDrainPosted = true;
        currentDecoderHandler.postDelayed(DRAIN_DECODER, DECODER_DRAIN_INTERVAL_MS);
    }

    /**
     * Moves queued access units into decoder input buffers, oldest first, draining output around
     * each submit so rendered frames free in-flight slots. It stops when the queue empties, eight
     * frames are in flight or no input buffer is free, and schedules a 5 ms retry while frames
     * remain. A codec exception stops the decoder and schedules a rebuild.
     */
    private static void pumpDecoder() {
        if (decoder == null) {
            return;
        }
        try {
            drainDecoder();
            while (!pendingDecoderFrames.isEmpty()
                    && decoderFramesInFlight < MAX_DECODER_FRAMES_IN_FLIGHT) {
                final int index = decoder.dequeueInputBuffer(0);
                if (index < 0) {
                    decoderInputWaits++;
                    decoderInputWaitsInterval++;
                    // Logs the first wait and then every hundredth, so waits 1, 100 and 200 are
                    // logged.
                    if (decoderInputWaits == 1 || decoderInputWaits % 100 == 0) {
                        Log.w(TAG, "decoder input busy pending="
                                + pendingDecoderFrames.size()
                                + " waits=" + decoderInputWaits);
                    }
                    scheduleDecoderRetry();
                    break;
                }
                final ByteBuffer input = decoder.getInputBuffer(index);
                final PendingDecoderFrame queued =
                        pendingDecoderFrames.peekFirst();
                // peekFirst cannot be null here, since the loop runs only with a non-empty queue.
                if (input == null || input.capacity() < queued.data.length) {
                    Log.e(TAG, "decoder input too small capacity="
                            + (input == null ? 0 : input.capacity())
                            + " accessUnit=" + queued.data.length);
                    // Return the buffer empty and drop this access unit.
                    decoder.queueInputBuffer(index, 0, 0, 0, 0);
                    pendingDecoderFrames.removeFirst();
                    pendingDecoderBytes -= queued.data.length;
                    decoderStaleDrops++;
                    decoderStaleDropBytes += queued.data.length;
                    continue;
                }
                input.clear();
                input.put(queued.data);
                // The timestamp is treated as 90 kHz ticks and turned into microseconds: 9000
                // ticks give 100000.
                decoder.queueInputBuffer(
                        index,
                        0,
                        queued.data.length,
                        queued.timestamp * 1000L / 90L,
                        0);
                pendingDecoderFrames.removeFirst();
                pendingDecoderBytes -= queued.data.length;
                decoderFramesInFlight++;
                decoderFramesSubmitted++;
                decoderSubmitAgeMaxMs = Math.max(
                        decoderSubmitAgeMaxMs,
                        elapsedMsSince(queued.postedElapsedNanos));
                drainDecoder();
            }
            drainDecoder();
            if (!pendingDecoderFrames.isEmpty()) {
                // Frames are still waiting; try again shortly.
                scheduleDecoderRetry();
            }
        } catch (Exception error) {
            Log.e(TAG, "pumpDecoder", error);
            stopDecoder();
            scheduleDecoderRecovery();
        }
    }

    /**
     * Renders every ready output buffer to the remote surface without blocking, until the codec
     * has none. A format change passes the decoded width and height, 0 when missing, to
     * OwnedVideoSurface.onOwnedRemoteSize. Each rendered frame frees an in-flight slot and resets
     * the recovery budget.
     */
    private static void drainDecoder() {
        if (decoder == null) {
            return;
        }
        final MediaCodec.BufferInfo info =
                new MediaCodec.BufferInfo();
        for (;;) {
            final int output = decoder.dequeueOutputBuffer(info, 0);
            if (output == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                final MediaFormat format = decoder.getOutputFormat();
                final int width = format.containsKey(MediaFormat.KEY_WIDTH)
                        ? format.getInteger(MediaFormat.KEY_WIDTH)
                        : 0;
                final int height = format.containsKey(MediaFormat.KEY_HEIGHT)
                        ? format.getInteger(MediaFormat.KEY_HEIGHT)
                        : 0;
                OwnedVideoSurface.onOwnedRemoteSize(width, height);
                Log.i(TAG, "decoded dimensions=" + width + "x" + height
                        + " orientation="
                        + (width > height ? "landscape" : "portrait"));
                continue;
            }
            if (output >= 0) {
                decoder.releaseOutputBuffer(output, true);
                // Kept from going below zero, because flush and stop reset the count.
                if (decoderFramesInFlight > 0) {
                    decoderFramesInFlight--;
                }
                decoderFramesRendered++;
                decoderRecoveryAttempts = 0;
                if (!loggedFirstRendered) {
                    loggedFirstRendered = true;
                    Log.i(TAG, "first rendered frame startupMs="
                            + startupMs());
                }
            }
        }
    }

    /**
     * Posts one 5 ms retry of pumpDecoder; nothing is posted while one is pending or no decoder
     * runs.
     */
    private static void scheduleDecoderRetry() {
        final Handler currentDecoderHandler = decoderHandler;
        if (currentDecoderHandler == null
                || decoderRetryPosted || decoder == null) {
            return;
        }
        decoderRetryPosted = true;
        currentDecoderHandler.postDelayed(RETRY_DECODER, 5);
    }

    /**
     * Schedules a decoder rebuild after 250, then 500, then 750 ms, only for a visible started
     * call with a valid remote surface; after three attempts without a rendered frame in between,
     * it stops.
     */
    private static void scheduleDecoderRecovery() {
        if (!activityVisible || !mediaStarted
                || activeCallId < 0
                || remoteSurface == null
                || !remoteSurface.isValid()
                || decoderRecoveryAttempts
                >= MAX_DECODER_RECOVERY_ATTEMPTS) {
            return;
        }
        decoderHandler.removeCallbacks(RECOVER_DECODER);
        decoderRecoveryAttempts++;
        final long delayMs = 250L * decoderRecoveryAttempts;
        decoderHandler.postDelayed(RECOVER_DECODER, delayMs);
    }

    /**
     * Milliseconds since the current call started, for the log lines; -1 before any start.
     */
    private static long startupMs() {
        return mediaStartElapsedMs == 0
                ? -1
                : SystemClock.elapsedRealtime()
                - mediaStartElapsedMs;
    }

    /**
     * Replaces the encoder, for instance after an orientation change; capture frames are refused
     * during the swap and taken again only if the new encoder started.
     */
    private static void restartEncoder() {
        acceptingCaptureFrames = false;
        stopEncoder();
        startEncoder();
        acceptingCaptureFrames = encoder != null;
    }

    /**
     * Stops any decoder and, for a visible started call with a valid remote surface, creates an
     * H.264 decoder rendering into that surface. The format gives the capture size as its starting
     * size and allows 4 MiB inputs. The queue is emptied; the remembered IDR goes in front if it
     * belongs to this call and is at most 400 ms old, otherwise the decoder waits for a new IDR.
     */
    private static void restartDecoder() {
        stopDecoder();
        if (!activityVisible || !mediaStarted
                || remoteSurface == null
                || !remoteSurface.isValid()
                || activeCallId < 0) {
            return;
        }
        try {
            decoder = MediaCodec.createDecoderByType(
                    MediaFormat.MIMETYPE_VIDEO_AVC);
            final MediaFormat format =
                    MediaFormat.createVideoFormat(
                            MediaFormat.MIMETYPE_VIDEO_AVC,
                            SENSOR_WIDTH,
                            SENSOR_HEIGHT);
            format.setInteger(
                    MediaFormat.KEY_MAX_INPUT_SIZE,
                    MAX_DECODER_INPUT_SIZE);
            decoder.configure(format, remoteSurface, null, 0);
            decoder.start();
            Log.i(TAG, "decoder started startupMs=" + startupMs());
            pendingDecoderFrames.clear();
            pendingDecoderBytes = 0;
            boolean idrPresent = decoderBootstrapFrame != null
                    && decoderBootstrapCallId == activeCallId
                    && elapsedMsSince(decoderBootstrapElapsedNanos)
                    <= MAX_PENDING_DECODER_AGE_MS;
            waitingForRecoveryIdr = !idrPresent;
            if (idrPresent) {
                addPendingDecoderFrame(
                        decoderBootstrapFrame,
                        decoderBootstrapTimestamp,
                        decoderBootstrapElapsedNanos,
                        true,
                        true);
            } else {
                decoderBootstrapFrame = null;
                decoderBootstrapCallId = -1;
            }
            // Asked even when a bootstrap IDR is queued; the throttle keeps it to one per 500 ms.
            requestRecoveryIdr();
            pumpDecoder();
            scheduleDecoderDrain();
        } catch (Exception error) {
            Log.e(TAG, "restartDecoder", error);
            stopDecoder();
            scheduleDecoderRecovery();
        }
    }

    /**
     * Tears down capture: bumping both generations makes pending open and session callbacks stale,
     * pending rebuilds and reopens are cancelled, then session, device and ImageReader are closed,
     * ignoring close errors. The frame-rate range and plane-layout log are reset so the next start
     * picks and logs them again.
     */
    private static void stopCamera() {
        cameraOpenGeneration++;
        cameraOpening = false;
        cameraSessionGeneration++;
        if (handler != null) {
            handler.removeCallbacks(RESTART_CAMERA_SESSION);
            handler.removeCallbacks(RECOVER_CAMERA);
        }
        if (cameraSession != null) {
            try {
                cameraSession.close();
            } catch (Exception ignored) {
            }
            cameraSession = null;
        }
        if (camera != null) {
            try {
                camera.close();
            } catch (Exception ignored) {
            }
            camera = null;
        }
        if (imageReader != null) {
            try {
                imageReader.close();
            } catch (Exception ignored) {
            }
            imageReader = null;
        }
        cameraFpsRange = null;
        loggedPlaneLayout = false;
    }

    /**
     * Refuses capture frames, cancels any pending drain, then stops and releases the encoder,
     * ignoring errors from either step, and forgets its SPS and PPS.
     */
    private static void stopEncoder() {
        acceptingCaptureFrames = false;
        if (handler != null) {
            handler.removeCallbacks(DRAIN_ENCODER);
        }
        encoderDrainPosted = false;
        if (encoder == null) {
            return;
        }
        try {
            encoder.stop();
        } catch (Exception ignored) {
        }
        try {
            encoder.release();
        } catch (Exception ignored) {
        }
        encoder = null;
        codecConfig = null;
    }

    /**
     * Cancels pending retry, drain and rebuild posts, zeroes the in-flight count, then stops and
     * releases the decoder, ignoring errors. The pending queue is left to the caller to clear.
     */
    private static void stopDecoder() {
        final Handler currentDecoderHandler = decoderHandler;
        if (currentDecoderHandler != null) {
            currentDecoderHandler.removeCallbacks(RETRY_DECODER);
            currentDecoderHandler.removeCallbacks(DRAIN_DECODER);
            currentDecoderHandler.removeCallbacks(RECOVER_DECODER);
        }
        decoderRetryPosted = false;
        decoderDrainPosted = false;
        decoderFramesInFlight = 0;
        if (decoder == null) {
            return;
        }

        try {
            decoder.stop();
        } catch (Exception ignored) {
        }
        try {
            decoder.release();
        } catch (Exception ignored) {
        }
        decoder = null;
    }

    /**
     * Hands the three YUV planes, their row strides and the chroma pixel stride to native code,
     * which returns rotated NV12 bytes; the U plane's pixel stride is passed for both chroma
     * planes. The first call after each camera start logs the plane layout.
     */
    private static byte[] rotateToNv12(Image image, int rotation) {
        final Image.Plane[] planes = image.getPlanes();
        if (!loggedPlaneLayout) {
            loggedPlaneLayout = true;
            Log.i(TAG, "YUV planes image=" + image.getWidth() + "x" + image.getHeight()
                    + " y(row=" + planes[0].getRowStride()
                    + ",pixel=" + planes[0].getPixelStride() + ")"
                    + " u(row=" + planes[1].getRowStride()
                    + ",pixel=" + planes[1].getPixelStride() + ")"
                    + " v(row=" + planes[2].getRowStride()
                    + ",pixel=" + planes[2].getPixelStride() + ")");
        }
        final byte[] converted = nativeRotateYuv420(
                planes[0].getBuffer(),
                planes[0].getRowStride(),
                planes[1].getBuffer(),
                planes[1].getRowStride(),
                planes[2].getBuffer(),
                planes[2].getRowStride(),
                planes[1].getPixelStride(),
                image.getWidth(),
                image.getHeight(),
                rotation);
        if (converted != null) {
            return converted;
        }
        // A null result is reported through Preconditions.illegalState.
        Preconditions.illegalState(
                "libyuv Android420 rotation failed");
        return null;
    }

    private static int rotation() {
        // The front camera faces the user, so the device turn counts against the sensor, and the
        // rear camera's with it. Example: front sensor 270 and device 90 give 180; rear sensor 90
        // and device 270 give 360, which wraps to 0.
        final int device = useFrontCamera ? deviceDegrees : -deviceDegrees;
        return ((sensorDegrees - device) % 360 + 360) % 360;
    }

    /**
     * Quarter-turn rotations swap the sides: 90 or 270 give 480x640, 0 or 180 give 640x480.
     */
    private static int encodedWidth() {
        final int value = rotation();
        return value == 90 || value == 270
                ? SENSOR_HEIGHT
                : SENSOR_WIDTH;
    }

    private static int encodedHeight() {
        final int value = rotation();
        return value == 90 || value == 270
                ? SENSOR_WIDTH
                : SENSOR_HEIGHT;
    }

    /**
     * Copies the remaining bytes through a duplicate, leaving the source's position as it was, and
     * puts them in start-code form; null stays null.
     */
    private static byte[] copyBuffer(ByteBuffer source) {
        if (source == null) {
            return null;
        }
        final ByteBuffer buffer = source.duplicate();
        final byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return toAnnexB(data);
    }

    // Converts 4-byte length-prefixed NAL units to start-code form.
    private static byte[] toAnnexB(byte[] input) {
        // Null, empty or already start-coded input is returned as it is.
        if (input == null || input.length == 0 || hasStartCode(input)) {
            return input;
        }
        // Example: 00 00 00 02 AA BB becomes 00 00 00 01 AA BB; each four-byte length is swapped
        // for a four-byte start code, so the output is no longer than the input.
        byte[] converted = new byte[input.length + 32];
        int read = 0;
        int write = 0;
        while (read + 4 <= input.length) {
            int length =
                    ((input[read++] & 0xff) << 24)
                            | ((input[read++] & 0xff) << 16)
                            | ((input[read++] & 0xff) << 8)
                            | (input[read++] & 0xff);
            // A zero, negative or overrunning length returns the input unchanged rather than
            // partly converted.
            if (length <= 0 || read + length > input.length) {
                return input;
            }
            if (write + length + 4 > converted.length) {
                converted = Arrays.copyOf(converted, write + length + 64);
            }
            converted[write++] = 0;
            converted[write++] = 0;
            converted[write++] = 0;
            converted[write++] = 1;
            System.arraycopy(input, read, converted, write, length);
            read += length;
            write += length;
        }
        // Trimmed to the bytes actually written.
        return Arrays.copyOf(converted, write);
    }

    /**
     * True for a leading 00 00 01 or 00 00 00 01.
     */
    private static boolean hasStartCode(byte[] value) {
        return value.length >= 4
                && value[0] == 0
                && value[1] == 0
                && (value[2] == 1
                || (value[2] == 0 && value[3] == 1));
    }

    /**
     * Scans for three- or four-byte start codes and tests the NAL unit type, the low five bits of
     * the following byte; type 7 is an H.264 sequence parameter set. Example: 00 00 00 01 67
     * matches, since 0x67 & 0x1f = 7.
     */
    private static boolean containsSps(byte[] value) {
        for (int index = 0; index + 4 < value.length; index++) {
            if (value[index] != 0 || value[index + 1] != 0) {
                continue;
            }
            int nalOffset = -1;
            if (value[index + 2] == 1) {
                nalOffset = index + 3;
            } else if (value[index + 2] == 0
                    && value[index + 3] == 1) {
                nalOffset = index + 4;
            }
            if (nalOffset >= 0 && nalOffset < value.length
                    && (value[nalOffset] & 0x1f) == 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same scan for NAL type 5, an IDR slice; for example 0x65 & 0x1f = 5.
     */
    private static boolean containsIdr(byte[] value) {
        for (int index = 0; index + 4 < value.length; index++) {
            if (value[index] != 0 || value[index + 1] != 0) {
                continue;
            }
            int nalOffset = -1;
            if (value[index + 2] == 1) {
                nalOffset = index + 3;
            } else if (value[index + 2] == 0
                    && value[index + 3] == 1) {
                nalOffset = index + 4;
            }
            if (nalOffset >= 0 && nalOffset < value.length
                    && (value[nalOffset] & 0x1f) == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Concatenates the two arrays; if one side is null or empty, the other array itself is
     * returned, not a copy.
     */
    private static byte[] join(byte[] first, byte[] second) {
        if (first == null || first.length == 0) {
            return second;
        }
        if (second == null || second.length == 0) {
            return first;
        }
        byte[] joined =
                Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(
                second, 0, joined, first.length, second.length);
        return joined;
    }

    /**
     * Called once, from initialize.
     */
    public static native void nativeRegister();

    /**
     * Its result is only logged by requestRecoveryIdr.
     */
    private static native boolean nativeRequestRemoteKeyFrame(int callId);

    /**
     * rotateToNv12 treats a null return as a failed conversion.
     */
    private static native byte[] nativeRotateYuv420(
            ByteBuffer y,
            int yRow,
            ByteBuffer u,
            int uRow,
            ByteBuffer v,
            int vRow,
            int uvPixel,
            int width,
            int height,
            int rotation);

    /**
     * Receives each encoded access unit in start-code form with its presentation time in
     * microseconds.
     */
    private static native void nativeSendEncodedFrame(
            int callId, byte[] payload, long timestamp);
}
