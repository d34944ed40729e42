/*
 * Checks the refusals built into NorveLixEngine itself while no purchase is verified, below the UI
 * channel. Paid call features return -5 when switched on, while their off forms still reach the
 * engine, and handleCommand answers commands outside its allowed set with a fixed JSON error. Each
 * test first starts the engine and waits for its executor, and the shadowed engine raises the
 * incoming call and video offer that the call methods act on.
 */
package co.jalrizo.sessioncloud.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.jalrizo.sessioncloud.NorveLixEngine;
import co.jalrizo.sessioncloud.ShadowNorveLixEngine;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NorveLixEngine's own gates while locked, called as CallActionTask, SipSimpleTask and the services call it. */
@RunWith(RobolectricTestRunner.class)
public class LockedEngineTest {
    /**
     * Compared as one whole string, so any change to the wording, the key or the escaping fails
     * the test.
     */
    private static final String REFUSED =
            "{\"error\":\"Unlock Push and Business in In-app purchases to use messaging, presence and XMPP.\"}";

    @Before
    public void startEngine() throws Exception {
        // Start work is queued on the engine's executor; the empty task below is waited on so that
        // work queued ahead of it is expected to have run, and the 20 second limit turns a stuck
        // start into a failure instead of a hang.
        NorveLixEngine.INSTANCE.start(RuntimeEnvironment.getApplication());
        NorveLixEngine.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    /** Video and recording answer -5 when turned on (off passes to the engine); an offered video is declined. */
    @Test
    public void paidCallFeaturesAnswerMinusFive() {
        // Id 0 creates a new account and the last argument enables it; the returned id ties the
        // incoming call to this account.
        long account = NorveLixEngine.saveSipAccount(0L, "Office", "alice", "pw", "sip.example.test", "udp", 5060, 1);
        String callId = ShadowNorveLixEngine.incomingCall(account, "200", false);
        // Answering with null returns 0, so there is a live call before the video and recording
        // gates are tried on it.
        assertEquals(0, NorveLixEngine.answerCall(callId, null));

        assertEquals(-5, NorveLixEngine.dial("201", true));
        assertEquals(-5, NorveLixEngine.startVideoCall(callId, true));
        assertEquals(-5, NorveLixEngine.recordCall(callId, true));
        // Recording off is not gated, so it reaches the engine, which returns 0.
        assertEquals(0, NorveLixEngine.recordCall(callId, false));

        assertTrue(ShadowNorveLixEngine.remoteVideoOffer(callId));
        // The engine accepts the offer, yet accepting it while locked still returns 0: the video
        // is declined instead of refused, as the snapshot shows with nothing pending and no video.
        assertEquals(0, NorveLixEngine.answerIncomingVideo(callId, true));
        Map<?, ?> call = (Map<?, ?>) NorveLixEngine.INSTANCE.callsSnapshot().get(0);
        assertEquals(Boolean.FALSE, call.get("incomingVideoPending"));
        assertEquals(Boolean.FALSE, call.get("videoActive"));
    }

    /** Commands: the listed ops and contact favourites pass, other contact features and XMPP ops are refused. */
    @Test
    public void commandsOutsideTheListAreRefused() throws Exception {
        // licenseSnapshot is one of the allowed ops and reports unlocked as false.
        assertFalse(new JSONObject(NorveLixEngine.INSTANCE.handleCommand("{\"op\":\"licenseSnapshot\"}")).getBoolean("unlocked"));
        long contact = NorveLixEngine.INSTANCE.saveContact(0L, "Bob", "200", "mobile");
        JSONObject favorite = new JSONObject(NorveLixEngine.INSTANCE.handleCommand(
                "{\"op\":\"contact\",\"feature\":\"favorite\",\"id\":" + contact + "}"));
        assertTrue(favorite.getBoolean("favorite"));
        // Any other contact feature, here presence on id 1, gets the refusal text unchanged.
        assertEquals(REFUSED, NorveLixEngine.INSTANCE.handleCommand("{\"op\":\"contact\",\"feature\":\"presence\",\"id\":1}"));
    }
}
