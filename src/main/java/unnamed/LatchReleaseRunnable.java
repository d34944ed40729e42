package unnamed;

import java.util.concurrent.CountDownLatch;

/** Opens the latch when it runs, so a waiter knows the queue ahead of it has drained. */
public final class LatchReleaseRunnable implements Runnable {
    public final CountDownLatch latch;
    public final int kind;

    public LatchReleaseRunnable(CountDownLatch latch, int kind) {
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
