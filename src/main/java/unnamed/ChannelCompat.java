package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The call service's notification channels (API 26 and later). */
public final class ChannelCompat {
    private ChannelCompat() {
    }

    /** "norvelix_service": the quiet ongoing "Connecting calls" notification. */
    public static NotificationChannel createServiceChannel() {
        NotificationChannel channel = new NotificationChannel("norvelix_service", "Call service",
                NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        return channel;
    }

    /** "norvelix_incoming": incoming calls, high importance so they pop up. */
    public static NotificationChannel createIncomingChannel() {
        return new NotificationChannel("norvelix_incoming", "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
    }

    /** The service plays the ringtone itself, so the channel makes no sound of its own. */
    public static void applyCallSound(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    /** Ring-like vibration: one second on, one second off. */
    public static void applyCallVibration(NotificationChannel channel) {
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0L, 1000L, 1000L});
    }
}
