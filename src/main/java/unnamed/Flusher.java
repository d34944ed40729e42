/*
 * Wraps a FlushOwner and flushes that owner's target when asked.
 */
package unnamed;

public final class Flusher {
    public final FlushOwner owner;

    public Flusher(FlushOwner owner) {
        this.owner = owner;
    }

    public final void flush() {
        owner.target.flush();
    }
}
