/*
 * Checks that each engine start, through the attention sync it queues, posts or cancels tagged
 * notifications to match what the engine currently reports: new messages per peer, missed calls
 * and unread voicemail per account. setUp inserts one enabled SIP account with messaging straight
 * into the engine database and polls twice. As a result, later notifications come only from events
 * the shadowed engine raises inside each test. Nothing appears until a poll runs, so every batch
 * of events is followed by poll before the notifications are read.
 */
package co.jalrizo.sessioncloud.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import co.jalrizo.sessioncloud.MainActivity;
import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.NorveLixEngine;
import co.jalrizo.sessioncloud.ShadowNorveLixEngine;
import unnamed.ByoPushManager;

/** J19: AttentionNotifier turns the engine's attention state into notifications each time it is polled. */
@RunWith(RobolectricTestRunner.class)
public class AttentionTest {
    private Application app;
    private NotificationManager nm;
    /**
     * Row id of the inserted SIPAccounts row; it is part of the message and voicemail tags.
     */
    private long account;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the notifier's posts reach the shadow NotificationManager that
        // text() reads from.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        nm = app.getSystemService(NotificationManager.class);
        // inCall is static and outlives a test; it is reset here and in tearDown so the true set
        // in seenAndFocusedAreCancelled cannot leak into other tests.
        NorveLixCallService.inCall = false;
        // The first poll starts the engine, so its database exists at databasePath before it is
        // opened read-write below.
        poll();
        // Opened without the create flag, so the open fails if the engine has not made the
        // database; try-with-resources closes it before the next poll.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(NorveLixEngine.databasePath, null,
                SQLiteDatabase.OPEN_READWRITE)) {
            ContentValues v = new ContentValues();
            v.put("Config", 0);
            v.put("Username", "me");
            v.put("Domain", "sip.localhost");
            v.put("AccountEnabled", 1);
            v.put("EnableSipIM", 1);
            // insertOrThrow returns the new row id and throws instead of returning -1 when the
            // insert fails.
            account = db.insertOrThrow("SIPAccounts", null, v);
        }
        poll(); // the first look only sets the baseline: history is not announced
    }

    @After
    public void tearDown() {
        NorveLixCallService.inCall = false;
    }

    /** Each engine start (MainActivity.onStart, a service) queues an attention sync; wait for it. */
    private void poll() throws Exception {
        NorveLixEngine.INSTANCE.start(app);
        // Order matters: the engine executor is drained first, then the push scheduler for work
        // handed to it, then the executor again for anything passed back, before any notification
        // is read.
        NorveLixEngine.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        ByoPushManager.scheduler.submit(() -> { }).get(20, TimeUnit.SECONDS);
        NorveLixEngine.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    private String text(String tag) {
        // Notifications are looked up by tag with id 0; a missing one fails with the tag as
        // message, and a missing EXTRA_TEXT would throw NullPointerException.
        Notification n = shadowOf(nm).getNotification(tag, 0);
        assertNotNull(tag, n);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** J19 job: a new message, a missed call and a voicemail each get their notification. */
    @Test
    public void newMessageMissedCallAndVoicemailNotify() throws Exception {
        ShadowNorveLixEngine.incomingMessage(account, "sip:ann@sip.localhost", "Lunch at noon?");
        ShadowNorveLixEngine.incomingMessage(account, "sip:cy@sip.localhost", "Running late");
        String id = ShadowNorveLixEngine.incomingCall(account, "+15550123", false);
        ShadowNorveLixEngine.remoteHangup(id);
        // Two messages from different peers, a call the remote side hangs up before any answer,
        // which shows as one missed call, and a voicemail count of 2 for the account.
        ShadowNorveLixEngine.voicemail(account, 2);
        poll();

        String messageTag = "attention:message:" + account + ":sip:ann@sip.localhost";
        assertEquals("Lunch at noon?", text(messageTag));
        // Listed after the newer conversation, the older new one is announced too.
        assertEquals("Running late", text("attention:message:" + account + ":sip:cy@sip.localhost"));
        Notification message = shadowOf(nm).getNotification(messageTag, 0);
        assertEquals("ann", message.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(message.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("showAttention", open.getAction());
        // Missed calls share one tag with no account part, while voicemail is tagged per account;
        // the texts carry the counts 1 and 2 raised above.
        assertEquals("1 missed call", text("attention:missed"));
        assertEquals("2 unread voicemail messages", text("attention:voicemail:" + account));
    }

    /** Reconciling: what the engine no longer reports (missed calls seen, the open conversation) is taken down. */
    @Test
    public void seenAndFocusedAreCancelled() throws Exception {
        ShadowNorveLixEngine.incomingMessage(account, "sip:bob@sip.localhost", "ping");
        String id = ShadowNorveLixEngine.incomingCall(account, "+15550124", false);
        ShadowNorveLixEngine.remoteHangup(id);
        poll();
        String messageTag = "attention:message:" + account + ":sip:bob@sip.localhost";
        assertNotNull(shadowOf(nm).getNotification(messageTag, 0));
        assertNotNull(shadowOf(nm).getNotification("attention:missed", 0));

        // After seeMissedCalls the engine no longer reports the missed call, so the next sync
        // cancels attention:missed.
        NorveLixEngine.INSTANCE.handleCommand("{\"op\":\"seeMissedCalls\"}");
        NorveLixCallService.inCall = true;
        // With inCall true and focus on bob's conversation, the new message from bob is not
        // announced and the earlier one for that peer is cancelled at the next poll.
        NorveLixEngine.INSTANCE.handleCommand("{\"op\":\"attentionFocus\",\"peer\":\"sip:bob@sip.localhost\"}");
        ShadowNorveLixEngine.incomingMessage(account, "sip:bob@sip.localhost", "ping again");
        poll();
        assertNull(shadowOf(nm).getNotification("attention:missed", 0));
        assertNull(shadowOf(nm).getNotification(messageTag, 0));
    }
}
