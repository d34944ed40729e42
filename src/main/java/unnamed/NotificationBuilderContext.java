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

    public NotificationBuilderContext(NotificationBuilder b) {
        this.builder = b;
        Notification n = b.notification;
        platformBuilder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(b.context, b.channelId)
                : new Notification.Builder(b.context);
        platformBuilder.setWhen(n.when)
                .setSmallIcon(n.icon, n.iconLevel)
                .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(b.defaults)
                .setContentTitle(b.contentTitle)
                .setContentText(b.contentText)
                .setContentIntent(b.contentIntent)
                .setDeleteIntent(b.deleteIntent)
                .setFullScreenIntent(b.fullScreenIntent, (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setNumber(b.number)
                .setPriority(b.priority)
                .setShowWhen(b.showWhen)
                .setLocalOnly(b.localOnly)
                .setCategory(b.category)
                .setColor(b.color)
                .setVisibility(b.visibility);
        if (b.largeIcon != null) {
            platformBuilder.setLargeIcon(b.largeIcon.toIcon(b.context));
        }
        for (Object item : b.actions) {
            NotificationAction action = (NotificationAction) item;
            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(
                    action.icon == null ? null : action.icon.toIcon(b.context), action.title, action.actionIntent);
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
        for (Object person : b.people) {
            platformBuilder.addPerson((String) person);
        }
        for (Object person : b.extraPeople) {
            platformBuilder.addPerson((String) person);
        }
        if (b.extras != null) {
            platformBuilder.addExtras(new Bundle(b.extras));
        }
        if (Build.VERSION.SDK_INT >= 26 && b.colorized) {
            platformBuilder.setColorized(true);
        }
        if (Build.VERSION.SDK_INT >= 31 && b.foregroundServiceBehavior != 0) {
            platformBuilder.setForegroundServiceBehavior(b.foregroundServiceBehavior);
        }
        // A silent notification keeps its sound and vibration off: it joins a group of its own
        // whose alerts go to the summary only, so the notification itself never alerts.
        if (b.silent) {
            groupAlertBehavior = Notification.GROUP_ALERT_SUMMARY;
            platformBuilder.setSound(null).setVibrate(null).setDefaults(b.defaults & ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
            if (Build.VERSION.SDK_INT >= 26) {
                platformBuilder.setGroup("silent").setGroupAlertBehavior(groupAlertBehavior);
            }
        }
    }
}
