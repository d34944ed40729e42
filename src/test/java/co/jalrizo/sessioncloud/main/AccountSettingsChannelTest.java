/*
 * Drives MainActivity's account and settings channel methods through ChannelDriver and checks both
 * success values and the error codes and messages that come back. Each test builds its own
 * ChannelDriver, which launches MainActivity and drains the engine executor before the first call.
 * Account 1 is saved first because every later call names that id. The account() and map(...)
 * builders are shared from CallChannelTest.
 */
package co.jalrizo.sessioncloud.main;

import static co.jalrizo.sessioncloud.main.CallChannelTest.account;
import static co.jalrizo.sessioncloud.main.CallChannelTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.jalrizo.sessioncloud.ShadowNorveLixEngine;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsChannelTest {
    /** J4: save an account (one while locked), select, enable, registration status, delete. */
    @Test
    public void accountsAndRegistration() {
        ChannelDriver d = new ChannelDriver();
        // The first saved account gets id 1, which the rest of this test uses. Passing the reply's
        // toString as the assertion message puts the whole reply in any failure.
        ChannelDriver.Reply first = d.call("saveSipAccount", account());
        assertEquals(first.toString(), 1, first.value);
        // A second save is refused with sip_account_failed, and its message begins with the
        // free-edition one-account limit.
        ChannelDriver.Reply second = d.call("saveSipAccount", account());
        assertEquals("sip_account_failed", second.code);
        assertTrue(second.message.startsWith("The free edition supports one SIP account."));
        assertTrue(d.call("setActiveSipAccount", 1).isSuccess());
        // Id 0 gives invalid_arguments, and so does setSipAccountEnabled when the map has no
        // enabled key.
        assertEquals("invalid_arguments", d.call("setActiveSipAccount", 0).code);
        assertEquals("invalid_arguments", d.call("setSipAccountEnabled", map("id", 1)).code);
        assertTrue(d.call("setSipAccountEnabled", map("id", 1, "enabled", true)).isSuccess());
        // Once the account is enabled, registrationStatus is a map with state 2, and
        // accountRegistrationStatus is JSON text that contains statusCode 200.
        Map<String, Object> status = d.call("registrationStatus", null).map();
        assertEquals(2, status.get("state"));
        assertTrue(((String) d.call("accountRegistrationStatus", null).value).contains("\"statusCode\":200"));
        // Failing account 1's registration with 403 makes the next status report state 3 and carry
        // 403. Deleting the account then brings the state to 0.
        ShadowNorveLixEngine.failRegistration(1, 403, "Forbidden");
        status = d.call("registrationStatus", null).map();
        assertEquals(3, status.get("state"));
        assertEquals(403, status.get("statusCode"));
        assertTrue(d.call("deleteSipAccount", 1).isSuccess());
        assertEquals(0, d.call("registrationStatus", null).map().get("state"));
    }

    /** J5: SIP settings, incoming-call settings, the video setting while locked, preferences. */
    @Test
    public void settingsAndPreferences() {
        ChannelDriver d = new ChannelDriver();
        d.call("saveSipAccount", account());
        // The id must arrive as an Integer: the same id sent as the String "1" gives
        // sip_settings_failed.
        assertEquals("UDP", d.call("getSipSettings", 1).map().get("Transport"));
        assertEquals("sip_settings_failed", d.call("getSipSettings", "1").code);
        // Settings are refused while the account is enabled, so the test disables it, saves again,
        // and reads the StunServer back.
        assertEquals("Disable the account before editing SIP settings.",
                d.call("saveSipSettings", map("id", 1, "settings", map("StunServer", "stun.example.test"))).message);
        d.call("setSipAccountEnabled", map("id", 1, "enabled", false));
        assertTrue(d.call("saveSipSettings", map("id", 1, "settings", map("StunServer", "stun.example.test"))).isSuccess());
        assertEquals("stun.example.test", d.call("getSipSettings", 1).map().get("StunServer"));
        assertEquals("invalid_arguments", d.call("saveSipSettings", map("id", 0)).code);
        // Incoming-call settings go in as JSON text. The returned string must equal what
        // getIncomingCallSettings later returns.
        String saved = (String) d.call("saveIncomingCallSettings", map("accountId", 1,
                "settings", "{\"dnd\":true}", "feature", "dnd", "reset", false)).value;
        assertTrue(saved.contains("\"dnd\":true"));
        assertEquals(saved, d.call("getIncomingCallSettings", map("accountId", 1)).value);
        // Feature "volume" is refused with call_settings_failed.
        assertEquals("call_settings_failed", d.call("saveIncomingCallSettings", map("accountId", 1,
                "settings", "{}", "feature", "volume", "reset", false)).code);
        // Video starts off. Turning it on gives upgrade_required, but saving false still succeeds.
        assertEquals(false, d.call("getSipVideoEnabled", 1).value);
        assertEquals("upgrade_required", d.call("saveSipVideoEnabled", map("id", 1, "enabled", true)).code);
        assertTrue(d.call("saveSipVideoEnabled", map("id", 1, "enabled", false)).isSuccess());
        // sipLog true saved through preferences reads back as enabled in the sipLog reply.
        assertTrue(d.call("savePreferences", map("sipLog", true, "language", "en")).isSuccess());
        assertEquals(true, d.call("sipLog", null).map().get("enabled"));
    }
}
