package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/** Channel helpers shared by the call and messaging services. */
public final class NotificationChannels {
    private NotificationChannels() {
    }

    /** Notification channels exist only from API 26; callers check before building one. */
    public static void checkSupported() {
        if (Build.VERSION.SDK_INT < 26) {
            throw new IllegalStateException("Notification channels need API 26");
        }
    }

    /** Incoming calls show their full content on the lock screen. */
    public static void applyCallVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    /** "hosted_messages": hosted chat messages, high importance. */
    public static NotificationChannel hostedMessagesChannel() {
        return new NotificationChannel("hosted_messages", "Messages", NotificationManager.IMPORTANCE_HIGH);
    }
}
