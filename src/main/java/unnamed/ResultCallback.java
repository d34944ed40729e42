package unnamed;

import java.util.concurrent.CountDownLatch;

/**
 * Engine reply callback for a caller that blocks on a latch: the reply is stored in the holder
 * before the latch opens, so the waiting thread reads it after await returns. Kind 0 is the XMPP
 * handoff (ResultPoster), kind 1 the invitation request (XmppInvitationActionReceiver); both take
 * the engine's reply string as it comes.
 */
public final class ResultCallback implements Completion {
    public final ResultHolder holder;
    public final CountDownLatch latch;
    public final int kind;

    public ResultCallback(ResultHolder holder, CountDownLatch latch, int kind) {
        this.holder = holder;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public void complete(Object value) {
        holder.value = value;
        latch.countDown();
    }
}
