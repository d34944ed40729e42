package co.jalrizo.sessioncloud.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.jalrizo.sessioncloud.ShadowNorveLixEngine;
import co.jalrizo.sessioncloud.main.ChannelDriver;
import co.jalrizo.sessioncloud.main.ChannelDriver.Reply;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The UI channel while locked (no verified purchase): what it refuses, and what it lets through. */
@RunWith(RobolectricTestRunner.class)
public class LockedChannelTest {
    private static final String UNLOCK = "Unlock Push and Business in Settings to use this feature.";

    /** Paid call features answer upgrade_required; their "off" forms and a video answer pass, audio only. */
    @Test
    public void callFeaturesAnswerUpgradeRequired() throws Exception {
        ChannelDriver driver = new ChannelDriver();
        long account = saveAccount(driver, 0, true);
        String callId = ShadowNorveLixEngine.incomingCall(account, "200", true);

        assertUpgradeRequired(driver.call("dialVideo", "201"));
        assertUpgradeRequired(driver.call("videoCall", args("{'callId':'%s','enabled':true}", callId)));
        assertUpgradeRequired(driver.call("recordCall", args("{'callId':'%s','recording':true}", callId)));
        assertUpgradeRequired(driver.call("answerIncomingVideo", args("{'callId':'%s','accepted':true}", callId)));

        // Not gated here: the engine answers the video call audio only (mode -1 while locked).
        assertTrue(driver.call("answerCall", args("{'callId':'%s','video':true}", callId)).isSuccess());
        Map<?, ?> call = (Map<?, ?>) driver.call("callsSnapshot", null).list().get(0);
        assertEquals(3, ((Number) call.get("state")).intValue());
        assertEquals(Boolean.FALSE, call.get("videoActive"));
        assertTrue(driver.call("videoCall", args("{'callId':'%s','enabled':false}", callId)).isSuccess());
    }

    /** One account only; account video reads false; premium SIP settings (video, recording) keep their default. */
    @Test
    public void accountLimitAndVideoSettings() throws Exception {
        ChannelDriver driver = new ChannelDriver();
        long account = saveAccount(driver, 0, true);

        Reply second = driver.call("saveSipAccount", args("{'name':'Home','username':'bob','password':'pw',"
                + "'domain':'sip.example.test','transport':'udp','sipPort':5060}"));
        assertEquals("sip_account_failed", second.code);
        assertEquals("The free edition supports one SIP account. Unlock Push and Business in Settings for more accounts.",
                second.message);
        // Editing the one account passes (disabled, so that its SIP settings may change below).
        assertEquals(account, saveAccount(driver, account, false));

        // The engine allows video on the account (1); locked, the channel answers false without asking it.
        assertEquals(Boolean.FALSE, driver.call("getSipVideoAllowed", account).successValue());

        Reply premium = driver.call("saveSipSettings", args("{'id':%s,'settings':{'EnableSipVideo':true}}", account));
        assertEquals("sip_settings_failed", premium.code);
        assertEquals("Unlock Push and Business to change this setting.", premium.message);
        assertTrue(driver.call("saveSipSettings", args("{'id':%s,'settings':{'EnableSipVideo':false}}", account)).isSuccess());
    }

    /** Messaging: sending is refused, XMPP commands get the engine's refusal, snapshots say messaging is off. */
    @Test
    public void messagingIsRefused() throws Exception {
        ChannelDriver driver = new ChannelDriver();
        saveAccount(driver, 0, true);

        assertUpgradeRequired(driver.call("sipSimple", "{\"op\":\"send\",\"peer\":\"bob\",\"text\":\"hi\"}"));
        JSONObject snapshot = new JSONObject((String) driver.call("sipSimple", "{\"op\":\"snapshot\"}").successValue());
        assertFalse(snapshot.getBoolean("xmppEnabled"));
        assertEquals(0, snapshot.getJSONArray("accounts").length());
        // Unreadable JSON passes MainActivity's gate; the engine's check then fails the call.
        assertEquals("sip_simple_failed", driver.call("sipSimple", "{bad").code);

        JSONObject presence = new JSONObject((String) driver.call("xmpp", "{\"op\":\"presence\",\"status\":\"away\"}")
                .successValue());
        assertEquals("Unlock Push and Business in In-app purchases to use messaging, presence and XMPP.",
                presence.getString("error"));

        JSONObject ui = new JSONObject((String) driver.call("uiSnapshot", args("{'includeImages':false}")).successValue());
        assertEquals(1, ui.getJSONArray("accounts").length());
        assertFalse(ui.getBoolean("messagingEnabled"));
    }

    private static long saveAccount(ChannelDriver driver, long id, boolean enabled) {
        Reply reply = driver.call("saveSipAccount", args("{'id':%s,'name':'Office','username':'alice','password':'pw',"
                + "'domain':'sip.example.test','transport':'udp','sipPort':5060,'enabled':%s}", id, enabled));
        return ((Number) reply.successValue()).longValue();
    }

    private static void assertUpgradeRequired(Reply reply) {
        assertEquals("upgrade_required", reply.code);
        assertEquals(UNLOCK, reply.message);
    }

    /** JSON arguments written with ' for " (as the standard codec delivers them). */
    private static Object args(String json, Object... values) {
        return ChannelDriver.parseArguments(String.format(json, values).replace('\'', '"'));
    }
}
