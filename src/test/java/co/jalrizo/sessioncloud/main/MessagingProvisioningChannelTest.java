/*
 * Drives the messaging, push-routing and provisioning channel methods, along with the QR scan that
 * goes through the ML Kit code scanner. The messaging test saves the shared test account and has
 * the engine deliver a message. It then checks that sending and XMPP stay locked while reading
 * threads and push routing still work. The provisioning test checks each refusal code and the
 * device id read from Settings.Secure. The scan helper follows the Android hand-off: MainActivity
 * starts the scanner's delegate activity, the delegate asks Play services for a result, and the
 * answer travels back to the pending channel call.
 */
package co.jalrizo.sessioncloud.main;

import static co.jalrizo.sessioncloud.main.CallChannelTest.account;
import static co.jalrizo.sessioncloud.main.CallChannelTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import co.jalrizo.sessioncloud.ShadowNorveLixEngine;

import com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import playservices.CodeScannerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MessagingProvisioningChannelTest {
    /** J7: a received message in its thread; sending and XMPP stay behind the unlock; push routing. */
    @Test
    public void messagingWhileLocked() {
        ChannelDriver d = new ChannelDriver();
        d.call("saveSipAccount", account());
        // Before any message arrives, the thread for id 1 is null.
        assertEquals(null, d.call("messageThread", 1).value);
        ShadowNorveLixEngine.incomingMessage(1, "+15559876543", "hello");
        // The thread comes back as a JSON string, so the check looks for the text field inside it.
        assertTrue(((String) d.call("messageThread", 1).value).contains("\"text\":\"hello\""));
        // sipSimple takes a JSON command string. A send is refused with upgrade_required, while a
        // threads query still answers and carries the unlock prompt.
        assertEquals("upgrade_required", d.call("sipSimple", "{\"op\":\"send\",\"to\":\"+15559876543\",\"text\":\"hi\"}").code);
        assertTrue(((String) d.call("sipSimple", "{\"op\":\"threads\"}").value).contains("Unlock Push and Business"));
        // Unparseable JSON gives sip_simple_failed, which differs from the code for a locked
        // feature.
        assertEquals("sip_simple_failed", d.call("sipSimple", "{bad").code);
        assertTrue(((String) d.call("xmpp", "{\"op\":\"snapshot\"}").value).contains("\"xmppEnabled\":false"));
        Map<String, Object> routing = d.call("byoMessagingPushRouting", map("includeProof", true)).map();
        // When the proof is asked for, both the relay host and the push token keys are present.
        assertTrue(routing.containsKey("relayHost") && routing.containsKey("pushToken"));
    }

    /** J8: provisioning context, refresh checks, failure report, device id, hosted token. */
    @Test
    public void provisioning() {
        ChannelDriver d = new ChannelDriver();
        d.call("saveSipAccount", account());
        // The refresh context is JSON that names the domain of the saved account.
        assertTrue(((String) d.call("provisioningRefreshContext", null).value).contains("\"domain\":\"sip.example.test\""));
        // An empty accounts list makes applyProvisioning fail with provisioning_failed.
        assertEquals("provisioning_failed", d.call("applyProvisioning", map("accounts", new java.util.ArrayList<>(), "operatorCode", "op")).code);
        // A refresh needs both context and accounts: leaving out accounts gives refresh_invalid,
        // and giving both succeeds even when both are empty.
        assertEquals("refresh_invalid", d.call("refreshProvisioning", map("context", "{}")).code);
        assertEquals("refresh_invalid", d.call("refreshProvisioningWithPushRemoval", map("context", "{}", "accounts", "[]")).code);
        assertTrue(d.call("refreshProvisioning", map("context", "{}", "accounts", "[]")).isSuccess());
        assertTrue(d.call("provisioningRefreshFailure", "timeout").isSuccess());
        // Robolectric's device has no ANDROID_ID, so one is written first; the device id call
        // returns that value unchanged.
        Settings.Secure.putString(d.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a1c0e7b2d4a61");
        assertEquals("3f9a1c0e7b2d4a61", d.call("provisioningDeviceId", null).value);
        assertEquals("hosted_token_unavailable", d.call("hostedMemberToken", "m1").code);
    }

    /** J8: scanQrCode through the code-scanner package and the Play services stand-in; cancel answers null. */
    @Test
    public void scanQrCode() {
        ChannelDriver d = new ChannelDriver();
        // Play services must be installed on the device for the scanner to find its activity.
        PlayServicesDevice.install(d.activity.getApplication());
        assertEquals("scloc://provision?code=77", scan(d, "scloc://provision?code=77"));
        assertEquals(null, scan(d, null));
    }

    private static Object scan(ChannelDriver d, String code) {
        // The call is sent without waiting, because the reply only comes after the scanner
        // activity answers.
        ChannelDriver.Pending pending = d.send("scanQrCode", null);
        ChannelDriver.idle();
        // Robolectric only records the delegate start made by MainActivity; building and setting
        // up the activity here runs it as Android would.
        Intent delegate = shadowOf(d.activity.getApplication()).getNextStartedActivity();
        ActivityController<GmsBarcodeScanningDelegateActivity> scanner =
                Robolectric.buildActivity(GmsBarcodeScanningDelegateActivity.class, delegate).setup();
        ShadowActivity.IntentForResult request = shadowOf(scanner.get()).getNextStartedActivityForResult();
        // The delegate in turn asks for a result using the Play services scan intent.
        assertTrue(CodeScannerStandIn.isScanRequest(request.intent));
        if (code == null) {
            // A cancel sends RESULT_CANCELED with the cancelled payload, and the pending call
            // answers null.
            shadowOf(scanner.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, CodeScannerStandIn.cancelled());
        } else {
            shadowOf(scanner.get()).receiveResult(request.intent, Activity.RESULT_OK, CodeScannerStandIn.scanned(request.intent, code));
        }
        // Clearing the recorded activities stops the next scan from picking up this scan's
        // delegate intent.
        shadowOf(d.activity.getApplication()).clearNextStartedActivities();
        return d.await(pending).value;
    }
}
