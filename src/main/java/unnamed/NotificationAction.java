/*
 * Holds the parts of one notification button. NotificationBuilderContext turns each one into a
 * platform Notification.Action, converting the icon with toIcon and adding the remote inputs and
 * extras.
 */
package unnamed;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

/** A notification button (NotificationCompat.Action): icon, title, intent, extras, inputs. */
public final class NotificationAction {
    public final IconCompat icon;
    public final CharSequence title;
    public final PendingIntent actionIntent;
    public final Bundle extras;
    /**
     * May be null, and then no reply inputs are added.
     */
    public final RemoteInput[] remoteInputs;

    public NotificationAction(IconCompat icon, CharSequence title, PendingIntent actionIntent, Bundle extras,
            RemoteInput[] remoteInputs) {
        this.icon = icon;
        this.title = title;
        this.actionIntent = actionIntent;
        this.extras = extras;
        this.remoteInputs = remoteInputs;
    }
}
