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
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.concurrent.TimeUnit;

import co.jalrizo.sessioncloud.MainActivity;
import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.NorveLixEngine;
import co.jalrizo.sessioncloud.NorveLixMessagingService;

/** J17: pushes delivered by Firebase to NorveLixMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private Application app;
    private NotificationManager nm;
    private NorveLixMessagingService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        nm = app.getSystemService(NotificationManager.class);
        NorveLixCallService.inCall = false;
        service = Robolectric.buildService(NorveLixMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        if (NorveLixCallService.instance != null) NorveLixCallService.instance.onDestroy();
    }

    private void push(String... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(b));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void engineReady() throws Exception {
        NorveLixEngine.INSTANCE.start(RuntimeEnvironment.getApplication());
        NorveLixEngine.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    /** The call service the push started, built and started as Android would. */
    private ServiceController<NorveLixCallService> startedCallService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("call service not started", started);
        assertEquals(NorveLixCallService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(NorveLixCallService.class, started).create().startCommand(0, 1);
    }

    /** J17 job: a hosted call wake starts the call service, which shows the caller; its cancel takes it down. */
    @Test
    public void hostedCallWakeStartsCallServiceAndCancelEndsIt() throws Exception {
        push("scType", "call", "scCallId", "hc-1", "scCallerName", "Bob", "scCaller", "+15550100");
        ServiceController<NorveLixCallService> call = startedCallService();
        Notification placeholder = shadowOf(nm).getNotification(7101);
        assertNotNull(placeholder);
        assertEquals("Bob", placeholder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Connecting incoming call", placeholder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("hc-1", call.get().lastPushCallId);

        push("scType", "callCancel", "scCallId", "hc-1");
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("", call.get().lastPushCallId);
        assertNull(shadowOf(nm).getNotification(7101));
    }

    /** Message pushes: hosted ones notify and open the messages; XMPP and SIP ones stop at the licence check. */
    @Test
    public void messagePushesNotifyOrStopAtLicence() throws Exception {
        push("type", "hosted_message", "conversationId", "conv-7", "senderDisplayName", "Alice", "text", "See you at 5");
        Notification n = shadowOf(nm).getNotification("hosted:conv-7", "conv-7".hashCode() & 0x7fffffff);
        assertNotNull(n);
        assertEquals("hosted_messages", n.getChannelId());
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("See you at 5", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("showMessages", open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        engineReady();
        int before = shadowOf(nm).size();
        // Locked: the XMPP push and the BYO SIP MESSAGE push are dropped at FeatureFlags.isEnabled().
        push("xmpp", "true", "recipientJid", "me@xmpp.localhost", "senderJid", "ann@xmpp.localhost",
                "messageBody", "hello");
        push("sipId", "1", "text", "hi over SIP", "remoteAor", "Ann <sip:ann@sip.localhost>");
        assertEquals(before, shadowOf(nm).size());
        File queued = new File(app.getNoBackupFilesDir(), "sip-message-pushes");
        assertFalse(queued.exists());
    }

    /** BYO call wakes: only an enabled account, a relay host and token, and a fresh push start the service. */
    @Test
    public void byoCallWakeNeedsEnabledAccountAndFreshPush() throws Exception {
        engineReady();
        long enabled;
        long disabled;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(NorveLixEngine.databasePath, null,
                SQLiteDatabase.OPEN_READWRITE)) {
            ContentValues v = new ContentValues();
            v.put("Config", 0);
            v.put("AccountEnabled", 1);
            enabled = db.insertOrThrow("SIPAccounts", null, v);
            v.put("AccountEnabled", 0);
            disabled = db.insertOrThrow("SIPAccounts", null, v);
        }
        push("sipId", String.valueOf(disabled), "callId", "b-0", "puship", "relay.localhost", "pushToken", "tk");
        assertNull(shadowOf(app).getNextStartedService());
        Bundle stale = new Bundle();
        stale.putString("sipId", String.valueOf(enabled));
        stale.putString("callId", "b-1");
        stale.putString("puship", "relay.localhost");
        stale.putString("pushToken", "tk");
        stale.putLong("google.sent_time", System.currentTimeMillis() - 61_000);
        service.onMessageReceived(new RemoteMessage(stale));
        assertNull(shadowOf(app).getNextStartedService());

        push("sipId", String.valueOf(enabled), "callId", "b-2", "puship", "relay.localhost", "pushToken", "tk",
                "remoteUser", "carol");
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals("b-2", started.getStringExtra("pushCallId"));
        assertEquals("carol", started.getStringExtra("caller"));
        assertEquals((int) enabled, started.getIntExtra("relayProfileId", 0));
        assertEquals("relay.localhost", started.getStringExtra("relayHost"));
        assertEquals("tk", started.getStringExtra("relayToken"));
    }
}
