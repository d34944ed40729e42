/*
 * Collects notification settings in mutable fields and turns them into a platform Notification.
 * build passes this builder to a NotificationBuilderContext and lets the optional style apply
 * itself. It then builds the platform notification, emulates group alert behavior below API 26,
 * and finally lets the style add its compat extras. setStyle links a style back to this builder,
 * so each points at the other.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;

public final class NotificationBuilder {
    public final ArrayList actions = new ArrayList<>();
    public final ArrayList people = new ArrayList<>();
    public final ArrayList invisibleActions = new ArrayList<>();
    public Bundle extras;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public boolean colorized;
    public PendingIntent contentIntent;
    public PendingIntent deleteIntent;
    public String channelId;
    public int number;
    public boolean showWhen = true;
    public boolean localOnly = false;
    public int color = 0;
    public String category;
    public int priority;
    public int visibility = 0;
    public int defaults = 0;
    /**
     * Values that map directly onto the platform object, such as when, flags and the audio stream,
     * are written here instead of in separate fields.
     */
    public final Notification notification = new Notification();
    public final Context context;
    public IconCompat largeIcon;
    public final ArrayList extraPeople;
    public NotificationStyle style;
    public final boolean enabled;
    public PendingIntent fullScreenIntent;
    public int foregroundServiceBehavior;
    public boolean silent;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        // The post time defaults to the moment of construction.
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        priority = 0;
        extraPeople = new ArrayList<>();
        enabled = true;
    }

    public static CharSequence truncateText(CharSequence text) {
        if (text == null) {
            return text;
        }
        // Text longer than 5120 characters is cut to its first 5120; shorter or null text comes
        // back unchanged.
        return text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public final void addAction(int icon, PendingIntent intent, String title) {
        // An icon id of 0 means no icon; every action gets its own empty Bundle of extras.
        NotificationAction action = new NotificationAction(icon != 0 ? IconCompat.createWithResource(null, "", icon) : null,
                title, intent, new Bundle(), null);
        actions.add(action);
    }

    public final Notification build() {
        NotificationBuilderContext builderContext = new NotificationBuilderContext(this);
        NotificationStyle style = this.style;
        if (style != null) {
            // The style applies to the context before the platform builder is built, so its
            // changes are part of the result.
            style.apply(builderContext);
        }
        Notification.Builder platformBuilder = builderContext.platformBuilder;
        Notification notification;
        // From API 26 the platform handles group alert behavior itself; below it, the else branch
        // clears sound and vibration by hand.
        if (Build.VERSION.SDK_INT >= 26) {
            notification = platformBuilder.build();
        } else {
            notification = platformBuilder.build();
            int groupAlertBehavior = builderContext.groupAlertBehavior;
            // With GROUP_ALERT_CHILDREN only grouped summaries are silenced, and with
            // GROUP_ALERT_SUMMARY only grouped non-summary notifications are; ungrouped ones are
            // never changed.
            if (groupAlertBehavior != Notification.GROUP_ALERT_ALL) {
                // silence the group summary or the children, depending on the alert behavior
                if (notification.getGroup() != null && (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0 && groupAlertBehavior == Notification.GROUP_ALERT_CHILDREN) {
                    notification.sound = null;
                    notification.vibrate = null;
                    // DEFAULT_LIGHTS stays.
                    notification.defaults &= ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                }
                if (notification.getGroup() != null && (notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0 && groupAlertBehavior == Notification.GROUP_ALERT_SUMMARY) {
                    notification.sound = null;
                    notification.vibrate = null;
                    notification.defaults &= ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                }
            }
        }
        if (style != null) {
            this.style.getClass();
        }
        if (style != null) {
            // Compat extras are added only when the built notification has an extras Bundle.
            Bundle extras = notification.extras;
            if (extras != null) {
                style.addCompatExtras(extras);
            }
        }
        return notification;
    }

    public final void setFlag(int mask, boolean value) {
        // Example: flags 0b0101 with mask 0b0010 set gives 0b0111; clearing mask 0b0100 from
        // 0b0101 gives 0b0001.
        if (value) {
            notification.flags = mask | notification.flags;
            return;
        }
        notification.flags = ~mask & notification.flags;
    }

    public final void setLargeIcon(Bitmap bitmap) {
        IconCompat icon;
        if (bitmap == null) {
            icon = null;
        } else {
            // From API 27 the bitmap is used as is; older levels downscale it here.
            if (Build.VERSION.SDK_INT < 27) {
                Resources resources = context.getResources();
                // maximum large icon width and height
                int maxWidth = resources.getDimensionPixelSize(2131165273);
                int maxHeight = resources.getDimensionPixelSize(2131165272);
                if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
                    // One scale factor for both sides keeps the aspect ratio: with a 64x64 limit,
                    // a 128x256 bitmap gets min(0.5, 0.25) = 0.25 and becomes 32x64. Math.max(1,
                    // ...) guards against a zero dimension.
                    double scale = Math.min((double) maxWidth / Math.max(1, bitmap.getWidth()),
                            (double) maxHeight / Math.max(1, bitmap.getHeight()));
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(bitmap.getWidth() * scale),
                            (int) Math.ceil(bitmap.getHeight() * scale), true);
                }
            }
            bitmap.getClass();
            icon = IconCompat.createWithBitmap(bitmap);
        }
        // A null bitmap clears the large icon.
        largeIcon = icon;
    }

    public final void setStyle(NotificationStyle style) {
        if (this.style != style) {
            this.style = style;
            // The recursive call finds this.style already equal and returns at once; its only
            // effect is the back-link set just before it.
            if (style != null && style.builder != this) {
                style.builder = this;
                setStyle(style);
            }
        }
    }
}
