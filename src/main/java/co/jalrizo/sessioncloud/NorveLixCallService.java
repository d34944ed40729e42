/*
 * Keeps a VoIP call engine running as a foreground service and turns the engine's call list into
 * notifications, ringing and auto answer. onCreate promotes the service to the foreground, creates
 * notification channels, starts the engine and a network monitor, and posts a polling task on the
 * main handler. onStartCommand handles "decline" actions from the call notification and push wake
 * intents; a wake starts a relay connection or an engine task, holds a wake lock, opens a
 * 40-second wake window and may post a placeholder notification. syncCallState takes an engine
 * call snapshot and, in order, updates network routing, rejects blocked ringing calls, schedules
 * and performs auto answer, shows or cancels the incoming notification and ringtone, and stops the
 * service after a stretch of idle time. The static flags and instance fields carry state between
 * these calls, and onDestroy releases the monitor, notification, ringtone, audio state and wake
 * lock.
 */
package co.jalrizo.sessioncloud;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import unnamed.AccountCallSettings;
import unnamed.ByoPushManager;
import unnamed.CallIdTracker;
import unnamed.CallSettingsStore;
import unnamed.CallStyle;
import unnamed.ChannelCompat;
import unnamed.DispatchTask2;
import unnamed.DndRule;
import unnamed.DozeChecker;
import unnamed.EngineTask;
import unnamed.HandoffCallback;
import unnamed.HostedStatus;
import unnamed.IncomingPolicy;
import unnamed.NetworkMonitor;
import unnamed.NetworkMonitorState;
import unnamed.NotificationBuilder;
import unnamed.NotificationChannels;
import unnamed.PersonBuilder;
import unnamed.PollTask;
import unnamed.Preconditions;
import unnamed.RelayConnectTask;
import unnamed.RingtoneCompat;
import unnamed.SyncScheduler;

public final class NorveLixCallService extends Service {
    /**
     * Read on every sync: when true, the incoming notification is cancelled rather than posted, no
     * full-screen intent is attached, and auto answer is allowed to proceed.
     */
    public static volatile boolean inCall;
    /**
     * Set true only after a successful startForeground, and false on timeout, failed promotion,
     * idle stop and destroy.
     */
    public static volatile boolean foregroundRunning;
    /**
     * Assigned in onCreate and cleared in onDestroy.
     */
    public static NorveLixCallService instance;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the ids already seen, the id pending auto answer, its elapsedRealtime deadline and the
     * settings revision at the time it was scheduled.
     */
    public final CallIdTracker autoAnswerState = new CallIdTracker();
    /**
     * Posted once on the main handler in onCreate; onDestroy removes it along with every other
     * handler callback.
     */
    public final PollTask pollTask = new PollTask(6, this);
    /**
     * Once set, promoteToForeground returns false, so every later start command returns
     * START_NOT_STICKY without doing anything.
     */
    public boolean stopping;
    /**
     * Ensures one handoff or stop per idle period; syncCallState clears it whenever work resumes.
     */
    public boolean backgroundStopPending;
    public PowerManager.WakeLock wakeLock;
    public NetworkMonitor networkMonitor;
    /**
     * A push wake with the same id as the last accepted one is ignored; cleared when the incoming
     * notification is cancelled.
     */
    public String lastPushCallId = "";
    /**
     * Caller name from the last push wake, used when a displayed call has no String "remote" and
     * for the placeholder notification.
     */
    public String defaultCallerName = "Incoming call";
    /**
     * Key of the notification last posted under id 7101, either the call id or "id:caller"; an
     * equal key is not posted again.
     */
    public String shownNotificationKey = "";
    /**
     * Id of the call the ringtone was started for, or "" when none; prevents restarting the
     * ringtone on each sync.
     */
    public String ringingCallId = "";
    public Ringtone ringtone;
    /**
     * A call declined from the notification is never rung again by syncCallState.
     */
    public String declinedCallId = "";
    /**
     * elapsedRealtime deadline of the push wake window, or 0 when there is none.
     */
    public long wakeUntil;
    /**
     * elapsedRealtime at which the idle period began, or 0 while the service has work.
     */
    public long idleSince;
    /**
     * Limits the "push-call-ended" handoff to one per accepted push wake.
     */
    public boolean callEndedSent;
    public NotificationManager notificationManager;

    /**
     * Started service only; binding is not supported.
     */
    @Override public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        notificationManager =
                getSystemService(NotificationManager.class);
        // On failure stopSelf has already been requested, so no channels, engine or monitor are
        // set up and networkMonitor stays null, which onDestroy tolerates.
        if (!promoteToForeground()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.checkSupported();
            notificationManager.createNotificationChannel(
                    ChannelCompat.createServiceChannel());
            NotificationChannels.checkSupported();
            // The sound, vibration and visibility are applied before the channel is registered,
            // because Android ignores later changes to an existing channel's sound and vibration.
            NotificationChannel channel = ChannelCompat.createIncomingChannel();
            ChannelCompat.applyCallSound(channel);
            ChannelCompat.applyCallVibration(channel);
            NotificationChannels.applyCallVisibility(channel);
            notificationManager.createNotificationChannel(channel);
        }
        NorveLixEngine engine = NorveLixEngine.INSTANCE;
        engine.start(getApplicationContext());
        NetworkMonitor monitor = new NetworkMonitor(
                Objects.requireNonNull(getApplicationContext()), handler);
        networkMonitor = monitor;
        // The monitor is seeded with whether any call exists before its first refresh, using the
        // same rule syncCallState applies later.
        boolean hasActiveCalls = inCall || !engine.callsSnapshot().isEmpty();
        // registered becomes true only after registration succeeds, so a failure is logged instead
        // of crashing onCreate and leaves the flag false for onDestroy.
        if (!monitor.registered) {
            monitor.hasActiveCalls = hasActiveCalls;
            monitor.refresh();
            try {
                monitor.connectivityManager.registerDefaultNetworkCallback(monitor.networkCallback);
                monitor.registered = true;
            } catch (RuntimeException e) {
                Log.w("NorveLixNetwork", "Unable to observe Android default network", e);
            }
        }
        // Background sync is started only when no call is in progress.
        if (!inCall) SyncScheduler.startSync(getApplicationContext());
        handler.post(pollTask);
    }

    /**
     * Invoked by the system when a shortService foreground service hits its time limit; marking
     * stopping keeps any later start command from promoting the service again.
     */
    @Override
    public final void onTimeout(int startId) {
        Log.w("NorveLixPush", "Call service shortService timeout; stopping");
        stopping = true;
        foregroundRunning = false;
        stopSelf();
    }

    @Override
    public final void onTimeout(int startId, int foregroundServiceType) {
        onTimeout(startId);
    }

    /**
     * Only when nothing is active (not in a call, not dozing, no engine calls) and a push is still
     * pending does removing the task trigger a single handoff; backgroundStopPending keeps a
     * repeated removal from dispatching twice.
     */
    @Override public final void onTaskRemoved(Intent intent) {
        if (!inCall && !DozeChecker.isDozing()
                && NorveLixEngine.INSTANCE.callsSnapshot().isEmpty()) {
            if (ByoPushManager.hasPendingPush && !backgroundStopPending) {
                backgroundStopPending = true;
                ByoPushManager.dispatchHandoff(
                        getApplicationContext(), "task-removed",
                        new HandoffCallback(this, 1));
            }
        }
        super.onTaskRemoved(intent);
    }

    /**
     * Called from onCreate and at the start of every onStartCommand; each successful call reuses
     * notification id 7100, so repeated promotion updates one ongoing notification. It tries the
     * phoneCall type first, then a fallback, and on double failure marks the service as stopping
     * and returns false.
     */
    public final boolean promoteToForeground() {
        if (stopping) return false;
        // Fetched lazily so the method works no matter whether onCreate has assigned the manager
        // yet.
        if (notificationManager == null) {
            notificationManager =
                    getSystemService(NotificationManager.class);
        }
        // The service channel must exist on API 26 and later before a notification can be posted
        // to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.checkSupported();
            notificationManager.createNotificationChannel(
                    ChannelCompat.createServiceChannel());
        }
        NotificationBuilder builder = new NotificationBuilder(this, "norvelix_service");
        builder.notification.icon = R.drawable.ic_notification;
        builder.contentTitle = NotificationBuilder.truncateText(getApplicationInfo()
                .loadLabel(getPackageManager()));
        builder.contentText = NotificationBuilder.truncateText("Connecting calls");
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        // Request code 7105 keeps this PendingIntent apart from the incoming-call ones, which use
        // 7102, 7103 and 7104.
        builder.contentIntent = PendingIntent.getActivity(
                this, 7105,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = builder.build();
        try {
            // The phoneCall foreground type is declared from API 29; a SecurityException or any
            // other RuntimeException falls through to the fallback below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, 7100, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            } else {
                startForeground(7100, notification);
            }
            foregroundRunning = true;
            return true;
        } catch (SecurityException e) {
            Log.w("NorveLixPush", "phoneCall foreground type rejected; trying fallback", e);
        } catch (RuntimeException e) {
            Log.w("NorveLixPush", "startForeground failed", e);
        }
        try {
            // The fallback uses the shortService type on API 34 and later, whose system time limit
            // ends in onTimeout; older releases retry the untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(this, 7100, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else {
                startForeground(7100, notification);
            }
            foregroundRunning = true;
            return true;
        } catch (RuntimeException e) {
            Log.w("NorveLixPush", "Fallback startForeground failed", e);
        }
        // Both attempts failed, so the service marks itself stopping and ends.
        stopping = true;
        foregroundRunning = false;
        stopSelf();
        return false;
    }

    /**
     * Reconciles all service state with one engine snapshot; it does nothing while an engine reset
     * is in progress. It dereferences networkMonitor, so it needs onCreate to have finished
     * promotion.
     */
    public static final void syncCallState(NorveLixCallService service) {
        NorveLixEngine engine = NorveLixEngine.INSTANCE;
        if (NorveLixEngine.resetInProgress) return;
        List<Map<String, Object>> calls = engine.callsSnapshot();
        NetworkMonitor monitor = service.networkMonitor;
        boolean hasActiveCalls = inCall || !calls.isEmpty();
        // When the has-calls flag flips, the monitor re-evaluates through refresh; otherwise a
        // route decision the monitor has pending is pushed to the engine as the cellular-network
        // setting.
        boolean changed = monitor.hasActiveCalls != hasActiveCalls;
        monitor.hasActiveCalls = hasActiveCalls;
        Boolean pendingRoute;
        if (!changed && (pendingRoute = monitor.pendingRoute) != null) {
            engine.setCellularNetwork(pendingRoute);
        } else {
            monitor.refresh();
        }
        // The audio module receives the same snapshot used for every decision below.
        NorveLixAudio.INSTANCE.updateCalls(calls);
        // Ringing calls from blocked numbers are handed to the engine and never shown.
        List<Map<String, Object>> incoming = new ArrayList<>();
        for (Map<String, Object> call : calls) {
            // State 1 is treated as ringing throughout this method; a missing accountId becomes 0
            // and a missing remoteNumber becomes "" before the block check.
            if (Boolean.TRUE.equals(call.get("incoming"))
                    && Integer.valueOf(1).equals(call.get("state"))
                    && CallSettingsStore.rejectsCallAt(
                    call.get("accountId") instanceof Number number
                            ? number.longValue() : 0L,
                    call.get("remoteNumber") instanceof String remoteNumber ? remoteNumber : "")) {
                incoming.add(call);
            }
        }
        // Each blocked call is marked seen so it can never be scheduled for auto answer, any
        // pending auto answer for it is dropped, and then it is rejected. Every call map is
        // expected to carry a non-null String callId.
        for (Map<String, Object> call : incoming) {
            String id = (String) call.get("callId");
            service.autoAnswerState.seenCallIds.add(id);
            if (id.equals(service.autoAnswerState.pendingCallId)) {
                service.autoAnswerState.pendingCallId = null;
            }
            NorveLixEngine.rejectCall(id);
        }
        int recordPermission = ContextCompat.checkSelfPermission(
                service, android.Manifest.permission.RECORD_AUDIO);
        boolean keyguardLocked =
                ((KeyguardManager) service.getSystemService("keyguard")).isKeyguardLocked();
        boolean boundAutoAnswerWork;
        // True only while inCall and the audio mode is neither IN_CALL nor RINGTONE; with no audio
        // manager the lookup value is null, which is not in the list, so the result is true.
        if (inCall) {
            AudioManager audioManager = NorveLixAudio.audioManager;
            boundAutoAnswerWork = !Arrays.asList(AudioManager.MODE_IN_CALL, AudioManager.MODE_RINGTONE)
                    .contains(audioManager != null ? Integer.valueOf(audioManager.getMode()) : null);
        } else {
            boundAutoAnswerWork = false;
        }
        boolean headsetConnected = NorveLixAudio.isHeadsetConnected();
        // elapsedRealtime is used so deadlines are unaffected by wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        // Snapshot of the settings revision; a pending auto answer scheduled under a different
        // revision is cancelled below.
        long revision = CallSettingsStore.revision;
        Set<String> seen = service.autoAnswerState.seenCallIds;
        List<String> activeIds = new ArrayList<>(calls.size());
        for (Map<String, Object> call : calls) {
            activeIds.add((String) call.get("callId"));
        }
        Collection<String> activeSet = CollectionsKt.toSet(activeIds);
        // Ids of ended calls are pruned from the seen set, and a pending auto answer whose call is
        // gone is dropped.
        seen.retainAll(activeSet);
        if (!activeSet.contains(service.autoAnswerState.pendingCallId)) {
            service.autoAnswerState.pendingCallId = null;
        }
        // Auto answer is considered only when exactly one call exists; with zero or two or more
        // calls firstCall is null and allowed is false.
        Map<String, Object> firstCall = calls.size() == 1 ? calls.get(0) : null;
        String firstId = firstCall == null ? null
                : firstCall.get("callId") instanceof String callIdValue ? callIdValue : null;
        long accountId = firstCall != null && firstCall.get("accountId") instanceof Number accountNumber
                ? accountNumber.longValue() : 0L;
        // With no single call the policy is loaded for account 0, but allowed is false in that
        // case anyway.
        IncomingPolicy firstPolicy = CallSettingsStore.getAccountSettings(accountId).toPolicy();
        // The headset clause passes when neither a headset is required nor the route is "headset",
        // or when a headset is connected: requireHeadset false with route "speaker" passes without
        // a headset, while route "headset" with none connected fails.
        boolean allowed = firstCall != null
                && accountId > 0L
                && Boolean.TRUE.equals(firstCall.get("incoming"))
                && Integer.valueOf(1).equals(firstCall.get("state"))
                && !Boolean.TRUE.equals(firstCall.get("observer"))
                && boundAutoAnswerWork
                && !keyguardLocked
                && recordPermission == PackageManager.PERMISSION_GRANTED
                && firstPolicy.autoAnswer
                && (!firstPolicy.requireHeadset && !"headset".equals(firstPolicy.route)
                || headsetConnected)
                && !CallSettingsStore.rejectsCallAt(accountId,
                firstCall.get("remoteNumber") instanceof String firstRemote ? firstRemote : "");
        // A pending auto answer is cancelled when the conditions no longer hold, a different call
        // is now the single call, or the settings revision has changed.
        if (service.autoAnswerState.pendingCallId != null
                && (!allowed
                || !service.autoAnswerState.pendingCallId.equals(firstId)
                || service.autoAnswerState.revision != revision)) {
            service.autoAnswerState.pendingCallId = null;
        }
        // Only a call not seen on an earlier sync can be scheduled, so a call that was not allowed
        // when it first appeared, or whose schedule was cancelled, is never scheduled again. For
        // example a delay of 3 seconds at now 10000 gives a deadline of 13000.
        if (firstId != null && !seen.contains(firstId) && allowed) {
            service.autoAnswerState.pendingCallId = firstId;
            service.autoAnswerState.pendingDeadline = firstPolicy.delay * 1000L + now;
            service.autoAnswerState.revision = revision;
        }
        // Marking ids seen only after the check lets a call's first sync schedule it.
        seen.addAll(activeSet);
        // A pending auto answer becomes due once its delay has passed.
        String dueId = service.autoAnswerState.pendingCallId;
        // The pending id is taken and cleared in one step, so each scheduled auto answer is
        // attempted at most once.
        if (dueId != null && now >= service.autoAnswerState.pendingDeadline) {
            service.autoAnswerState.pendingCallId = null;
        } else {
            dueId = null;
        }
        if (dueId != null) {
            // A fresh snapshot is taken because the rejects above may have changed the engine's
            // call list since the start of this sync.
            List<Map<String, Object>> currentCalls = engine.callsSnapshot();
            Map<String, Object> currentCall =
                    currentCalls.size() == 1 ? currentCalls.get(0) : null;
            boolean stillRinging =
                    currentCall != null
                            && dueId.equals(currentCall.get("callId"))
                            && Integer.valueOf(1).equals(currentCall.get("state"));
            if (!stillRinging || !inCall) {
                dueId = null;
            } else {
                // The cast expects accountId on the current call to be a Number.
                IncomingPolicy currentPolicy =
                        CallSettingsStore.getAccountSettings(
                                ((Number) currentCall.get("accountId")).longValue()).toPolicy();
                String route = currentPolicy.route;
                boolean routeReady;
                // Any Throwable while routing counts as not ready; the call is then left ringing
                // and, since the pending id is already cleared, is not retried.
                try {
                    AudioManager audioManager = NorveLixAudio.audioManager;
                    if (audioManager == null
                            || route.equals("headset") && !NorveLixAudio.isHeadsetConnected()) {
                        routeReady = false;
                    } else {
                        // Call preparation starts before the route is chosen.
                        NorveLixAudio.INSTANCE.beginCallPreparation();
                        if (route.equals("speaker")) {
                            NorveLixAudio.INSTANCE.setSpeakerphone(true);
                            routeReady = true;
                        } else if (route.equals("headset")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                AudioDeviceInfo headset = null;
                                // On API 31 and later, the first available communication device
                                // whose type is in headsetTypes is chosen. Readiness follows
                                // the result of setCommunicationDevice.
                                for (AudioDeviceInfo info : audioManager.getAvailableCommunicationDevices()) {
                                    if (NorveLixAudio.headsetTypes.contains(info.getType())) {
                                        headset = info;
                                        break;
                                    }
                                }
                                routeReady = headset != null
                                        && audioManager.setCommunicationDevice(headset);
                            } else {
                                // Before API 31 the speaker is turned off and Bluetooth SCO is
                                // started only if an SCO output exists; the route counts as ready
                                // either way, so a wired headset needs no setup.
                                audioManager.setSpeakerphoneOn(false);
                                for (AudioDeviceInfo info
                                        : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                                    if (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                                        audioManager.startBluetoothSco();
                                        NorveLixAudio.ready = true;
                                        audioManager.setBluetoothScoOn(true);
                                        break;
                                    }
                                }
                                routeReady = true;
                            }
                        } else {
                            // Any other route value needs no preparation.
                            routeReady = true;
                        }
                    }
                } catch (Throwable e) {
                    routeReady = false;
                }
                if (routeReady) {
                    // The ringtone stops before answering; with the tone option a 150 ms beep at
                    // volume 70 plays on the voice stream and the generator is handed to a delayed
                    // task after 300 ms.
                    service.stopRingtone();
                    if (currentPolicy.tone) {
                        try {
                            ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70);
                            generator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                            new Handler(Looper.getMainLooper())
                                    .postDelayed(new DispatchTask2(16, generator), 300L);
                        } catch (Throwable ignored) {
                        }
                    }
                    // Status 0 is taken as success; any other status clears dueId so the call
                    // becomes eligible for display and ringing below.
                    int answer = NorveLixEngine.answerCall(dueId, Boolean.FALSE);
                    if (answer != 0) dueId = null;
                    Log.i("NorveLixPush", "Auto answer requested status=" + answer);
                } else {
                    dueId = null;
                }
            }
        } else {
            dueId = null;
        }
        // The most recent ringing call that is neither blocked nor being auto answered.
        Map<String, Object> displayCall = null;
        ListIterator<Map<String, Object>> reverseIterator = calls.listIterator(calls.size());
        while (reverseIterator.hasPrevious()) {
            Map<String, Object> candidate = reverseIterator.previous();
            // The contains check uses map equality, so calls rejected above are excluded, as is a
            // call whose auto answer was just requested.
            if (Boolean.TRUE.equals(candidate.get("incoming"))
                    && Integer.valueOf(1).equals(candidate.get("state"))
                    && !incoming.contains(candidate)
                    && !Objects.equals(candidate.get("callId"), dueId)) {
                displayCall = candidate;
                break;
            }
        }
        if (displayCall != null) {
            String id = (String) displayCall.get("callId");
            // Including the caller in the key means a name that arrives later reposts the
            // notification: id "a" with no remote gives key "a", and once remote is "Bob" the key
            // "a:Bob" differs and notify runs again.
            String caller = displayCall.get("remote") instanceof String remote
                    ? remote
                    : service.defaultCallerName;
            String notificationKey =
                    displayCall.get("remote") == null
                            ? id
                            : id + ":" + caller;
            // A real ringing call ends the push wake window.
            service.wakeUntil = 0;
            if (inCall) {
                service.notificationManager.cancel(7101);
                service.shownNotificationKey = "";
            } else if (!Objects.equals(service.shownNotificationKey, notificationKey)) {
                service.shownNotificationKey = notificationKey;
                service.notificationManager.notify(
                        7101,
                        service.buildIncomingNotification(id, caller));
                Log.i("NorveLixPush", "Incoming SIP call notification shown");
            }
            // stopRingtone clears ringingCallId, so the new id has to be assigned after it. A call
            // that was declined or is already ringing is left alone.
            if (!Objects.equals(service.declinedCallId, id)
                    && !Objects.equals(service.ringingCallId, id)) {
                service.stopRingtone();
                service.ringingCallId = id;
                AudioManager audio = (AudioManager) service.getSystemService("audio");
                // Ringing happens only in normal ringer mode; in silent or vibrate mode the id is
                // still recorded, so later syncs do not try again.
                if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    service.ringtone = RingtoneManager.getRingtone(
                            service, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                    if (service.ringtone != null) {
                        service.ringtone.setAudioAttributes(
                                new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                        .build());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            RingtoneCompat.setPlaybackFlags(service.ringtone);
                        }
                        service.ringtone.play();
                    }
                }
            }
        } else {
            // No call to display, so any ringtone is stopped.
            service.stopRingtone();
            // Keep the notification during the wake window while no call has arrived yet.
            if (service.wakeUntil == 0
                    || SystemClock.elapsedRealtime() > service.wakeUntil
                    || !calls.isEmpty()) {
                service.notificationManager.cancel(7101);
                service.shownNotificationKey = "";
                service.lastPushCallId = "";
                service.wakeUntil = 0;
            }
            // After a pushed call ends while in a call with the relay active, the handoff is
            // requested once per wake, and only after the wake window has closed.
            if (inCall
                    && NorveLixEngine.pushRelayActive
                    && !service.callEndedSent
                    && calls.isEmpty()
                    && service.wakeUntil == 0) {
                service.callEndedSent = true;
                ByoPushManager.requestForegroundHandoff(
                        4, service.getApplicationContext(), "push-call-ended");
            }
        }
        // The idle timer runs only while there is no call work, no call in progress, and sync or a
        // push is pending. For example, the first idle sync at t sets idleSince to t, and a later
        // idle sync after t+3000 ms triggers the stop; any non-idle sync resets both fields.
        boolean activeCallWork =
                !calls.isEmpty()
                        || service.wakeUntil > SystemClock.elapsedRealtime();
        boolean pendingSyncWork = SyncScheduler.syncActive
                || ByoPushManager.hasPendingPush;
        if (!activeCallWork && !inCall && pendingSyncWork) {
            if (service.idleSince == 0) {
                service.idleSince = SystemClock.elapsedRealtime();
            } else if (SystemClock.elapsedRealtime() - service.idleSince > 3_000
                    && !service.backgroundStopPending) {
                service.backgroundStopPending = true;
                // With a push pending, the stop is delegated to the handoff; otherwise an engine
                // task is queued and the service stops itself at once.
                if (ByoPushManager.hasPendingPush) {
                    ByoPushManager.dispatchHandoff(
                            service.getApplicationContext(),
                            "background",
                            new HandoffCallback(service, 0));
                } else {
                    NorveLixEngine.executor.execute(new EngineTask(18));
                    service.stopping = true;
                    foregroundRunning = false;
                    service.stopSelf();
                }
            }
        } else {
            service.idleSince = 0;
            service.backgroundStopPending = false;
        }
    }

    /**
     * A null callId builds the placeholder shown during a push wake: the caller as title, a
     * connecting message as text and no call actions. A real id gives an "Incoming Call" title
     * with the caller as text and a call style carrying answer and decline actions.
     */
    public final Notification buildIncomingNotification(String callId, String caller) {
        PendingIntent showIntent = buildCallPendingIntent(callId, false);
        NotificationBuilder builder = new NotificationBuilder(this, "norvelix_incoming");
        builder.notification.icon = R.drawable.ic_notification;
        builder.contentTitle = NotificationBuilder.truncateText(
                callId == null ? caller : "Incoming Call");
        builder.contentText = NotificationBuilder.truncateText(
                callId == null ? "Connecting incoming call" : caller);
        // ARGB color with full alpha.
        builder.color = 0xFFF0F8FF;
        builder.category = Notification.CATEGORY_CALL;
        builder.priority = Notification.PRIORITY_MAX;
        builder.visibility = Notification.VISIBILITY_PUBLIC;
        // Asks the system to show the notification immediately rather than deferring it for a
        // foreground service.
        builder.foregroundServiceBehavior = Notification.FOREGROUND_SERVICE_IMMEDIATE;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        // Reposts under id 7101 update the content without alerting again.
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.contentIntent = showIntent;
        // The full-screen intent and high-priority flag are used only while no call is in
        // progress.
        if (!inCall) {
            builder.fullScreenIntent = showIntent;
            builder.setFlag(Notification.FLAG_HIGH_PRIORITY, true);
        }
        if (callId != null) {
            // The decline action targets this service with the "decline" action, which
            // onStartCommand handles; request code 7104 keeps it separate from the activity
            // intents.
            PendingIntent decline = PendingIntent.getService(
                    this, 7104,
                    new Intent(this, NorveLixCallService.class)
                            .setAction("decline")
                            .putExtra("callId", callId),
                    PendingIntent.FLAG_IMMUTABLE
                            | PendingIntent.FLAG_UPDATE_CURRENT);
            // A null or blank caller is replaced so the call style always has a name for the
            // person.
            if (caller == null || StringsKt.isBlank(caller)) {
                caller = "Unknown caller";
            }
            PersonBuilder person = new PersonBuilder();
            person.name = caller;
            PendingIntent answer = buildCallPendingIntent(callId, true);
            Objects.requireNonNull(decline, "declineIntent is required");
            CallStyle style = new CallStyle();
            if (TextUtils.isEmpty(caller)) {
                Preconditions.reject("person must have a non-empty a name");
                return null;
            }
            style.callType = 1;
            style.person = person;
            style.answerIntent = answer;
            style.declineIntent = decline;
            builder.setStyle(style);
        }
        return builder.build();
    }

    /**
     * The answer and show intents use request codes 7103 and 7102 so both can exist at once;
     * FLAG_UPDATE_CURRENT refreshes the callId extra when an intent is reused for a new call.
     */
    public final PendingIntent buildCallPendingIntent(String callId, boolean answer) {
        return PendingIntent.getActivity(
                this, answer ? 7103 : 7102,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setAction(answer ? "answerIncoming" : "showIncoming")
                        .putExtra("callId", callId),
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it.
        if (!promoteToForeground()) return START_NOT_STICKY;
        if (NorveLixEngine.isResetPending()) return START_NOT_STICKY;
        // Only a ringing call with the matching id is declined; recording it in declinedCallId
        // stops syncCallState from ringing it again.
        if ("decline".equals(intent == null ? null : intent.getAction())) {
            String callId = intent.getStringExtra("callId") == null
                            ? ""
                            : intent.getStringExtra("callId");
            List<Map<String, Object>> calls = NorveLixEngine.INSTANCE.callsSnapshot();
            for (Map<String, Object> call : calls) {
                if (Objects.equals(call.get("callId"), callId)
                        && Integer.valueOf(1).equals(call.get("state"))) {
                    declinedCallId = callId;
                    stopRingtone();
                    NorveLixEngine.rejectCall(callId);
                    return START_NOT_STICKY;
                }
            }
            return START_NOT_STICKY;
        }
        String pushCallId = intent == null ? null : intent.getStringExtra("pushCallId");
        // A missing, blank or repeated push id is ignored, which dedupes redelivered wakes.
        if (pushCallId == null
                || StringsKt.isBlank(pushCallId)
                || pushCallId.equals(lastPushCallId)) {
            return START_NOT_STICKY;
        }
        int profileId = intent.getIntExtra("relayProfileId", 0);
        // A positive profile id marks a relay account, whose wake is dropped unless its hosted
        // status is ENABLED.
        if (profileId > 0 && ByoPushManager.getHostedStatus(
                        getApplicationContext(), profileId) != HostedStatus.ENABLED) {
            Log.i("NorveLixPush", "Ignoring queued BYO call wake for an unavailable account");
            return START_NOT_STICKY;
        }
        // The id is recorded only after the filters pass, so a rejected wake does not block a
        // later delivery of the same id.
        lastPushCallId = pushCallId;
        defaultCallerName = intent.getStringExtra("caller") == null
                ? "Incoming call"
                : intent.getStringExtra("caller");
        // The wake window lasts 40 s and the wake lock 45 s, outlasting it by 5 s; any earlier
        // lock is released first so at most one is held.
        wakeUntil = SystemClock.elapsedRealtime() + 40_000;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = ((PowerManager) getSystemService("power"))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NorveLix:IncomingWake");
        wakeLock.acquire(45_000);
        String host = intent.getStringExtra("relayHost") == null
                ? ""
                : intent.getStringExtra("relayHost");
        String token = intent.getStringExtra("relayToken") == null
                ? ""
                : intent.getStringExtra("relayToken");
        // The relay path needs a profile id, host and token; any missing piece falls back to the
        // hosted path, which waits for a SIP INVITE.
        if (profileId > 0 && host.length() > 0 && token.length() > 0) {
            Context appContext = getApplicationContext();
            NorveLixEngine.INSTANCE.start(appContext);
            NorveLixEngine.executor.execute(
                    new RelayConnectTask(appContext, profileId, host, token));
            Log.i("NorveLixPush", "BYO call wake service started; connecting to relay");
        } else {
            Context appContext = getApplicationContext();
            NorveLixEngine.INSTANCE.start(appContext);
            NorveLixEngine.executor.execute(new EngineTask(16));
            Log.i("NorveLixPush", "Hosted call wake service started; awaiting SIP INVITE");
            if (!inCall) {
                // Any account with do-not-disturb active suppresses the placeholder notification.
                boolean dndActive;
                try {
                    // A missing database or any error while reading it counts as no
                    // do-not-disturb, so the placeholder is posted.
                    File file = new File(getApplicationContext().getFilesDir(),
                            "norvelix/norvelix-v2.sqlite3");
                    if (!file.exists()) {
                        dndActive = false;
                    } else {
                        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
                                file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
                            boolean active = false;
                            search:
                            for (AccountCallSettings settings
                                    : CallSettingsStore.loadAccountSettings(database).values()) {
                                IncomingPolicy policy = settings.toPolicy();
                                long currentTime = System.currentTimeMillis();
                                // dndUntil 0 means indefinite; otherwise DND lasts until that
                                // wall-clock millisecond. Any enabled rule counts as active
                                // regardless of its contents, and the labeled break leaves both
                                // loops.
                                if (policy.dndEnabled
                                        && (policy.dndUntil == 0L || currentTime < policy.dndUntil)) {
                                    active = true;
                                    break;
                                }
                                for (DndRule rule : policy.dndRules) {
                                    if (rule.enabled) {
                                        active = true;
                                        break search;
                                    }
                                }
                            }
                            dndActive = active;
                        }
                    }
                } catch (Throwable e) {
                    dndActive = false;
                }
                if (!dndActive) {
                    notificationManager.notify(
                            7101,
                            buildIncomingNotification(null, defaultCallerName));
                }
            }
        }
        // Each accepted wake allows one new call-ended handoff.
        callEndedSent = false;
        return START_NOT_STICKY;
    }

    /**
     * Clears the ringing id as well, so the next displayed call starts a new ringtone.
     */
    public final void stopRingtone() {
        if (ringtone != null) ringtone.stop();
        ringtone = null;
        ringingCallId = "";
    }

    @Override
    public final void onDestroy() {
        foregroundRunning = false;
        handler.removeCallbacksAndMessages(null);
        NetworkMonitor monitor = networkMonitor;
        if (monitor != null) {
            NetworkMonitorState state = monitor.state;
            // The monitor state's generation counter is bumped and its pending value and scheduled
            // flag cleared; a listener still awaiting a result is answered with TRUE before the
            // flag is reset.
            state.generation++;
            state.pendingValue = null;
            state.scheduled = false;
            if (state.awaitingResult) {
                state.listener.onResult(Boolean.TRUE);
            }
            state.awaitingResult = false;
            // Unregistering only when registered avoids touching a callback that was never added;
            // errors are ignored during teardown.
            if (monitor.registered) {
                try {
                    monitor.connectivityManager.unregisterNetworkCallback(monitor.networkCallback);
                } catch (Throwable ignored) {
                }
                monitor.registered = false;
            }
        }
        notificationManager.cancel(7101);
        stopRingtone();
        NorveLixAudio.ringingTimer.cancel();
        // The audio module's session list is emptied and its proximity lock released, since no
        // service remains to drive them.
        NorveLixAudio.callSessions = Collections.EMPTY_LIST;
        if (NorveLixAudio.proximityLock != null) {
            NorveLixAudio.proximityLock.release();
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        instance = null;
        super.onDestroy();
    }
}
