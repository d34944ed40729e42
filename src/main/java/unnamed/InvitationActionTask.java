package unnamed;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import co.jalrizo.sessioncloud.XmppInvitationActionReceiver;

import kotlin.jvm.functions.Function1;

/**
 * Accept or decline of an XMPP invitation from its notification, off the main thread: the
 * invitation must still be listed, then {"op":"respondInvitation","profileId","id","accept"} goes
 * to the engine. The notification goes away when the invitation was answered or is gone. The
 * in-flight key is released and the broadcast finished in every case. Also the payload builder
 * that adds "accept".
 */
public final class InvitationActionTask implements Runnable, Function1 {
    public final Context context;
    public final boolean accept;
    public final long deadlineMs;
    public final int profileId;
    public final int invitationId;
    public final String key;
    public final BroadcastReceiver.PendingResult pendingResult;

    public InvitationActionTask(Context context, boolean accept, long deadlineMs, int profileId, int invitationId,
            String key, BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.accept = accept;
        this.deadlineMs = deadlineMs;
        this.profileId = profileId;
        this.invitationId = invitationId;
        this.key = key;
        this.pendingResult = pendingResult;
    }

    @Override
    public void run() {
        try {
            boolean done;
            if (XmppInvitationActionReceiver.findInvitation(deadlineMs, profileId, invitationId) == null) {
                done = true;
            } else {
                JSONObject reply = XmppInvitationActionReceiver.requestInvitationSync(deadlineMs, profileId,
                        invitationId, "respondInvitation", this);
                done = reply != null && !reply.has("error");
            }
            if (done) {
                context.getSystemService(NotificationManager.class)
                        .cancel("xmpp:" + profileId + ":invitation:" + invitationId, 0);
            } else {
                Log.w("NorveLixPush", "XMPP invitation " + (accept ? "accept" : "decline") + " failed");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.w("NorveLixPush", "XMPP invitation action failed (" + e.getClass().getSimpleName() + ")");
        } finally {
            XmppInvitationActionReceiver.inFlight.remove(key);
            pendingResult.finish();
        }
    }

    @Override
    public Object invoke(Object payload) {
        try {
            return ((JSONObject) payload).put("accept", accept);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
