package co.jalrizo.sessioncloud.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.jalrizo.sessioncloud.XmppInvitationActionReceiver;
import unnamed.InvitationListener;

/** J18: the Accept action of an XMPP invitation notification, sent to XmppInvitationActionReceiver. */
@RunWith(RobolectricTestRunner.class)
public class InvitationReceiverTest {
    /** Locked edition: the receiver drops the action at the licence check; the invitation stays offered. */
    @Test
    public void acceptStopsAtLicenceCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The engine's claim reply for an invitation posts its notification with Accept and Decline.
        new InvitationListener(app, new JSONObject().put("id", 5).put("profileId", 2).put("room", "team@conf.localhost")
                .put("from", "ann"), true).complete("{}");
        Notification n = shadowOf(nm).getNotification("xmpp:2:invitation:5", 0);
        assertNotNull(n);
        assertEquals("Accept", n.actions[0].title.toString());
        Intent accept = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(XmppInvitationActionReceiver.class.getName(), accept.getComponent().getClassName());
        assertEquals("xmppInvitationAccept", accept.getAction());

        XmppInvitationActionReceiver receiver = new XmppInvitationActionReceiver();
        receiver.onReceive(app, accept);
        assertFalse(shadowOf(receiver).wentAsync());
        assertTrue(XmppInvitationActionReceiver.inFlight.isEmpty());
        assertNotNull(shadowOf(nm).getNotification("xmpp:2:invitation:5", 0));
    }
}
