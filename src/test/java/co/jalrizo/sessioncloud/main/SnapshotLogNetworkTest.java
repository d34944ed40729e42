/*
 * Covers the UI snapshot and call history, the SIP log and how it is shared, and network
 * reporting, each through ChannelDriver with the shared test account saved. An incoming call
 * raised by the engine and ended by the remote side leaves the history entry that is then deleted.
 * A dial made with logging on fills the SIP log, which is then read, shared and cleared.
 */
package co.jalrizo.sessioncloud.main;

import static co.jalrizo.sessioncloud.main.CallChannelTest.account;
import static co.jalrizo.sessioncloud.main.CallChannelTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import co.jalrizo.sessioncloud.ShadowNorveLixEngine;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotLogNetworkTest {
    /** J10: the UI snapshot, and a call history entry deleted (a missing one refused). */
    @Test
    public void snapshotAndHistory() {
        ChannelDriver d = new ChannelDriver();
        d.call("saveSipAccount", account());
        String id = ShadowNorveLixEngine.incomingCall(1, "+15559876543", false);
        // The remote hangup ends the unanswered call and leaves a history entry with id 1.
        ShadowNorveLixEngine.remoteHangup(id);
        String snapshot = (String) d.call("uiSnapshot", map("includeImages", false)).value;
        assertTrue(snapshot.contains("\"domain\":\"sip.example.test\""));
        // The snapshot is JSON text that includes registration state 2 once the account is saved.
        assertTrue(snapshot.contains("\"registrationState\":2"));
        assertTrue(d.call("deleteRecentCall", 1).isSuccess());
        ChannelDriver.Reply missing = d.call("deleteRecentCall", 1);
        assertEquals("recent_delete_failed", missing.code);
        // An id given as a string also gets recent_delete_failed.
        assertEquals("recent_delete_failed", d.call("deleteRecentCall", "1").code);
    }

    /** J11: the SIP log is read, shared through the FileProvider (readable by the receiving app), cleared. */
    @Test
    public void sipLogShareAndClear() throws Exception {
        ChannelDriver d = new ChannelDriver();
        // Logging is switched on before the account is saved and the dial is made, so the INVITE
        // ends up in the log.
        d.call("savePreferences", map("sipLog", true));
        d.call("saveSipAccount", account());
        d.call("dial", "+15551230000");
        assertTrue(((String) d.call("sipLog", null).map().get("text")).contains("INVITE sip:+15551230000"));
        assertTrue(d.call("shareSipLog", null).isSuccess());
        Intent chooser = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent, and that intent's stream URI belongs to the
        // log FileProvider authority.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("co.jalrizo.session_chat.siplogs", stream.getAuthority());
        // Reading the stream through the content resolver shows that the receiving app gets the
        // same log text.
        try (InputStream in = d.activity.getContentResolver().openInputStream(stream)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("INVITE sip:+15551230000"));
        }
        assertTrue(d.call("clearSipLog", null).isSuccess());
        assertEquals("", d.call("sipLog", null).map().get("text"));
    }

    /** J12: network change reported to the engine; the active network path. */
    @Test
    public void network() {
        ChannelDriver d = new ChannelDriver();
        d.call("saveSipAccount", account());
        assertEquals(true, d.call("networkChanged", true).value);
        // A non-boolean argument is not an error; the call answers false.
        assertEquals(false, d.call("networkChanged", "yes").value);
        String path = (String) d.call("networkPath", null).value;
        // The path is four fields joined by '|'. The -1 limit keeps empty trailing fields, so the
        // count stays four even when some fields are blank.
        assertEquals(4, path.split("\\|", -1).length);
    }
}
