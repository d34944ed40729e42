package unnamed;

import android.content.Context;

/**
 * One XMPP account handoff run on ResultPoster's scheduler. Kind 0 is the first attempt, kind 1 a
 * retry; both run the same handoff with the request token they were given, so a superseded one
 * stops early.
 */
public final class HandoffTask implements Runnable {
    public final Context context;
    public final long requestToken;
    public final boolean background;
    public final int kind;

    public HandoffTask(Context context, long requestToken, boolean background, int kind) {
        this.context = context;
        this.requestToken = requestToken;
        this.background = background;
        this.kind = kind;
    }

    @Override
    public void run() {
        ResultPoster.handoffAccounts(context, requestToken, background);
    }
}
