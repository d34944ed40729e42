/*
 * Node of a singly linked list that pairs a Runnable with the Executor meant to run it; next is
 * the only mutable field.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ExecutorEntry {
    /**
     * Shared sentinel with both runnable and executor null, so it carries no task.
     */
    public static final ExecutorEntry EMPTY = new ExecutorEntry();
    public ExecutorEntry next;
    public final Runnable runnable;
    public final Executor executor;

    public ExecutorEntry() {
        this.runnable = null;
        this.executor = null;
    }

    public ExecutorEntry(Runnable runnable, Executor executor) {
        this.runnable = runnable;
        this.executor = executor;
    }
}
