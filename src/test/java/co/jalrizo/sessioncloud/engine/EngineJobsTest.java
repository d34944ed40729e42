/*
 * Drives each engine job through NorveLixEngine's public entry points on Robolectric, with one
 * test for each job. Each test first calls EngineHarness.start, which starts the engine and drains
 * its executor. EngineResetPlugin resets the engine shadows before each test, so no accounts,
 * calls or logs carry over. Most tests then save one SIP account so that calls and messages have a
 * registered line. Events from the far side, such as an answer, an incoming call, a message or a
 * hangup, are injected through ShadowNorveLixEngine. Results are read back through uiSnapshotJson,
 * callsSnapshot, registrationStatus and logState, and asynchronous jobs go through
 * EngineHarness.await, which waits up to 20 seconds for the callback.
 */
package co.jalrizo.sessioncloud.engine;

import static co.jalrizo.sessioncloud.engine.EngineHarness.await;
import static co.jalrizo.sessioncloud.engine.EngineHarness.saveAccount;
import static co.jalrizo.sessioncloud.engine.EngineHarness.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.NorveLixEngine;
import co.jalrizo.sessioncloud.ShadowNorveLixEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import unnamed.CallSettingsStore;

/** One test a job, each calling NorveLixEngine as the program does. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
    /**
     * Parses the full UI snapshot (the true argument) so tests can read its accounts, contacts,
     * recents and preferences arrays by key.
     */
    private static JSONObject snapshot() throws Exception {
        return new JSONObject(NorveLixEngine.INSTANCE.uiSnapshotJson(true));
    }

    /**
     * Finds a live call by id with a linear scan of callsSnapshot; the raw Map is used because the
     * snapshot holds untyped maps.
     */
    private static Map call(String callId) {
        for (Object call : NorveLixEngine.INSTANCE.callsSnapshot()) {
            if (callId.equals(((Map) call).get("callId"))) {
                return (Map) call;
            }
        }
        // A null result means the call is no longer in the snapshot, for example after it has
        // ended.
        return null;
    }

    @Test
    public void startMakesDatabaseAndSetsHandle() throws Exception {
        Context context = start();

        assertTrue(NorveLixEngine.isEngineReady());
        // The database sits under the app's files directory, and databasePath must hold its
        // absolute path so other code opens the same file.
        File db = new File(context.getFilesDir(), "norvelix/norvelix-v2.sqlite3");
        assertEquals(db.getAbsolutePath(), NorveLixEngine.databasePath);
        // Opened read-only and closed by try-with-resources, so the check cannot change or lock
        // the engine's database.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE name IN "
                     + "('SIPAccounts','Preferences','AndroidCallHandling','StandalonePolicy')", null)) {
            // Only these four table names are queried, so a count of 4 proves that each of them
            // exists.
            assertEquals(4, cursor.getCount());
        }
        // With no account saved yet, the registration state reads 0.
        assertEquals(0, NorveLixEngine.INSTANCE.registrationStatus().get("state"));
    }

    @Test
    public void sipAccountsRegisterWhileEnabled() throws Exception {
        start();
        // saveAccount passes enabled values, so registration happens as soon as the account is
        // saved.
        long id = saveAccount("100", "pbx.example.com");
        Map status = NorveLixEngine.INSTANCE.registrationStatus();
        assertEquals(ShadowNorveLixEngine.REG_REGISTERED, status.get("state"));
        assertEquals(200, status.get("statusCode"));
        JSONObject account = snapshot().getJSONArray("accounts").getJSONObject(0);
        assertEquals("100", account.getString("username"));
        // The account was saved with "udp", and the snapshot reports the transport in upper case.
        assertEquals("UDP", account.getString("transport"));

        assertEquals(Unit.INSTANCE, await(cb -> NorveLixEngine.INSTANCE.setSipAccountEnabledAsync(id, false, cb)));
        // Disabling the account drops its registration, so the status code falls from 200 to 0.
        assertEquals(0, NorveLixEngine.INSTANCE.registrationStatus().get("statusCode"));
        // A disabled account cannot be chosen for dialing out, and the job completes with a
        // Failure instead of throwing.
        assertTrue(EngineHarness.failure(await(cb -> NorveLixEngine.setActivePrivilegedExecuted(id, cb)))
                .startsWith("Unable to select the dial-out account"));

        await(cb -> NorveLixEngine.INSTANCE.setSipAccountEnabledAsync(id, true, cb));
        // Once the account is enabled again, the same selection succeeds and marks the account
        // active.
        assertEquals(Unit.INSTANCE, await(cb -> NorveLixEngine.setActivePrivilegedExecuted(id, cb)));
        assertTrue(snapshot().getJSONArray("accounts").getJSONObject(0).getBoolean("active"));
        assertEquals(200, NorveLixEngine.INSTANCE.registrationStatus().get("statusCode"));

        // Removing the only profile leaves the snapshot with no accounts and resets the
        // registration state to 0.
        NorveLixEngine.INSTANCE.removeProfileExecuted(id);
        assertEquals(0, snapshot().getJSONArray("accounts").length());
        assertEquals(0, NorveLixEngine.INSTANCE.registrationStatus().get("state"));
    }

    @Test
    public void placeAndControlCalls() throws Exception {
        start();
        saveAccount("100", "pbx.example.com");
        // A return of 0 means the dial was accepted; the new call is the first and only entry in
        // callsSnapshot.
        assertEquals(0, NorveLixEngine.dial("200", false));
        String outgoing = (String) ((Map) NorveLixEngine.INSTANCE.callsSnapshot().get(0)).get("callId");
        // States as traced in this test: 2 just after dialing, 3 once the far side answers, 4
        // while on hold and 1 for a ringing incoming call.
        assertEquals(2, call(outgoing).get("state"));
        ShadowNorveLixEngine.remoteAnswer(outgoing);
        assertEquals(3, call(outgoing).get("state"));

        assertEquals(0, NorveLixEngine.holdCall(outgoing, true));
        assertEquals(4, call(outgoing).get("state"));
        assertEquals(0, NorveLixEngine.holdCall(outgoing, false));
        assertEquals(0, NorveLixEngine.muteCall(outgoing, true));
        assertEquals(true, call(outgoing).get("microphoneMuted"));
        assertEquals(0, NorveLixEngine.sendDtmf(outgoing, '5'));
        assertEquals(0, NorveLixEngine.sendDtmf(outgoing, '#'));
        // Recording is refused with -5 in the locked edition, the same code that merging and
        // transferring return.
        assertEquals(-5, NorveLixEngine.recordCall(outgoing, true));

        // The incoming call arrives on profile 0 while the outgoing call is still up.
        String incoming = ShadowNorveLixEngine.incomingCall(0, "300", false);
        assertEquals(1, call(incoming).get("state"));
        assertEquals(0, NorveLixEngine.answerCall(incoming, null));
        assertEquals(3, call(incoming).get("state"));
        assertEquals(4, call(outgoing).get("state"));

        assertEquals(0, NorveLixEngine.endCall(incoming));
        // Forwarding also removes the call from the snapshot, so after ending one call and
        // forwarding the other, none are left.
        assertEquals(0, NorveLixEngine.forwardCall(outgoing, "400"));
        assertTrue(NorveLixEngine.INSTANCE.callsSnapshot().isEmpty());
    }

    @Test
    public void conferenceZrtpAndTransferCalls() throws Exception {
        start();
        saveAccount("100", "pbx.example.com");
        // Three separate calls are needed: the first and second for merge and split, and the first
        // and third for an attended transfer.
        for (String number : new String[]{"200", "300", "400"}) {
            NorveLixEngine.dial(number, false);
        }
        List calls = NorveLixEngine.INSTANCE.callsSnapshot();
        String first = (String) ((Map) calls.get(0)).get("callId");
        String second = (String) ((Map) calls.get(1)).get("callId");
        String third = (String) ((Map) calls.get(2)).get("callId");
        for (String id : new String[]{first, second, third}) {
            ShadowNorveLixEngine.remoteAnswer(id);
        }

        // Conference and transfer need the unlocked edition: while locked the engine answers -5.
        assertEquals(-5, NorveLixEngine.mergeCalls(first, second));
        assertEquals(-5, NorveLixEngine.splitConference(first));
        assertEquals(-5, NorveLixEngine.attendedTransfer(first, third));
        assertEquals(-5, NorveLixEngine.transferCall(second, "500"));
        // The refused operations leave all three calls in place.
        assertEquals(3, NorveLixEngine.INSTANCE.callsSnapshot().size());
        // ZRTP SAS verification is not gated by the edition, and the verified flag is kept in the
        // call's mediaSecurity map.
        assertEquals(0, NorveLixEngine.verifyZrtpSas(first, true, "a1b2"));
        assertEquals(true, ((Map) call(first).get("mediaSecurity")).get("sasVerified"));
    }

    @Test
    public void contactsAndGroups() throws Exception {
        start();
        // An id of 0 creates a new contact; the returned row id is then used to link the contact
        // to groups.
        long contact = NorveLixEngine.INSTANCE.saveContact(0L, "Ada", "Lovelace", "+4420");
        long group = NorveLixEngine.INSTANCE.saveGroup(0L, "Family");
        // Group membership is passed as a string of group ids; here it holds the single new group
        // id.
        assertEquals(0, NorveLixEngine.setContactGroups(contact, String.valueOf(group)));
        JSONObject saved = snapshot().getJSONArray("contacts").getJSONObject(0);
        assertEquals("Lovelace", saved.getString("lastName"));
        assertEquals("+4420", saved.getJSONArray("numbers").getJSONObject(0).getString("number"));
        assertEquals(String.valueOf(group), saved.getJSONArray("groups").getString(0));

        // saveContactFull takes the whole contact as JSON, with numbers as plain strings, and
        // returns a new id above the earlier one.
        long full = NorveLixEngine.INSTANCE.saveContactFull("{\"firstName\":\"Alan\",\"numbers\":[\"555\"]}");
        assertTrue(full > contact);
        // Deleting the group and the first contact leaves only the contact added by
        // saveContactFull, and the groups array is empty.
        assertEquals(0, NorveLixEngine.deleteGroup(group));
        assertEquals(0, NorveLixEngine.INSTANCE.deleteContact(contact));
        JSONArray contacts = snapshot().getJSONArray("contacts");
        assertEquals(1, contacts.length());
        assertEquals("Alan", contacts.getJSONObject(0).getString("firstName"));
        assertEquals(0, snapshot().getJSONArray("groups").length());

        // The remote phone book's identity.
        assertEquals(true, await(cb -> NorveLixEngine.savePhoneBookIdentityAsync(cb, "https://127.0.0.1:8443/pb", "u1", "ada")));
        // The stored identity comes back from remotePhoneBookContext as a JSON string that carries
        // the user id.
        assertEquals("u1", new JSONObject((String) await(NorveLixEngine::remotePhoneBookContext)).getString("userId"));
    }

    @Test
    public void recentCallsListAndDelete() throws Exception {
        start();
        saveAccount("100", "pbx.example.com");
        // Calls the far side never answers: an outgoing call ended locally and an incoming call
        // the far side hangs up while it is still ringing.
        NorveLixEngine.dial("200", false);
        NorveLixEngine.endCall((String) ((Map) NorveLixEngine.INSTANCE.callsSnapshot().get(0)).get("callId"));
        ShadowNorveLixEngine.remoteHangup(ShadowNorveLixEngine.incomingCall(0, "300", false));

        JSONArray recents = snapshot().getJSONArray("recents");
        assertEquals(2, recents.length());
        // The newest entry comes first: the unanswered incoming call is listed as missed, ahead of
        // the earlier outgoing call to 200.
        assertEquals("missed", recents.getJSONObject(0).getString("type"));
        assertEquals("200", recents.getJSONObject(1).getString("number"));
        // Deleting by the entry's id returns 0 and removes exactly one entry from the list.
        assertEquals(0, NorveLixEngine.INSTANCE.deleteRecentCall(recents.getJSONObject(0).getLong("id")));
        assertEquals(1, snapshot().getJSONArray("recents").length());
    }

    @Test
    public void messagesAndCommunicationCommands() throws Exception {
        start();
        long account = saveAccount("100", "pbx.example.com");
        // The shadow delivers a message from 200 on profile 0 and returns its stored id, which is
        // positive once it has been saved.
        long message = ShadowNorveLixEngine.incomingMessage(0, "200", "hello");
        assertTrue(message > 0);

        // The attention command gives the profile that has unread traffic and one conversation for
        // each peer, each with an unread count and a thread id.
        JSONObject attention = new JSONObject(NorveLixEngine.INSTANCE.handleCommand("{\"op\":\"attention\"}"));
        assertEquals(account, attention.getLong("profileId"));
        JSONObject conversation = attention.getJSONArray("conversations").getJSONObject(0);
        assertEquals("200", conversation.getString("peer"));
        assertEquals(1, conversation.getInt("unread"));
        // messageThread reads the messages by the thread id that the attention reply reported.
        JSONObject thread = new JSONObject(NorveLixEngine.INSTANCE.messageThread(conversation.getLong("threadId")));
        assertEquals("hello", thread.getJSONArray("messages").getJSONObject(0).getString("text"));

        // Sending is for the unlocked edition: the engine is not asked.
        assertTrue(new JSONObject(NorveLixEngine.INSTANCE.handleCommand("{\"op\":\"send\",\"peer\":\"200\",\"text\":\"hi\"}"))
                .getString("error").startsWith("Unlock"));
        // The same send through communicationCommand reaches the engine, reports sent and adds a
        // second message to the thread.
        Object reply = await(cb -> NorveLixEngine.communicationCommand("{\"op\":\"send\",\"peer\":\"200\",\"text\":\"hi\"}", cb));
        assertEquals("sent", new JSONObject((String) reply).getString("status"));
        assertEquals(2, new JSONObject(NorveLixEngine.INSTANCE.messageThread(conversation.getLong("threadId")))
                .getJSONArray("messages").length());
        // While locked, handleCommand's snapshot lists no conversations, even though the attention
        // reply above did.
        JSONObject locked = new JSONObject(NorveLixEngine.INSTANCE.handleCommand("{\"op\":\"snapshot\"}"));
        assertEquals(0, locked.getJSONArray("conversations").length());
    }

    @Test
    public void sipLogReadClearExport() throws Exception {
        Context context = start();
        // With these flags set, the SIP log is enabled; preferencesAreStored shows the log off
        // after a call with the same flags false.
        NorveLixEngine.INSTANCE.savePreferences(true, true, "en", "high", "auto", true, true, true);
        saveAccount("100", "pbx.example.com");
        NorveLixEngine.dial("200", false);

        Map log = NorveLixEngine.INSTANCE.logState();
        assertEquals(true, log.get("enabled"));
        // Dialing writes the outgoing INVITE into the log, addressed to the dialed number at the
        // account's domain.
        assertTrue(log.get("text").toString().contains("INVITE sip:200@pbx.example.com"));
        File export = new File(context.getCacheDir(), "sip-log-exports/sip.log");
        // The export goes to a file under the cache directory, and exportLog reports success with
        // true.
        assertTrue(NorveLixEngine.INSTANCE.exportLog(export.getPath()));
        // The export holds the log as it stands then (later engine work may add lines to it).
        assertTrue(new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8).startsWith(log.get("text").toString()));
        // Clearing empties the log text to an empty string.
        assertTrue(NorveLixEngine.INSTANCE.clearLog());
        assertEquals("", NorveLixEngine.INSTANCE.logState().get("text"));
    }

    @Test
    public void preferencesAreStored() throws Exception {
        start();
        // Arguments are positional; the snapshot shows them under keys such as Language and
        // TelecomMode, with the sound flags stored as 0 or 1.
        NorveLixEngine.INSTANCE.savePreferences(false, false, "de", "low", "telecom", false, true, false);
        JSONObject preferences = snapshot().getJSONObject("preferences");
        assertEquals("de", preferences.getString("Language"));
        assertEquals("telecom", preferences.getString("TelecomMode"));
        assertEquals(0, preferences.getInt("IncomingCallSounds"));
        assertEquals(1, preferences.getInt("MessageSounds"));
        assertEquals(false, NorveLixEngine.INSTANCE.logState().get("enabled"));
    }

    @Test
    public void sipAndIncomingCallSettings() throws Exception {
        start();
        long id = saveAccount("100", "pbx.example.com");
        // SIP settings can only be saved while the account is disabled, so it is turned off first.
        await(cb -> NorveLixEngine.INSTANCE.setSipAccountEnabledAsync(id, false, cb));
        // Keys are setting names, and each value has the type that loadAccountSettings returns for
        // that key (a String for Transport, an Integer for SipPort).
        Map<String, Object> settings = new HashMap<>();
        settings.put("Transport", "TLS");
        settings.put("SipPort", 5061);
        settings.put("WifiAudioCodecs", "Opus,PCMU");
        assertEquals(Unit.INSTANCE, await(cb -> NorveLixEngine.INSTANCE.saveSipSettings(id, settings, cb)));
        LinkedHashMap loaded = NorveLixEngine.loadAccountSettings(id);
        assertEquals("TLS", loaded.get("Transport"));
        assertEquals(5061, loaded.get("SipPort"));
        assertEquals("Opus,PCMU", loaded.get("WifiAudioCodecs"));
        // A saved SipPort is appended to the account's server as host:port in the snapshot.
        assertEquals("pbx.example.com:5061", snapshot().getJSONArray("accounts").getJSONObject(0).getString("domain"));

        // A bare dnd flag turns on do-not-disturb for this account, so any caller, here 555, is
        // rejected.
        CallSettingsStore.INSTANCE.updateSettings(id, "{\"dnd\":true}", "dnd", false);
        assertTrue(new JSONObject(CallSettingsStore.INSTANCE.getSettingsJson(id)).getBoolean("dnd"));
        assertTrue(CallSettingsStore.rejectsCallAt(id, "555"));
    }

    @Test
    public void provisioningAppliesAndRefreshes() throws Exception {
        Context context = start();
        // One provisioned account: the policy is a JSON string, and the hosted map carries the
        // extension id and member token the engine stores.
        Map<String, Object> account = new HashMap<>();
        account.put("username", "100");
        account.put("domain", "pbx.example.com");
        account.put("password", "secret");
        account.put("policy", "{\"dnd\":false}");
        Map<String, Object> hosted = new HashMap<>();
        hosted.put("extensionId", "ext-1");
        hosted.put("memberToken", "token-1");
        hosted.put("extension", "100");
        Object applied = await(cb -> NorveLixEngine.INSTANCE.provision(cb, "{\"project\":\"p\"}",
                Collections.singletonList(account), hosted, false));
        // The callback reports how many accounts were applied, here 1.
        assertEquals(1, applied);
        // The member token is kept on disk under the extension id and read back by readToken.
        assertEquals("token-1", NorveLixEngine.readToken("ext-1"));
        JSONObject snapshot = snapshot();
        assertEquals("ext-1", snapshot.getJSONArray("hostedProfiles").getJSONObject(0).getString("extensionId"));

        Map<String, Object> second = new HashMap<>(account);
        second.put("username", "101");
        // Adding a second account needs true for the last argument, an empty policy and no hosted
        // map; it adds account 101 beside 100.
        assertEquals(1, await(cb -> NorveLixEngine.INSTANCE.provision(cb, "", Collections.singletonList(second), null, true)));
        // The context JSON lists both accounts with their profile ids; it is passed back to
        // refreshProvisioning below.
        String contextJson = (String) await(NorveLixEngine::provisioningContext);
        JSONArray accounts = new JSONObject(contextJson).getJSONArray("accounts");
        assertEquals(2, accounts.length());

        // A refresh needs the app in front (the call service's inCall) and the unchanged context.
        NorveLixCallService.inCall = true;
        try {
            long profileId = accounts.getJSONObject(0).getLong("profileId");
            // The portal reply is a JSON array keyed by profile id that carries a new policy and a
            // new domain.
            String portal = new JSONArray().put(new JSONObject().put("profileId", profileId)
                    .put("policy", "{\"callHandlingPolicy\":{\"dnd\":{\"enabled\":true}}}").put("domain", "pbx2.example.com")).toString();
            // The first refresh applies the change and returns true; repeating it with the same
            // data changes nothing and returns false.
            assertTrue(NorveLixEngine.refreshProvisioning(contextJson, portal));
            assertFalse(NorveLixEngine.refreshProvisioning(contextJson, portal));
            // The new policy's dnd rule now rejects callers on this profile, and the domain is
            // replaced.
            assertTrue(CallSettingsStore.rejectsCallAt(profileId, "555"));
            assertEquals("pbx2.example.com", snapshot().getJSONArray("accounts").getJSONObject(0).getString("domain"));
        } finally {
            // Cleared in finally because inCall is a static field and would otherwise leak into
            // later tests.
            NorveLixCallService.inCall = false;
        }
    }

    @Test
    public void resetEmptiesAccountStorage() throws Exception {
        start();
        saveAccount("100", "pbx.example.com");
        NorveLixEngine.INSTANCE.saveContact(0L, "Ada", "", "1");
        // reset is passed as the callback-taking call and completes with Unit when done.
        assertEquals(Unit.INSTANCE, await(NorveLixEngine.INSTANCE::reset));
        JSONObject snapshot = snapshot();
        assertEquals(0, snapshot.getJSONArray("accounts").length());
        assertEquals(0, snapshot.getJSONArray("contacts").length());
        // The in-progress flag is cleared once reset finishes, so later commands are no longer
        // held off.
        assertFalse(NorveLixEngine.resetInProgress);
    }
}
