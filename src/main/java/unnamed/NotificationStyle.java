package unnamed;

import android.os.Bundle;

/**
 * A notification template (androidx NotificationCompat.Style): NotificationBuilder.setStyle links it
 * to its builder, build applies it to the platform builder and then records it in the extras.
 */
public abstract class NotificationStyle {
    public NotificationBuilder builder;

    /** Applies the template to the platform builder held by the build context. */
    public abstract void apply(NotificationBuilderContext context);

    /** Records the template's class in the notification extras, as NotificationCompat does. */
    public void addCompatExtras(Bundle extras) {
        extras.putString("androidx.core.app.extra.COMPAT_TEMPLATE", getClass().getName());
    }
}
