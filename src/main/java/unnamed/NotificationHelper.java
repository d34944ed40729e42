package unnamed;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/** The app's notification manager, for asking whether its notifications are switched on. */
public final class NotificationHelper {
    public final NotificationManagerCompat manager;

    public NotificationHelper(Context context) {
        this.manager = NotificationManagerCompat.from(context);
    }
}
