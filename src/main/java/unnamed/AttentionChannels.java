package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Notification channels for the attention notifications (missed calls and voicemail, SIP
 * messages with and without sound). Channels exist from API 26 on.
 */
public final class AttentionChannels {
    private AttentionChannels() {
    }

    /** Fails before any channel is built on a platform that has no notification channels. */
    public static void prepareChannels() {
        if (Build.VERSION.SDK_INT < 26) {
            throw new IllegalStateException("Notification channels need API 26.");
        }
    }

    /** A high-importance channel, so posts on it can show as heads-up notifications. */
    public static NotificationChannel createChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    /** No sound and no vibration on the channel. */
    public static void silenceChannel(NotificationChannel channel) {
        channel.setSound(null, null);
        channel.enableVibration(false);
    }
}
