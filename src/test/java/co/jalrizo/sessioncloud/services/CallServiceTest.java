/*
 * Drives NorveLixCallService through a Robolectric ServiceController, starting it as the activity
 * does or with push-wake extras. Against calls raised by the shadowed engine, it checks
 * notifications, the ringtone, auto-answer, stopping itself and network handling. setUp resets the
 * static flags the service reads, stores a push token and starts the engine. It then inserts one
 * enabled account straight into the engine database, reloads the call settings, and registers a
 * default ringtone and a ring volume so that ringing can be observed. Time moves only through
 * tick, so every delay in the service is tested by stepping the main looper's clock.
 */
package co.jalrizo.sessioncloud.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import co.jalrizo.sessioncloud.MainActivity;
import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.NorveLixEngine;
import co.jalrizo.sessioncloud.ShadowNorveLixEngine;
import unnamed.CallSettingsStore;
import unnamed.SyncScheduler;

/** J16: NorveLixCallService, started as MainActivity or a push starts it. */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    private Application app;
    private NotificationManager nm;
    /**
     * Row id of the inserted account; passed to the shadowed engine and to CallSettingsStore.
     */
    private long account;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        nm = app.getSystemService(NotificationManager.class);
        // Both flags are static and set by some tests, so they are cleared here and again in
        // tearDown.
        NorveLixCallService.inCall = false;
        SyncScheduler.syncActive = false;
        app.getSharedPreferences("norvelix_push", 0).edit().putString("fcmToken", "fcm-test").commit();
        NorveLixEngine.INSTANCE.start(app);
        // Start work on the executor must finish before the engine database is opened below.
        NorveLixEngine.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(NorveLixEngine.databasePath, null,
                SQLiteDatabase.OPEN_READWRITE)) {
            ContentValues v = new ContentValues();
            v.put("Config", 0);
            v.put("Username", "me");
            v.put("Domain", "sip.localhost");
            v.put("AccountEnabled", 1);
            account = db.insertOrThrow("SIPAccounts", null, v);
        }
        // Reloaded after the direct insert, so the store reads the database again and sees the new
        // account.
        CallSettingsStore.INSTANCE.reload();
        // The device's default ringtone, as the media player finds it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A non-zero ring volume, so ringing is not ruled out by a silent ring stream.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    @After
    public void tearDown() {
        // instance is static; a service a test left running is torn down here so the next test
        // starts without it.
        if (NorveLixCallService.instance != null) NorveLixCallService.instance.onDestroy();
        NorveLixCallService.inCall = false;
        SyncScheduler.syncActive = false;
    }

    /** MainActivity's start: a plain startService with no action. */
    private ServiceController<NorveLixCallService> startFromActivity() {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1; later commands in a test
        // use start ids 2 and 3.
        return Robolectric.buildService(NorveLixCallService.class, new Intent(app, NorveLixCallService.class))
                .create().startCommand(0, 1);
    }

    private static void tick(long seconds) {
        // idleFor moves the paused main looper's clock forward and runs every task due within that
        // span, which is how the service's posted delays fire.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    private static Map<String, Object> call(String id) {
        // Returns the entry whose callId matches, or null once the engine no longer lists the
        // call; entries are cast to string-keyed maps.
        for (Map<String, Object> c : (List<Map<String, Object>>) NorveLixEngine.INSTANCE.callsSnapshot()) {
            if (id.equals(c.get("callId"))) return c;
        }
        return null;
    }

    /** J16 job: the service runs in the foreground; a ringing call gets Answer/Decline, full screen and the ringtone. */
    @Test
    public void incomingCallNotifiesRingsAndDeclines() {
        ServiceController<NorveLixCallService> controller = startFromActivity();
        NorveLixCallService service = controller.get();
        // 7100 is the ongoing service notification; the incoming call notification uses 7101
        // below.
        assertEquals(7100, shadowOf(service).getLastForegroundNotificationId());
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("norvelix_service", ongoing.getChannelId());
        assertEquals("Connecting calls", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        String id = ShadowNorveLixEngine.incomingCall(account, "+15550123", false);
        // The service reacts on the main looper, so one second is run before the incoming
        // notification is looked up.
        tick(1);
        Notification n = shadowOf(nm).getNotification(7101);
        assertNotNull(n);
        assertEquals("norvelix_incoming", n.getChannelId());
        assertEquals(call(id).get("remote"), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent fullScreen = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals("showIncoming", fullScreen.getAction());
        assertEquals(id, fullScreen.getStringExtra("callId"));
        Intent answer = shadowOf(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class))
                .getSavedIntent();
        // Answer opens MainActivity with answerIncoming and the call id, instead of answering from
        // inside the service.
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("answerIncoming", answer.getAction());
        assertEquals(id, answer.getStringExtra("callId"));
        assertEquals(id, service.ringingCallId);
        assertTrue(service.ringtone.isPlaying());

        // The user taps Decline: Android delivers the decline PendingIntent to the service.
        Intent decline = shadowOf(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class))
                .getSavedIntent();
        // Delivered as start id 2, the decline ends the call and drops the ringtone at once; the
        // notification only disappears after another tick.
        controller.withIntent(decline).startCommand(0, 2);
        assertNull(call(id));
        assertNull(service.ringtone);
        tick(1);
        assertNull(shadowOf(nm).getNotification(7101));
    }

    /** A caller blocked by do-not-disturb is rejected, never shown, never rung, never auto-answered. */
    @Test
    public void blockedCallerIsRejectedUnseen() throws Exception {
        // Do-not-disturb is on before the service starts, so it applies to the first call the
        // service sees.
        CallSettingsStore.INSTANCE.updateSettings(account, "{\"dnd\":true}", "dnd", true);
        NorveLixCallService service = startFromActivity().get();
        String id = ShadowNorveLixEngine.incomingCall(account, "+15550999", false);
        tick(1);
        assertNull(call(id));
        assertNull(shadowOf(nm).getNotification(7101));
        assertNull(service.ringtone);
        // Written with equals, not assertNull, so it holds whether pendingCallId is null or names
        // another call.
        assertFalse(id.equals(service.autoAnswerState.pendingCallId));
    }

    /** Auto-answer: with the UI up and the account's policy on, the call is answered after its delay, not before. */
    @Test
    public void autoAnswerWaitsForDelay() throws Exception {
        // Auto-answer on with a 3 second delay and no tone.
        CallSettingsStore.INSTANCE.updateSettings(account, "{\"autoAnswer\":true,\"delay\":3,\"tone\":false}",
                "autoAnswer", true);
        // Set to true as the UI-up condition that auto-answer needs.
        NorveLixCallService.inCall = true;
        NorveLixCallService service = startFromActivity().get();
        String id = ShadowNorveLixEngine.incomingCall(account, "+15550777", false);
        tick(1);
        assertEquals(id, service.autoAnswerState.pendingCallId);
        // At 1 s the call is pending and still in state 1.
        assertEquals(1, call(id).get("state"));
        tick(3);
        // By 4 s in total the 3 s delay has run out: state 3 shows the call answered, and the
        // pending id is cleared.
        assertEquals(3, call(id).get("state"));
        assertNull(service.autoAnswerState.pendingCallId);
    }

    /** Push wake: placeholder for the caller during the 40 s window, duplicates ignored, gone when the window ends. */
    @Test
    public void pushWakeWindowShowsPlaceholderUntilItEnds() {
        // A push wake carries pushCallId and the caller name; the caller becomes the placeholder's
        // title, and a wake lock is held.
        Intent wake = new Intent(app, NorveLixCallService.class).putExtra("pushCallId", "w-1").putExtra("caller", "Dana");
        ServiceController<NorveLixCallService> controller =
                Robolectric.buildService(NorveLixCallService.class, wake).create().startCommand(0, 1);
        NorveLixCallService service = controller.get();
        Notification n = shadowOf(nm).getNotification(7101);
        assertEquals("Dana", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(service.wakeLock.isHeld());
        long until = service.wakeUntil;
        tick(5);
        controller.withIntent(wake).startCommand(0, 2);
        // The same pushCallId five seconds later counts as a duplicate: wakeUntil keeps its first
        // deadline, so the window is not extended.
        assertEquals(until, service.wakeUntil);
        // A relay wake for a profile that is not an enabled account is ignored.
        controller.withIntent(new Intent(wake).putExtra("pushCallId", "w-2").putExtra("relayProfileId", 999)
                .putExtra("relayHost", "relay.localhost").putExtra("relayToken", "t")).startCommand(0, 3);
        // lastPushCallId still names w-1, so the relay wake for profile 999 was dropped before it
        // could replace it.
        assertEquals("w-1", service.lastPushCallId);
        // 5 plus 36 gives 41 s, past the 40 s window begun at the first start, so the placeholder
        // is cancelled and lastPushCallId is cleared.
        tick(36);
        assertNull(shadowOf(nm).getNotification(7101));
        assertEquals("", service.lastPushCallId);
    }

    /** Idle in the background with hosted push registered: the service parks the engine and stops itself. */
    @Test
    public void idleServiceStopsWhenPushTakesOver() {
        NorveLixCallService service = startFromActivity().get();
        tick(5);
        // After 5 s with syncActive false the service keeps running.
        assertFalse(shadowOf(service).isStoppedBySelf());
        SyncScheduler.syncActive = true;
        tick(5);
        // Once syncActive is true, the next 5 s are enough for the service to stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Network monitor: a new default network pauses SIP, which resumes once the path has held. */
    @Test
    public void networkChangePausesThenResumesSip() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NorveLixCallService service = startFromActivity().get();
        tick(1);
        assertTrue(NorveLixEngine.networkPathStable);
        // The service's own callback is registered; the test calls it directly below.
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(service.networkMonitor.networkCallback));

        // The default network moves to Wi-Fi; Android reports it to the registered callback.
        Network wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        // The test builds a Wi-Fi network with its info, transport and interface name, and makes
        // it active, so the monitor finds a full default network when told about it.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).addNetwork(wifi, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        shadowOf(cm).setLinkProperties(wifi, link);
        // Calling onAvailable directly acts as Android reporting the new default network; idle()
        // then runs the work it posted.
        service.networkMonitor.networkCallback.onAvailable(wifi);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NorveLixEngine.networkPathStable);
        // pendingRoute is set to FALSE here rather than left null.
        assertEquals(Boolean.FALSE, service.networkMonitor.pendingRoute);
        // After 4 s the path has held long enough, and networkPathStable is true again, so SIP
        // resumes.
        tick(4);
        assertTrue(NorveLixEngine.networkPathStable);
    }
}
