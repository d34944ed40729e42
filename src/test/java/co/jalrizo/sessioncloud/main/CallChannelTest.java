/*
 * Exercises call control over MainActivity's channel: dialing, answering, mute, DTMF, hold,
 * refused transfers, ending calls, and auto-answer scheduled by the call service. Far-end events
 * come from static ShadowNorveLixEngine methods. Each effect is checked by reading callSnapshot or
 * callsSnapshot back through the same ChannelDriver. The package-level account() and map() helpers
 * are also used by AccountSettingsChannelTest.
 */
package co.jalrizo.sessioncloud.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.ShadowNorveLixEngine;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallChannelTest {
    /**
     * Builds the saveSipAccount arguments as the channel receives them, with one account that is
     * enabled from the start.
     */
    static Map<String, Object> account() {
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("name", "Office");
        account.put("username", "alice");
        account.put("password", "secret");
        account.put("domain", "sip.example.test");
        account.put("transport", "udp");
        account.put("enabled", true);
        return account;
    }

    /**
     * Turns alternating key and value arguments into a map, so map("id", 1, "enabled", true) gives
     * {id=1, enabled=true}. An odd count throws ArrayIndexOutOfBoundsException at the last key,
     * and a non-String key throws ClassCastException.
     */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** J1: dial, the far end answers, mute, DTMF, hold, end; gated and invalid transfers are refused. */
    @Test
    public void placeAndControlCalls() {
        ChannelDriver d = new ChannelDriver();
        // Dialing with no saved account replies not_registered. After account 1 is saved, the same
        // dial succeeds.
        ChannelDriver.Reply unregistered = d.call("dial", "+15551230000");
        assertEquals(unregistered.toString(), "not_registered", unregistered.code);
        assertEquals(1, d.call("saveSipAccount", account()).value);
        assertTrue(d.call("dial", "+15551230000").isSuccess());
        // The snapshot's callId is needed for every later command. Its state reads 2 after
        // dialing, 3 after the remote answer and 4 after hold.
        Map<String, Object> call = d.call("callSnapshot", null).map();
        String id = (String) call.get("callId");
        assertEquals(2, call.get("state"));
        ShadowNorveLixEngine.remoteAnswer(id);
        assertEquals(3, d.call("callSnapshot", null).map().get("state"));
        assertTrue(d.call("muteCall", map("callId", id, "muted", true)).isSuccess());
        assertEquals(true, d.call("callSnapshot", null).map().get("microphoneMuted"));
        assertTrue(d.call("dtmf", map("callId", id, "digit", "5")).isSuccess());
        assertTrue(d.call("holdCall", id).isSuccess());
        assertEquals(4, d.call("callSnapshot", null).map().get("state"));
        // Transfer and video dialing are gated as upgrade_required. forwardCall instead rejects a
        // target with a newline as transfer_invalid.
        assertEquals("upgrade_required", d.call("transferCall", map("callId", id, "target", "200")).code);
        assertEquals("upgrade_required", d.call("dialVideo", "+15551230000").code);
        assertEquals("transfer_invalid", d.call("forwardCall", map("callId", id, "target", "20\n0")).code);
        assertTrue(d.call("endCall", id).isSuccess());
        assertTrue(d.call("callsSnapshot", null).list().isEmpty());
        // Ending an id that is already gone fails with sip_command_failed, and the native result
        // -2 appears in the message.
        ChannelDriver.Reply again = d.call("endCall", id);
        assertEquals("sip_command_failed", again.code);
        assertEquals("Native SIP command failed (-2).", again.message);
    }

    /** J1: an incoming call is answered from the UI; endPendingCall ends the last call. */
    @Test
    public void answerAndEndPendingCall() {
        ChannelDriver d = new ChannelDriver();
        d.call("saveSipAccount", account());
        // incomingCall returns the new call's id. The snapshot shows it as incoming in state 1,
        // and answerCall moves it to 3.
        String id = ShadowNorveLixEngine.incomingCall(1, "+15559876543", false);
        Map<String, Object> call = d.call("callSnapshot", null).map();
        assertEquals(true, call.get("incoming"));
        assertEquals(1, call.get("state"));
        assertTrue(d.call("answerCall", id).isSuccess());
        assertEquals(3, d.call("callSnapshot", null).map().get("state"));
        // endPendingCall takes no id. Afterwards callSnapshot's value is null because no call is
        // left.
        assertTrue(d.call("endPendingCall", null).isSuccess());
        assertEquals(null, d.call("callSnapshot", null).value);
    }

    /** J2: with auto-answer on, the call service schedules an incoming call; status shows it, cancel stops it. */
    @Test
    public void autoAnswerStatusAndCancel() {
        ChannelDriver d = new ChannelDriver();
        // RECORD_AUDIO is granted, and auto-answer is saved on with delay 5, before the call
        // service starts.
        shadowOf(d.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        d.call("saveSipAccount", account());
        assertTrue(d.call("saveIncomingCallSettings", map("accountId", 1, "settings",
                "{\"autoAnswer\":true,\"delay\":5}", "feature", "autoAnswer", "reset", false)).isSuccess());
        // Robolectric only records service starts, so this creates and starts the recorded
        // services before the incoming call arrives.
        d.startRecordedServices();
        String id = ShadowNorveLixEngine.incomingCall(1, "+15559876543", false);
        // Advancing the main looper clock by 1500 ms runs the scheduled work while the auto-answer
        // is still pending, so remainingMs stays above 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Map<String, Object> status = d.call("autoAnswerStatus", id).map();
        assertEquals(true, status.get("pending"));
        assertTrue(((Number) status.get("remainingMs")).longValue() > 0);
        // Cancelling clears pending and leaves the id in the running service's
        // autoAnswerState.endedCallIds.
        assertTrue(d.call("cancelAutoAnswer", id).isSuccess());
        assertEquals(false, d.call("autoAnswerStatus", id).map().get("pending"));
        assertTrue(NorveLixCallService.instance.autoAnswerState.endedCallIds.contains(id));
    }
}
