/*
 * The no-arg constructor records the current thread through the atomic helper; EMPTY uses the int
 * constructor, so its thread stays null.
 */
package unnamed;

public final class Waiter {
    public static final Waiter EMPTY = new Waiter(0);
    public volatile Thread thread;
    public volatile Waiter next;

    public Waiter() {
        ListenableFutureBase.ATOMIC_HELPER.setThread(this, Thread.currentThread());
    }

    public Waiter(int ignored) {
    }
}
