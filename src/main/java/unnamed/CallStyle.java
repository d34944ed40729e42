package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.os.Build;

/**
 * Call notification template (NotificationCompat.CallStyle). callType 1 is an incoming call with
 * answer and decline, 2 an ongoing call that the decline intent hangs up, 3 a screening call. On
 * API 31 and later the platform CallStyle is used; below it the person and the two buttons are
 * added to the builder.
 */
public final class CallStyle extends NotificationStyle {
    public int callType;
    public PersonBuilder person;
    public PendingIntent answerIntent;
    public PendingIntent declineIntent;

    @Override
    public void apply(NotificationBuilderContext context) {
        Notification.Builder platform = context.platformBuilder;
        if (Build.VERSION.SDK_INT >= 31) {
            Notification.CallStyle style;
            if (callType == 2) {
                style = Notification.CallStyle.forOngoingCall(person.toPerson(), declineIntent);
            } else if (callType == 3) {
                style = Notification.CallStyle.forScreeningCall(person.toPerson(), declineIntent, answerIntent);
            } else {
                style = Notification.CallStyle.forIncomingCall(person.toPerson(), declineIntent, answerIntent);
            }
            platform.setStyle(style);
            return;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            platform.addPerson(person.toPerson());
        }
        platform.addAction(new Notification.Action.Builder((Icon) null,
                callType == 2 ? "Hang Up" : "Decline", declineIntent).build());
        if (callType != 2 && answerIntent != null) {
            platform.addAction(new Notification.Action.Builder((Icon) null, "Answer", answerIntent).build());
        }
    }
}
