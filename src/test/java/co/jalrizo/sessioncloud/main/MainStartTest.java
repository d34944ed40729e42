/*
 * Starts MainActivity through ChannelDriver and checks that start-up launches NorveLixCallService
 * and readies the engine. It also checks that the UI channel answers known methods and reports an
 * unknown method as not implemented.
 */
package co.jalrizo.sessioncloud.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.NorveLixEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    /** J0: Android launches MainActivity; the engine starts, the call service starts, the UI channel answers. */
    @Test
    public void startAnswersOnTheChannel() {
        ChannelDriver driver = new ChannelDriver();
        // Robolectric only records service starts, so the started service is read from the
        // recorded queue.
        Intent service = shadowOf(driver.activity.getApplication()).peekNextStartedService();
        assertEquals(NorveLixCallService.class.getName(), service.getComponent().getClassName());
        assertEquals("android", driver.call("permissionStatuses", null).map().get("platform"));
        assertTrue(NorveLixEngine.isEngineReady());
        // With no account saved, the registration state is 0.
        assertEquals(0, driver.call("registrationStatus", null).map().get("state"));
        assertTrue(driver.call("noSuchMethod", null).isNotImplemented());
    }
}
