package unnamed;

import co.jalrizo.sessioncloud.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Kind 25 runs on a worker thread: it loads the device contacts for (MainActivity first) and posts
 * the answer for (result second) to the UI thread. Kinds 26 (contacts) and 28 (SIP SIMPLE) answer
 * result first with an error for the exception second; kind 27 (and any other) answers result
 * first with the value second.
 */
public final class ReplyTask implements Runnable {
    public final Object first;
    public final int kind;
    public final Object second;

    public ReplyTask(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 25: {
                MainActivity activity = (MainActivity) first;
                ReplyTask reply;
                try {
                    reply = new ReplyTask(second, 27, ContactsLoader.loadContacts(activity));
                } catch (RuntimeException e) {
                    reply = new ReplyTask(second, 26, e);
                }
                activity.runOnUiThread(reply);
                return;
            }
            case 26:
                ((MethodChannel.Result) first).error("contacts_failed", ((Throwable) second).getMessage(), null);
                return;
            case 28:
                ((MethodChannel.Result) first).error("sip_simple_failed", ((Throwable) second).getMessage(), null);
                return;
            default:
                ((MethodChannel.Result) first).success(second);
                return;
        }
    }
}
