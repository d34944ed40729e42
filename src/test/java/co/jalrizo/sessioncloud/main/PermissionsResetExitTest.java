/*
 * Tests the permission flow, app reset and exit through ChannelDriver. The permission test shows
 * that only one request may be open at a time. Answers come back per permission as granted or
 * denied, and skipping a permission and completing setup both show up in permissionStatuses. The
 * reset test starts from a launch link and the recorded service starts. It then checks that reset
 * drops the link and that exitApp is refused until the call ends.
 */
package co.jalrizo.sessioncloud.main;

import static co.jalrizo.sessioncloud.main.CallChannelTest.account;
import static co.jalrizo.sessioncloud.main.CallChannelTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import co.jalrizo.sessioncloud.MainActivity;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsResetExitTest {
    /** J13: a permission asked with result 7201 (one at a time), skipped, and setup completed. */
    @Test
    public void permissions() {
        ChannelDriver d = new ChannelDriver();
        // A request that names no permission gives permission_invalid.
        assertEquals("permission_invalid", d.call("requestPermission", map()).code);
        ChannelDriver.Pending asked = d.send("requestPermission", map("permission", "microphone"));
        ChannelDriver.idle();
        assertEquals(7201, shadowOf(d.activity).getLastRequestedPermission().requestCode);
        // While the microphone request waits for its result, a second request is refused with
        // permission_busy.
        assertEquals("permission_busy", d.call("requestPermission", map("permission", "camera")).code);
        // answerPermissions returns true only when a request was waiting to be answered.
        assertTrue(d.answerPermissions(true));
        assertEquals("granted", d.await(asked).map().get("microphone"));
        ChannelDriver.Pending camera = d.send("requestPermission", map("permission", "camera"));
        assertTrue(d.answerPermissions(false));
        assertEquals("denied", d.await(camera).map().get("camera"));
        Map<String, Object> skipped = d.call("skipPermission", "contacts").map();
        // The skipped list in the reply holds the permission just skipped.
        assertEquals(Arrays.asList("contacts"), skipped.get("skipped"));
        assertTrue(d.call("completePermissionSetup", null).isSuccess());
        assertEquals(true, d.call("permissionStatuses", null).map().get("setupComplete"));
    }

    /** J14: reset clears pending launch state; exit is refused during a call and then closes the app. */
    @Test
    public void resetAndExit() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("scsc://provision?code=1"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ChannelDriver d = new ChannelDriver(launch);
        // Starts the services that MainActivity asked for, which Robolectric only records.
        d.startRecordedServices();
        assertTrue(d.call("resetApp", null).isSuccess());
        assertEquals(null, d.call("takePendingProvisioningLink", null).value);
        d.call("saveSipAccount", account());
        // Dialling with an account saved puts a call in progress, so exitApp is refused with
        // call_in_progress.
        d.call("dial", "+15551230000");
        assertEquals("call_in_progress", d.call("exitApp", null).code);
        d.call("endPendingCall", null);
        assertTrue(d.call("exitApp", null).isSuccess());
        // A successful exit leaves MainActivity finishing.
        assertTrue(d.activity.isFinishing());
    }
}
