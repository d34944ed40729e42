/*
 * Completes a Segment with a FutureValue's unwrapped value, but only while this task is still its
 * waiter. The compare-and-set lets a single thread swap it out and call complete.
 */
package unnamed;

public final class CompletionTask implements Runnable {
	public final Segment future;
	public final FutureValue result;

	public CompletionTask(Segment future, FutureValue result) {
		this.future = future;
		this.result = result;
	}

	@Override
	public final void run() {
		if (this.future.waiter == this) {
			Object value = Segment.unwrap(result);
			if (AtomicTarget.updater.compareAndSet(future, this, value)) {
				Segment.complete(future);
			}
		}
	}
}
