/*
 * Applies a platform big-text style carrying bigText to the builder held in the context passed to
 * apply.
 */
package unnamed;

import android.app.Notification;

/** Expanded notification with a long text (NotificationCompat.BigTextStyle). */
public final class BigTextStyle extends NotificationStyle {
    public CharSequence bigText;

    @Override
    public void apply(NotificationBuilderContext context) {
        new Notification.BigTextStyle(context.platformBuilder).bigText(bigText);
    }
}
