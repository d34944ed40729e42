/*
 * Turns the engine's claim reply for one XMPP invitation into a posted notification. A null reply
 * or one with "error" is logged and dropped. Otherwise the message channel is made ready, the
 * notification permission is checked, and the notification is built with the invitation's room and
 * sender. Its Accept and Decline actions carry the profile and invitation ids back to the action
 * receiver. Any exception, including a missing "id" or "profileId", is caught and logged by class
 * name only.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import co.jalrizo.sessioncloud.MainActivity;
import co.jalrizo.sessioncloud.R;
import co.jalrizo.sessioncloud.XmppInvitationActionReceiver;

import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Reply to the engine's claimInvitation for one XMPP invitation (PushTaskHandler). A claimed
 * invitation (a reply without "error") gets its notification, tagged
 * "xmpp:<profileId>:invitation:<id>" so PushTaskHandler can cancel it once the invitation is
 * gone, with Accept and Decline actions for XmppInvitationActionReceiver.
 */
public final class InvitationListener implements Completion {
    /**
     * Used for the system services, the channel set-up and every PendingIntent built here.
     */
    public final Context context;
    /**
     * The invitation being claimed; "id" and "profileId" must be ints and are read only after a
     * successful claim.
     */
    public final JSONObject invitation;
    /**
     * Picks the sounding or the silent message channel and sets whether the notification plays a
     * sound.
     */
    public final boolean messageSounds;

    public InvitationListener(Context context, JSONObject invitation, boolean messageSounds) {
        this.context = context;
        this.invitation = invitation;
        this.messageSounds = messageSounds;
    }

    @Override
    public void complete(Object value) {
        try {
            String reply = (String) value;
            if (reply == null || new JSONObject(reply).has("error")) {
                Log.w("NorveLixPush", "XMPP invitation not claimed");
                return;
            }
            int id = invitation.getInt("id");
            int profileId = invitation.getInt("profileId");
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // The sounding and silent variants have separate channel ids because a channel's sound
            // cannot be changed after it is created.
            String channelId = messageSounds ? "sip_messages" : "sip_messages_silent";
            // Channels exist only from API 26; on older devices the channel id passed to the
            // builder is ignored.
            if (Build.VERSION.SDK_INT >= 26) {
                AttentionChannels.prepareChannels();
                NotificationChannel channel = AttentionChannels.createChannel(channelId, messageSounds ? "SIP messages" : "SIP messages (silent)");
                if (!messageSounds) {
                    AttentionChannels.silenceChannel(channel);
                }
                manager.createNotificationChannel(channel);
            }
            // On API 33 and later, a missing notification permission ends the call silently, with
            // no log.
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            String room = invitation.optString("room");
            String from = invitation.optString("from");
            // optString gives "" for a missing key, and isBlank also treats whitespace as blank:
            // from " " and room "team" give "You are invited to team".
            String text = StringsKt.isBlank(from) ? "You are invited to " + room : from + " invited you to " + room;
            // Request code 0 with FLAG_UPDATE_CURRENT makes every invitation share one content
            // intent, which only opens MainActivity.
            PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Group chat invitation")
                    .setContentText(text)
                    .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSilent(!messageSounds)
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .addAction(0, "Accept", action(context, "xmppInvitationAccept", profileId, id))
                    .addAction(0, "Decline", action(context, "xmppInvitationDecline", profileId, id));
            // Posting again under the same tag and id 0 replaces an earlier notification for that
            // invitation instead of adding a second one.
            manager.notify("xmpp:" + profileId + ":invitation:" + id, 0, builder.build());
        } catch (Exception e) {
            Log.w("NorveLixPush", "XMPP invitation notification failed (" + e.getClass().getSimpleName() + ")");
        }
    }

    /** Broadcast for XmppInvitationActionReceiver; the request code keeps each invitation's actions apart. */
    private static PendingIntent action(Context context, String action, int profileId, int id) {
        // The receiver reads these two extras to find which invitation to answer.
        Intent intent = new Intent(context, XmppInvitationActionReceiver.class).setAction(action)
                .putExtra("profileId", profileId).putExtra("invitationId", id);
        // The request code hashes action, profile and id, for example "xmppInvitationAccept:3:7",
        // so Accept and Decline of one invitation get separate intents.
        return PendingIntent.getBroadcast(context, (action + ":" + profileId + ":" + id).hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
