package co.jalrizo.sessioncloud.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.NorveLixEngine;
import co.jalrizo.sessioncloud.NorveLixMessagingService;
import standin.RelayServer;
import unnamed.ByoPushManager;
import unnamed.ResultPoster;
import unnamed.SyncScheduler;

/** J20: device registration, the push relay and message sync against the local server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private static RelayServer server;
    private Application app;
    private SSLSocketFactory savedFactory;
    private ProxySelector savedProxy;

    @Before
    public void setUp() throws Exception {
        if (server == null) server = RelayServer.start();
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        savedProxy = ProxySelector.getDefault();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        ProxySelector.setDefault(server.proxySelector());
        app = RuntimeEnvironment.getApplication();
        NorveLixCallService.inCall = false;
        SyncScheduler.registered = false;
        SyncScheduler.syncActive = false;
        NorveLixEngine.INSTANCE.start(app);
        NorveLixEngine.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.close();
        server = null;
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        ProxySelector.setDefault(savedProxy);
        SyncScheduler.registered = false;
        SyncScheduler.syncActive = false;
    }

    private static SQLiteDatabase db() {
        return SQLiteDatabase.openDatabase(NorveLixEngine.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** J20 job: a new push token is registered with the hosted API named by the hosted profile. */
    @Test
    public void newTokenRegistersDeviceWithHostedApi() throws Exception {
        try (SQLiteDatabase db = db()) {
            ContentValues v = new ContentValues();
            v.put("Active", 1);
            v.put("ExtensionId", "ext-1");
            v.put("ApiUrl", server.baseUrl() + "/api/");
            db.insertOrThrow("HostedProfiles", null, v);
        }
        // The member token the hosted sign-in left for that extension.
        File token = NorveLixEngine.tokenFile(NorveLixEngine.filesDir, "ext-1");
        token.getParentFile().mkdirs();
        Files.write(token.toPath(), "member-abc\n".getBytes(StandardCharsets.UTF_8));

        Robolectric.buildService(NorveLixMessagingService.class).create().get().onNewToken("fcm-new");
        SyncScheduler.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);

        JSONObject device = server.devices.get("member-abc");
        assertNotNull(device);
        assertEquals("fcm-new", device.getString("pushToken"));
        assertEquals("android", device.getString("platform"));
        assertEquals(app.getPackageName(), device.getString("appId"));
        assertEquals("fcm-new", app.getSharedPreferences("norvelix_push", 0).getString("fcmToken", null));
        assertTrue(SyncScheduler.registered);
        assertTrue(SyncScheduler.syncActive);
    }

    /** A licence check that finds no licence withdraws the device's profiles from the relay. */
    @Test
    public void unlicensedDeviceIsRemovedFromRelay() throws Exception {
        long profile;
        try (SQLiteDatabase db = db()) {
            ContentValues v = new ContentValues();
            v.put("Config", 0);
            v.put("AccountEnabled", 1);
            profile = db.insertOrThrow("SIPAccounts", null, v);
            // The columns the legacy import writes (LegacySettingsMigrator adds them when missing).
            db.execSQL("ALTER TABLE Config ADD COLUMN privatePush INTEGER");
            db.execSQL("ALTER TABLE Config ADD COLUMN pushserverIP TEXT");
            db.execSQL("INSERT INTO Config(Id, privatePush, pushserverIP) VALUES(1, 1, ?)",
                    new Object[]{RelayServer.RELAY_HOST});
        }
        app.getSharedPreferences("norvelix_push", 0).edit().putString("fcmToken", "fcm-dev").commit();
        server.registrations.put(String.valueOf(profile), "fcm-dev");

        ByoPushManager.onLicenseChecked(app, false);
        ByoPushManager.scheduler.submit(() -> { }).get(30, TimeUnit.SECONDS);

        List<JSONObject> calls = server.received("/parse/functions/UnregisterAllProfiles");
        assertEquals(1, calls.size());
        JSONObject body = new JSONObject(calls.get(0).getString("body"));
        assertEquals(profile, body.getJSONArray("identifiers").getLong(0));
        assertTrue(body.getBoolean("permanent"));
        assertFalse(server.registrations.containsKey(String.valueOf(profile)));
        assertFalse(ByoPushManager.hasPendingPush);
    }

    /** Taking an XMPP account back from the relay pulls what it held, hands it to the engine, and acknowledges it. */
    @Test
    public void foregroundHandoffPullsAndAcksHeldMessages() throws Exception {
        long xmpp;
        try (SQLiteDatabase db = db()) {
            ContentValues v = new ContentValues();
            v.put("Jid", "me@xmpp.localhost");
            xmpp = db.insertOrThrow("XmppProfiles", null, v);
        }
        // The record an earlier background handoff of that XMPP account left.
        app.getSharedPreferences("xmpp_account_handoff", 0).edit().putString("records",
                new JSONObject().put(String.valueOf(xmpp), new JSONObject().put("pushKey", "pk-1")
                        .put("host", RelayServer.RELAY_HOST).put("profileId", xmpp).put("revision", 5))
                        // and one of an XMPP account deleted since: the engine can't take its message
                        .put(String.valueOf(xmpp + 1), new JSONObject().put("pushKey", "pk-2")
                        .put("host", RelayServer.RELAY_HOST).put("profileId", xmpp + 1).put("revision", 5)).toString())
                .commit();
        server.deliverXmpp("pk-1", new JSONObject().put("id", "m-1").put("from", "ann@xmpp.localhost").put("body", "hi"));
        server.deliverXmpp("pk-2", new JSONObject().put("id", "m-2").put("from", "bo@xmpp.localhost").put("body", "yo"));

        ResultPoster.scheduleHandoff(app);
        ResultPoster.scheduler.submit(() -> { }).get(30, TimeUnit.SECONDS);

        JSONObject state = server.xmppStates.get("pk-1");
        assertNotNull(state);
        assertFalse(state.getBoolean("background"));
        assertEquals(xmpp, state.getLong("profileId"));
        assertTrue(state.getLong("revision") > 5);
        assertTrue(server.xmppInbox.get("pk-1").isEmpty());
        assertEquals(1, server.xmppInbox.get("pk-2").size());
        List<JSONObject> acks = server.received("/parse/functions/AckXmppPushMessages");
        assertEquals("m-1", new JSONObject(acks.get(0).getString("body")).getJSONArray("ids").getString(0));
        JSONObject held = new JSONObject(NorveLixEngine.INSTANCE.handleCommand(
                "{\"op\":\"attention\",\"profileId\":" + xmpp + "}")).getJSONArray("conversations").getJSONObject(0);
        assertEquals("ann@xmpp.localhost", held.getString("peer"));
        assertEquals("hi", held.getString("text"));
    }
}
