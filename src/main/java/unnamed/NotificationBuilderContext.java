/*
 * Builds a platform Notification.Builder from a NotificationBuilder, all in the constructor. The
 * flag-based options come from the builder's Notification, then the large icon, actions, people,
 * extras, colorized and foreground behaviour are copied. The silent overrides come last, so their
 * setDefaults replaces the earlier one.
 */
package unnamed;

import android.app.Notification;
import android.app.RemoteInput;
import android.os.Build;
import android.os.Bundle;

/**
 * Copies a NotificationBuilder's fields into a platform Notification.Builder (androidx
 * NotificationCompatBuilder). The style is applied afterwards by NotificationBuilder.build.
 */
public final class NotificationBuilderContext {
    public final NotificationBuilder builder;
    public final Notification.Builder platformBuilder;
    /** Notification.GROUP_ALERT_ALL, GROUP_ALERT_SUMMARY or GROUP_ALERT_CHILDREN. */
    public int groupAlertBehavior;

    public NotificationBuilderContext(NotificationBuilder builder) {
        this.builder = builder;
        Notification notification = builder.notification;
        // The channel constructor exists only from API 26; older releases get no channel id.
        platformBuilder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(builder.context, builder.channelId)
                : new Notification.Builder(builder.context);
        // Ongoing, alert-once, auto-cancel and full-screen high priority are bits of
        // notification.flags; for example, flags with FLAG_AUTO_CANCEL set give
        // setAutoCancel(true).
        platformBuilder.setWhen(notification.when)
                .setSmallIcon(notification.icon, notification.iconLevel)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(builder.defaults)
                .setContentTitle(builder.contentTitle)
                .setContentText(builder.contentText)
                .setContentIntent(builder.contentIntent)
                .setDeleteIntent(builder.deleteIntent)
                .setFullScreenIntent(builder.fullScreenIntent, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setNumber(builder.number)
                .setPriority(builder.priority)
                .setShowWhen(builder.showWhen)
                .setLocalOnly(builder.localOnly)
                .setCategory(builder.category)
                .setColor(builder.color)
                .setVisibility(builder.visibility);
        if (builder.largeIcon != null) {
            platformBuilder.setLargeIcon(builder.largeIcon.toIcon(builder.context));
        }
        for (Object item : builder.actions) {
            // Every action entry must be a NotificationAction, or this cast throws; an action
            // without an icon passes a null icon.
            NotificationAction action = (NotificationAction) item;
            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(
                    action.icon == null ? null : action.icon.toIcon(builder.context), action.title, action.actionIntent);
            if (action.remoteInputs != null) {
                for (RemoteInput input : action.remoteInputs) {
                    actionBuilder.addRemoteInput(input);
                }
            }
            if (action.extras != null) {
                actionBuilder.addExtras(action.extras);
            }
            platformBuilder.addAction(actionBuilder.build());
        }
        // Entries of people and then extraPeople are added as Strings, with duplicates kept.
        for (Object person : builder.people) {
            platformBuilder.addPerson((String) person);
        }
        for (Object person : builder.extraPeople) {
            platformBuilder.addPerson((String) person);
        }
        if (builder.extras != null) {
            // A shallow copy, so later changes to builder.extras do not reach the platform
            // builder.
            platformBuilder.addExtras(new Bundle(builder.extras));
        }
        // Only true is ever set, so colorized false leaves the platform default.
        if (Build.VERSION.SDK_INT >= 26 && builder.colorized) {
            platformBuilder.setColorized(true);
        }
        // Zero means unset, and the setter exists only from API 31.
        if (Build.VERSION.SDK_INT >= 31 && builder.foregroundServiceBehavior != 0) {
            platformBuilder.setForegroundServiceBehavior(builder.foregroundServiceBehavior);
        }
        // A silent notification keeps its sound and vibration off: it joins a group of its own
        // whose alerts go to the summary only, so the notification itself never alerts.
        if (builder.silent) {
            // Without silent this field stays 0, which is GROUP_ALERT_ALL.
            groupAlertBehavior = Notification.GROUP_ALERT_SUMMARY;
            // Clears DEFAULT_SOUND (1) and DEFAULT_VIBRATE (2) but keeps the other defaults; for
            // example, 7 becomes 4 (DEFAULT_LIGHTS).
            platformBuilder.setSound(null).setVibrate(null).setDefaults(builder.defaults & ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
            if (Build.VERSION.SDK_INT >= 26) {
                // Group alert behaviour needs API 26; below it, only sound and vibration are
                // cleared.
                platformBuilder.setGroup("silent").setGroupAlertBehavior(groupAlertBehavior);
            }
        }
    }
}
