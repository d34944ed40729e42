/*
 * Checks that intents given to MainActivity queue items the UI collects with the takePending*
 * channel calls. Each take hands its item over once; after that it answers null or false. The test
 * also checks that an answerIncoming intent naming a call id answers an incoming call raised by
 * the engine.
 */
package co.jalrizo.sessioncloud.main;

import static co.jalrizo.sessioncloud.main.CallChannelTest.account;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import co.jalrizo.sessioncloud.MainActivity;
import co.jalrizo.sessioncloud.ShadowNorveLixEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchLinksTest {
    /** J9: launch links and notification taps reach the UI through the takePending* calls. */
    @Test
    public void launchLinksAndTakePending() {
        // The provision link in the launching intent is what the first takePendingProvisioningLink
        // returns.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("scloc://provision?code=42"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ChannelDriver d = new ChannelDriver(launch);
        assertEquals("scloc://provision?code=42", d.call("takePendingProvisioningLink", null).value);
        // Taking the link clears it, so the second call finds nothing.
        assertEquals(null, d.call("takePendingProvisioningLink", null).value);
        // scteams links are discarded outside co.jalrizo.sessioncloud; tel: links are not queued in this package.
        d.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("scteams://join?x=1")));
        d.controller.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15551230000")));
        assertEquals(null, d.call("takePendingProvisioningLink", null).value);
        assertEquals(null, d.call("takePendingDialLink", null).value);

        d.controller.newIntent(new Intent("showMessages"));
        // showMessages sets a flag; the first take reports it as true and clears it.
        assertEquals(true, d.call("takePendingMessageNotification", null).value);
        assertEquals(false, d.call("takePendingMessageNotification", null).value);
        d.controller.newIntent(new Intent("showAttention").putExtra("attentionTarget", "missed:1"));
        // The attentionTarget extra is handed back as is, once.
        assertEquals("missed:1", d.call("takePendingAttentionNotification", null).value);
        assertEquals(null, d.call("takePendingAttentionNotification", null).value);

        d.call("saveSipAccount", account());
        // With the account saved, the engine raises an incoming call, and incomingCall returns the
        // id that the answer intent names.
        String id = ShadowNorveLixEngine.incomingCall(1, "+15559876543", false);
        d.controller.newIntent(new Intent("answerIncoming").putExtra("callId", id));
        // The answer runs on the main looper, so the looper is idled before the snapshot is read;
        // the snapshot then shows state 3.
        ChannelDriver.idle();
        assertEquals(3, d.call("callSnapshot", null).map().get("state"));
    }
}
