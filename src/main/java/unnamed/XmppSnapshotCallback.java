package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Engine snapshot reply for an XMPP message push. While the snapshot reports XMPP enabled, the
 * message is posted as a message notification, one per recipient and sender; otherwise the push
 * is dropped. The latch opens in every case.
 */
public final class XmppSnapshotCallback implements Completion {
    public final XmppPush push;
    public final Context context;
    public final CountDownLatch latch;

    public XmppSnapshotCallback(XmppPush push, Context context, CountDownLatch latch) {
        this.push = push;
        this.context = context;
        this.latch = latch;
    }

    @Override
    public void complete(Object value) {
        try {
            JSONObject snapshot = new JSONObject(value == null ? "{}" : value.toString());
            if (!snapshot.optBoolean("xmppEnabled")) {
                Log.i("NorveLixPush", "XMPP push dropped: XMPP is not enabled");
                return;
            }
            String title = StringsKt.isBlank(push.displayName) ? "New message" : push.displayName;
            AttentionNotifier.post(context, context.getSystemService(NotificationManager.class),
                    "xmpp:" + push.recipient + ":" + (push.wake ? "wake" : push.sender), "messages",
                    title, push.preview, 0, true);
        } catch (Exception e) {
            Log.w("NorveLixPush", "XMPP push not shown (" + e.getClass().getSimpleName() + ")");
        } finally {
            latch.countDown();
        }
    }
}
