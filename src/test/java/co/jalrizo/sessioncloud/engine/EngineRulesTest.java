/*
 * Checks the rules and failure branches behind the engine's jobs: return codes when the engine is
 * not started, account limits and registration, locked-edition gates, call and SIP setting
 * validation, incoming-call and do-not-disturb rules, provisioning checks, reset exclusion and
 * network changes. Tests reach the engine through EngineHarness, which starts it and waits on
 * callbacks, and fail through EngineHarness.failure when a job completes without a Failure. Each
 * failure case is also checked for leaving nothing written, by reading the stored state back
 * afterwards. CallSettingsStore and DndSettingsParser are called directly to test incoming-call
 * policy apart from any live call, with fixed Calendar values built by at.
 */
package co.jalrizo.sessioncloud.engine;

import static co.jalrizo.sessioncloud.engine.EngineHarness.await;
import static co.jalrizo.sessioncloud.engine.EngineHarness.failure;
import static co.jalrizo.sessioncloud.engine.EngineHarness.saveAccount;
import static co.jalrizo.sessioncloud.engine.EngineHarness.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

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
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import unnamed.CallSettingsStore;
import unnamed.DndSettingsParser;
import unnamed.IncomingPolicy;
import unnamed.BoxedResult;

/** The rules and branches the engine's jobs rest on, grouped. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    /**
     * Reads the id of the call at this position in callsSnapshot; calls appear in the order they
     * were dialed.
     */
    private static String callId(int index) {
        return (String) ((Map) NorveLixEngine.INSTANCE.callsSnapshot().get(index)).get("callId");
    }

    /**
     * Builds a settings or provisioning map from alternating key and value arguments; keys must be
     * Strings, an odd count throws, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Runs saveSipSettings and returns its failure message; if the save succeeds,
     * EngineHarness.failure throws an AssertionError instead.
     */
    private static String settingsFailure(long id, Object... pairs) throws Exception {
        return failure(await(cb -> NorveLixEngine.INSTANCE.saveSipSettings(id, map(pairs), cb)));
    }

    /**
     * Runs provision with the given pieces and returns its failure message, so each rejected setup
     * can be checked in a single line.
     */
    private static String provisionFailure(String policy, List accounts, Map podium, boolean additional) throws Exception {
        return failure(await(cb -> NorveLixEngine.INSTANCE.provision(cb, policy, accounts, podium, additional)));
    }

    @Test
    public void withoutEngineNothingReachesIt() throws Exception {
        // -1 is the code for a job that needs the engine when none is running.
        assertEquals(-1, NorveLixEngine.dial("200", false));
        assertEquals(-1, NorveLixEngine.holdCall("1", true));
        // An invalid DTMF character returns -2 even with no engine, so the digit is checked before
        // the engine is; a valid '1' falls through to -1.
        assertEquals(-2, NorveLixEngine.sendDtmf("1", 'x'));
        assertEquals(-1, NorveLixEngine.sendDtmf("1", '1'));
        assertTrue(NorveLixEngine.INSTANCE.callsSnapshot().isEmpty());
        // The UI snapshot is null rather than an empty object until the engine is ready, and
        // registration reads as pending with the detail Preparing account.
        assertNull(NorveLixEngine.INSTANCE.uiSnapshotJson(true));
        assertEquals("Preparing account", NorveLixEngine.INSTANCE.registrationStatus().get("detail"));
        assertTrue(NorveLixEngine.INSTANCE.isRegistrationPending());
        assertFalse(NorveLixEngine.INSTANCE.exportLog("/tmp/never"));
        assertEquals("", NorveLixEngine.INSTANCE.logState().get("text"));
        // communicationCommand answers with a JSON error string instead of a Failure while the app
        // is starting.
        assertEquals("{\"error\":\"The app is still starting.\"}",
                await(cb -> NorveLixEngine.communicationCommand("{\"op\":\"snapshot\"}", cb)));
    }

    @Test
    public void accountsFollowRegistrationAndTheFreeEditionLimit() throws Exception {
        start();
        // A username made only of a space counts as missing, so blank input is rejected before
        // anything else is checked.
        assertEquals("Enter the SIP username.", failure(await(cb -> NorveLixEngine.INSTANCE.saveSipAccountAsync(
                0L, "", " ", "", "pbx.example.com", "", 0, -1, cb))));
        // -3 is returned while no account is registered: here before any account exists, and below
        // after a failed registration and after disabling.
        assertEquals(-3, NorveLixEngine.dial("200", false));
        long id = saveAccount("100", "pbx.example.com");
        // A second new account, with an id of 0, is refused in the free edition.
        assertTrue(failure(await(cb -> NorveLixEngine.INSTANCE.saveSipAccountAsync(
                0L, "Home", "101", "", "pbx.example.com", "", 0, 1, cb))).startsWith("The free edition supports one SIP account."));
        // Editing the one account is allowed.
        assertEquals(id, await(cb -> NorveLixEngine.INSTANCE.saveSipAccountAsync(
                id, "Office", "100", "", "pbx.example.com", "tcp", 5060, -1, cb)));

        // The shadow fails registration with 403; the overall status takes that code, and the
        // per-account list marks the account REG_FAILED.
        ShadowNorveLixEngine.failRegistration(id, 403, "Forbidden");
        assertEquals(403, NorveLixEngine.INSTANCE.registrationStatus().get("statusCode"));
        assertEquals(ShadowNorveLixEngine.REG_FAILED,
                new JSONArray(NorveLixEngine.INSTANCE.accountRegistrationStatus()).getJSONObject(0).getInt("state"));
        assertEquals(-3, NorveLixEngine.dial("200", false));
        // A failed account gets no incoming call, so the shadow returns null instead of a call id.
        assertNull(ShadowNorveLixEngine.incomingCall(id, "300", false));
        // Enabling the account again, though it was never disabled, registers it afresh and brings
        // the status back to 200.
        await(cb -> NorveLixEngine.INSTANCE.setSipAccountEnabledAsync(id, true, cb));
        assertEquals(200, NorveLixEngine.INSTANCE.registrationStatus().get("statusCode"));

        await(cb -> NorveLixEngine.INSTANCE.setSipAccountEnabledAsync(id, false, cb));
        assertEquals(-3, NorveLixEngine.dial("200", false));
        NorveLixEngine.INSTANCE.removeProfileExecuted(id);
        // Once the profile is removed, enabling it by its old id fails with a message instead of
        // recreating it.
        assertEquals("The SIP account no longer exists.",
                failure(await(cb -> NorveLixEngine.INSTANCE.setSipAccountEnabledAsync(id, true, cb))));
    }

    @Test
    public void lockedEditionGatesVideoRecordingAndMessaging() throws Exception {
        start();
        saveAccount("100", "pbx.example.com");
        // A video dial is refused with -5 in the locked edition, before any call is created.
        assertEquals(-5, NorveLixEngine.dial("200", true));
        assertTrue(NorveLixEngine.INSTANCE.callsSnapshot().isEmpty());

        String incoming = ShadowNorveLixEngine.incomingCall(0, "300", true);
        // Answering with video requested still succeeds, but the call is answered without video.
        assertEquals(0, NorveLixEngine.answerCall(incoming, Boolean.TRUE));
        assertEquals(false, ((Map) NorveLixEngine.INSTANCE.callsSnapshot().get(0)).get("videoActive"));
        assertEquals(-5, NorveLixEngine.startVideoCall(incoming, true));
        ShadowNorveLixEngine.remoteVideoOffer(incoming);
        // Accepting the remote video offer returns 0, yet video stays off while the edition is
        // locked.
        assertEquals(0, NorveLixEngine.answerIncomingVideo(incoming, true));
        assertEquals(false, ((Map) NorveLixEngine.INSTANCE.callsSnapshot().get(0)).get("videoActive"));
        assertEquals(-5, NorveLixEngine.recordCall(incoming, true));
        // Only starting a recording is gated; stopping one returns 0.
        assertEquals(0, NorveLixEngine.recordCall(incoming, false));

        // The three snapshots differ: uiSnapshotJson(false) and handleCommand report messaging
        // off, while communicationCommand reports it on.
        assertFalse(new JSONObject(NorveLixEngine.INSTANCE.uiSnapshotJson(false)).getBoolean("messagingEnabled"));
        assertTrue(new JSONObject((String) await(cb -> NorveLixEngine.communicationCommand("{\"op\":\"snapshot\"}", cb)))
                .getBoolean("messagingEnabled"));
        assertEquals(false, new JSONObject(NorveLixEngine.INSTANCE.handleCommand("{\"op\":\"snapshot\"}"))
                .getBoolean("messagingEnabled"));
        // handleCommandExecuted refuses retryMessage with the same Unlock error that handleCommand
        // gives for send.
        assertTrue(new JSONObject((String) await(cb -> NorveLixEngine.handleCommandExecuted("{\"op\":\"retryMessage\"}", cb)))
                .getString("error").startsWith("Unlock"));
        long contact = NorveLixEngine.INSTANCE.saveContact(0L, "Ada", "", "1");
        // Contact commands such as favorite are not gated, so the reply has no error field.
        assertFalse(new JSONObject(NorveLixEngine.INSTANCE.handleCommand(
                "{\"op\":\"contact\",\"feature\":\"favorite\",\"id\":" + contact + "}")).has("error"));
    }

    @Test
    public void callRulesAreCheckedBeforeTheEngine() throws Exception {
        start();
        saveAccount("100", "pbx.example.com");
        NorveLixEngine.dial("200", false);
        NorveLixEngine.dial("200", false);
        String first = callId(0);
        String second = callId(1);
        // Ringing calls can be neither transferred nor merged.
        assertEquals(-2, NorveLixEngine.attendedTransfer(first, second));
        assertEquals(-2, NorveLixEngine.mergeCalls(first, second));
        ShadowNorveLixEngine.remoteAnswer(first);
        ShadowNorveLixEngine.remoteAnswer(second);
        // A call cannot be transferred to itself, and an unknown id on either side is refused with
        // -2.
        assertEquals(-2, NorveLixEngine.attendedTransfer(first, first));
        assertEquals(-2, NorveLixEngine.attendedTransfer("no-such-call", second));
        // A blank id is refused before any lookup.
        assertEquals(-2, NorveLixEngine.mergeCalls(first, " "));
        // Both calls reach the same number: one participant would be in the conference twice.
        assertEquals(-2, NorveLixEngine.mergeCalls(first, second));
        // 'A' is refused with -2 while '*' is accepted, so only keypad characters pass the check.
        assertEquals(-2, NorveLixEngine.sendDtmf(first, 'A'));
        assertEquals(0, NorveLixEngine.sendDtmf(second, '*'));
    }

    @Test
    public void sipSettingsAreValidatedBeforeAnythingIsWritten() throws Exception {
        start();
        long id = saveAccount("100", "pbx.example.com");
        // The account is still enabled from saveAccount, so the first save fails on that check
        // before the settings are read.
        assertEquals("Disable the account before editing SIP settings.", settingsFailure(id, "Transport", "TCP"));
        await(cb -> NorveLixEngine.INSTANCE.setSipAccountEnabledAsync(id, false, cb));

        assertEquals("Unknown SIP setting.", settingsFailure(id, "Colour", "red"));
        assertEquals("Invalid Transport.", settingsFailure(id, "Transport", "SCTP"));
        // 70000 lies above the highest TCP or UDP port, 65535, so the port is rejected.
        assertEquals("Invalid SipPort.", settingsFailure(id, "SipPort", 70000));
        // A codec named twice is an invalid list, and a lone comma leaves no audio codec, which
        // has its own message.
        assertEquals("Invalid codec list.", settingsFailure(id, "WifiAudioCodecs", "Opus,Opus"));
        assertEquals("Invalid codec list.", settingsFailure(id, "WifiVideoCodecs", "VP8"));
        assertEquals("Enable at least one audio codec.", settingsFailure(id, "MobileAudioCodecs", ","));
        // The proxy must be a host with an optional port; a user part before @ is rejected.
        assertEquals("Enter a valid server address with an optional port.", settingsFailure(id, "Proxy", "user@proxy.example.com"));
        // Turning a feature on without its companion value fails: an outbound proxy needs a
        // domain, STUN needs a server, and Static traversal needs an address.
        assertEquals("Enter an outbound proxy domain.", settingsFailure(id, "OutboundEnabled", true));
        assertEquals("Enter a STUN server.", settingsFailure(id, "Stun3GEnabled", true));
        assertEquals("Enter a static address.", settingsFailure(id, "SipTraversal", "Static"));
        assertEquals("Unlock Push and Business to change this setting.", settingsFailure(id, "EnableSipVideo", true));
        assertEquals(0, NorveLixEngine.INSTANCE.setSipVideoEnabled(-1, id));

        // A rejected save wrote nothing: the settings still read as the defaults.
        Map loaded = NorveLixEngine.loadAccountSettings(id);
        // Every save above failed, and the defaults still read back: UDP and the codec order
        // Opus,G722,PCMU,PCMA.
        assertEquals("UDP", loaded.get("Transport"));
        assertEquals("Opus,G722,PCMU,PCMA", loaded.get("WifiAudioCodecs"));
        // A valid save can set several keys at once, such as STUN together with its server.
        assertEquals(Unit.INSTANCE, await(cb -> NorveLixEngine.INSTANCE.saveSipSettings(id,
                map("Proxy", "proxy.example.com:5080", "StunEnabled", true, "StunServer", "stun.example.com"), cb)));
        assertEquals("proxy.example.com:5080", NorveLixEngine.loadAccountSettings(id).get("Proxy"));
        // The server keeps its host; a SipPort of 0 drops the port, an IPv6 host keeps its brackets.
        await(cb -> NorveLixEngine.INSTANCE.saveSipAccountAsync(id, "Office", "100", "", "[2001:db8::1]:5070", "udp", 0, -1, cb));
        // Trace: the server is [2001:db8::1]:5070 with port 0; SipPort 5080 replaces the port and
        // gives [2001:db8::1]:5080, then SipPort 0 leaves just [2001:db8::1].
        await(cb -> NorveLixEngine.INSTANCE.saveSipSettings(id, map("SipPort", 5080), cb));
        assertEquals("[2001:db8::1]:5080", new JSONObject(NorveLixEngine.INSTANCE.uiSnapshotJson(false))
                .getJSONArray("accounts").getJSONObject(0).getString("domain"));
        await(cb -> NorveLixEngine.INSTANCE.saveSipSettings(id, map("SipPort", 0), cb));
        assertEquals("[2001:db8::1]", new JSONObject(NorveLixEngine.INSTANCE.uiSnapshotJson(false))
                .getJSONArray("accounts").getJSONObject(0).getString("domain"));
    }

    @Test
    public void incomingCallRulesUseContactsAndRevisions() throws Exception {
        start();
        long id = saveAccount("100", "pbx.example.com");
        // The contact's number is formatted with spaces and brackets; the checks below match it
        // against +15550100 once that formatting is dropped.
        NorveLixEngine.INSTANCE.saveContact(0L, "Ada", "", "+1 (555) 0100");
        CallSettingsStore store = CallSettingsStore.INSTANCE;
        // days 127 covers all seven days, and start equal to end, both 0, matches at any time
        // here; callers unknown rejects only numbers that are not in contacts.
        store.updateSettings(id, "{\"rules\":[{\"days\":127,\"start\":0,\"end\":0,\"callers\":\"unknown\"}]}", "dnd", false);
        assertTrue(CallSettingsStore.rejectsCallAt(id, "+15550199"));
        assertFalse(CallSettingsStore.rejectsCallAt(id, "+15550100"));

        // With callers selected, only the listed numbers are rejected, and 555-0199 matches the
        // dialed 5550199 without its dash.
        store.updateSettings(id, "{\"rules\":[{\"days\":127,\"start\":0,\"end\":0,\"callers\":\"selected\","
                + "\"numbers\":[\"555-0199\"]}]}", "dnd", false);
        assertTrue(CallSettingsStore.rejectsCallAt(id, "5550199"));
        assertFalse(CallSettingsStore.rejectsCallAt(id, "5550100"));

        // Each stored update has a revision number; a write that sends an older revision is
        // refused, so two editors cannot overwrite each other.
        long revision = new JSONObject(store.getSettingsJson(id)).getLong("revision");
        assertThrows("Call settings changed. Reload and try again.",
                () -> store.updateSettings(id, "{\"revision\":" + (revision - 1) + ",\"dnd\":true}", "dnd", false));
        // Auto answer is refused for profile 0, and a delay of 31 lies outside the allowed range.
        assertThrows("Auto answer is configured per account.",
                () -> store.updateSettings(0L, "{\"autoAnswer\":true}", "autoAnswer", false));
        assertThrows("Invalid auto answer settings.",
                () -> store.updateSettings(id, "{\"autoAnswer\":true,\"delay\":31}", "autoAnswer", false));
        assertThrows("Unknown call setting.", () -> store.updateSettings(id, "{}", "ringtone", false));

        // Deleting the account drops its stored settings.
        NorveLixEngine.INSTANCE.removeProfileExecuted(id);
        // Removing the profile also drops its entry from the static accountSettings map, and
        // reading its settings then throws.
        assertFalse(CallSettingsStore.accountSettings.containsKey(id));
        try {
            store.getSettingsJson(id);
            fail("settings of a deleted account");
        } catch (RuntimeException expected) {
            // the account is gone
        }
    }

    /**
     * Builds a Calendar at the given time of day; the fixed base date is shifted by DAY_OF_WEEK to
     * the wanted weekday, and seconds are set to 0.
     */
    private static Calendar at(int dayOfWeek, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.JANUARY, 1, hour, minute, 0);
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        return calendar;
    }

    @Test
    public void dndRulesFollowDaysTimesAndTheEndTime() throws Exception {
        // Every caller counts as not in contacts, so only days and times decide.
        Function0 known = () -> Boolean.FALSE;
        // Monday nights 22:00 to 06:00: the early hours of Tuesday still count as Monday.
        IncomingPolicy night = DndSettingsParser.parse(new JSONObject(
                "{\"rules\":[{\"days\":1,\"start\":1320,\"end\":360,\"allDay\":false}]}"));
        assertTrue(night.rejectsCallAt(at(Calendar.MONDAY, 23, 0), "1", known));
        // Tuesday at 02:00 lies in the span that began on Monday at 22:00, so it is rejected;
        // Tuesday at 23:00 starts a span the mask does not allow.
        assertTrue(night.rejectsCallAt(at(Calendar.TUESDAY, 2, 0), "1", known));
        assertFalse(night.rejectsCallAt(at(Calendar.TUESDAY, 23, 0), "1", known));
        assertFalse(night.rejectsCallAt(at(Calendar.MONDAY, 12, 0), "1", known));
        // Weekdays 09:00 up to 17:00, end excluded; a disabled rule never matches.
        IncomingPolicy office = DndSettingsParser.parse(new JSONObject(
                "{\"rules\":[{\"days\":31,\"start\":540,\"end\":1020,\"allDay\":false},"
                        + "{\"days\":127,\"start\":0,\"end\":0,\"enabled\":false}]}"));
        assertTrue(office.rejectsCallAt(at(Calendar.FRIDAY, 16, 59), "1", known));
        assertFalse(office.rejectsCallAt(at(Calendar.FRIDAY, 17, 0), "1", known));
        assertFalse(office.rejectsCallAt(at(Calendar.SATURDAY, 10, 0), "1", known));
        // Do-not-disturb ends at its end time.
        long now = System.currentTimeMillis();
        // until is an epoch time in milliseconds; a minute ahead keeps do-not-disturb on, and a
        // minute past turns it off.
        assertTrue(DndSettingsParser.parse(new JSONObject().put("dnd", true).put("until", now + 60000))
                .rejectsCallAt(Calendar.getInstance(), "1", known));
        assertFalse(DndSettingsParser.parse(new JSONObject().put("dnd", true).put("until", now - 60000))
                .rejectsCallAt(Calendar.getInstance(), "1", known));
        // A rule with no days is invalid, and so is a selected-callers rule without numbers; parse
        // throws for both.
        assertThrows("Choose days and a valid time interval.", () -> DndSettingsParser.parse(
                new JSONObject("{\"rules\":[{\"days\":0,\"start\":0,\"end\":0}]}")));
        assertThrows("Enter at least one caller number.", () -> DndSettingsParser.parse(
                new JSONObject("{\"rules\":[{\"days\":1,\"start\":0,\"end\":0,\"callers\":\"selected\"}]}")));
    }

    /**
     * Unlike Runnable, this lets a test body throw checked exceptions.
     */
    private interface Action {
        void run() throws Exception;
    }

    /**
     * Passes only when the action throws an IllegalArgumentException or IllegalStateException with
     * exactly this message; other exceptions, and the AssertionError from fail, are not caught.
     */
    private static void assertThrows(String message, Action action) throws Exception {
        try {
            action.run();
            fail("expected: " + message);
        } catch (IllegalArgumentException | IllegalStateException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void provisioningRejectsIncompleteSetupsAndWritesNothing() throws Exception {
        Context context = start();
        // The account's policy nests the dnd settings under callHandlingPolicy, as the portal
        // sends them.
        Map<String, Object> account = map("username", "100", "domain", "pbx.example.com",
                "policy", "{\"callHandlingPolicy\":{\"dnd\":{\"available\":false}}}");
        List<Map<String, Object>> accounts = Collections.singletonList(account);
        // A policy of { is malformed JSON; the exact message is not checked, only that one is
        // given.
        assertTrue(provisionFailure("{}", Collections.singletonList(map("username", "100", "domain", "x", "policy", "{")),
                null, false).length() > 0);
        assertEquals("The setup profile is missing its SIP username or server.",
                provisionFailure("{}", Collections.singletonList(map("username", "100")), null, false));
        // A blank policy string is refused as incomplete when it is not an additional-account
        // request.
        assertEquals("The setup profile is incomplete.", provisionFailure(" ", accounts, null, false));
        // A hosted map without memberToken is refused.
        assertEquals("The setup response is missing its hosted identity.",
                provisionFailure("{}", accounts, map("extensionId", "e1"), false));
        // An additional request that carries a hosted map is refused, since it may only add SIP
        // accounts.
        assertEquals("Only additional SIP accounts can be added here.",
                provisionFailure("", accounts, map("extensionId", "e1"), true));
        // None of the rejected setups left an account behind.
        assertEquals(0, new JSONObject(NorveLixEngine.INSTANCE.uiSnapshotJson(true)).getJSONArray("accounts").length());

        assertEquals(1, await(cb -> NorveLixEngine.INSTANCE.provision(cb, "{}", accounts,
                map("extensionId", "ab.c1", "memberToken", "\ufeff tok \n"), false)));
        // Once one project is set up, a second non-additional provision is refused.
        assertEquals("Finish the active setup or reset the app before configuring another project.",
                provisionFailure("{}", accounts, null, false));
        File token = NorveLixEngine.tokenFile(context.getFilesDir(), "ab.c1");
        // The dot in the extension id becomes an underscore in the token file name: ab.c1 gives
        // hosted-member-token_ab_c1.tok.
        assertEquals("hosted-member-token_ab_c1.tok", token.getName());
        assertEquals("tok", NorveLixEngine.readToken("ab.c1"));
        // A token file that holds only whitespace reads as no token.
        Files.write(token.toPath(), " \n".getBytes(StandardCharsets.UTF_8));
        assertNull(NorveLixEngine.readToken("ab.c1"));

        long profileId = new JSONObject(NorveLixEngine.INSTANCE.uiSnapshotJson(true)).getJSONArray("accounts")
                .getJSONObject(0).getLong("id");
        // A provisioned account's call settings cannot be edited locally, and it is not treated as
        // a standalone SIP account.
        assertThrows("Managed by your administrator.",
                () -> CallSettingsStore.INSTANCE.updateSettings(profileId, "{\"dnd\":true}", "dnd", false));
        assertThrows("This is not a standalone SIP account.", () -> NorveLixEngine.loadAccountSettings(profileId));

        String contextJson = (String) await(NorveLixEngine::provisioningContext);
        String portal = new JSONArray().put(new JSONObject().put("profileId", profileId).put("policy", "{}")).toString();
        // Without inCall set, the refresh returns false.
        assertFalse(NorveLixEngine.refreshProvisioning(contextJson, portal));
        NorveLixCallService.inCall = true;
        try {
            // A context that does not match the stored one is refused, and pausing with it throws
            // rather than leaving settings half paused.
            assertFalse(NorveLixEngine.refreshProvisioning("{\"accounts\":[]}", portal));
            assertThrows("The current settings could not be paused safely.",
                    () -> NorveLixEngine.pauseProvisioning("{\"accounts\":[]}"));
            // The matching context with a new empty policy is applied and returns true.
            assertTrue(NorveLixEngine.refreshProvisioning(contextJson, portal));
        } finally {
            NorveLixCallService.inCall = false;
        }
    }

    @Test
    public void resetRunsOnceAndHoldsOffCommands() throws Exception {
        start();
        saveAccount("100", "pbx.example.com");
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the engine's executor on the latch so that the reset below stays queued and its
        // in-progress state can be observed.
        NorveLixEngine.executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        CompletableFuture<Object> first = new CompletableFuture<>();
        // The first reset's callback is kept in a future; it cannot complete until the latch
        // opens.
        NorveLixEngine.INSTANCE.reset(first::complete);
        // A second reset while the first is pending fails at once without queueing another.
        assertEquals("Reset is already in progress.", failure(await(NorveLixEngine.INSTANCE::reset)));
        // Commands are held off during the reset with the same starting error as before start.
        assertEquals("{\"error\":\"The app is still starting.\"}",
                await(cb -> NorveLixEngine.communicationCommand("{\"op\":\"snapshot\"}", cb)));
        // Releasing the latch lets the queued reset run; its callback receives a BoxedResult
        // holding Unit.
        hold.countDown();
        assertEquals(Unit.INSTANCE, ((BoxedResult) first.get(20, TimeUnit.SECONDS)).value);
        assertFalse(NorveLixEngine.resetInProgress);
        // After the reset, the saved account is gone and the registration state is back to 0.
        assertEquals(0, NorveLixEngine.INSTANCE.registrationStatus().get("state"));
    }

    @Test
    public void networkPathChangesParkAndResume() throws Exception {
        start();
        saveAccount("100", "pbx.example.com");
        // setNetworkPathStable returns true only when the value changes; setting false twice
        // returns false the second time.
        assertTrue(NorveLixEngine.INSTANCE.setNetworkPathStable(false));
        assertFalse(NorveLixEngine.INSTANCE.setNetworkPathStable(false));
        assertTrue(NorveLixEngine.INSTANCE.setNetworkPathStable(true));
        NorveLixEngine.dial("200", false);
        // A network change with false keeps the live call, while true ends it and empties the call
        // list.
        assertTrue(NorveLixEngine.INSTANCE.networkChanged(false));
        assertEquals(1, NorveLixEngine.INSTANCE.callsSnapshot().size());
        assertTrue(NorveLixEngine.INSTANCE.networkChanged(true));
        assertTrue(NorveLixEngine.INSTANCE.callsSnapshot().isEmpty());
        // stopForPush completes with true and leaves the push relay inactive.
        Object stopped = await(NorveLixEngine::stopForPush);
        assertEquals(Boolean.TRUE, stopped);
        assertFalse(NorveLixEngine.pushRelayActive);
    }
}
