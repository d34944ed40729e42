package unnamed;

import kotlin.jvm.functions.Function0;

/**
 * A start task and a stop task around one on/off state. active tells whether the start task has
 * run without the stop task after it; deadline is a time on the elapsedRealtime clock that the
 * owner reads and sets (the earliest retry or stop time).
 */
public final class DelayedToggle {
    public final Function0 startTask;
    public final Function0 stopTask;
    public long deadline;
    public boolean active;

    public DelayedToggle(Function0 startTask, Function0 stopTask) {
        this.startTask = startTask;
        this.stopTask = stopTask;
    }

    // Runs the stop task only when the toggle is on. The deadline is kept, so a retry wait after a
    // failed start still holds.
    public final void stop() {
        if (active) {
            stopTask.invoke();
            active = false;
        }
    }

    // Like stop, and also drops the deadline, for a full teardown.
    public final void cancel() {
        stop();
        deadline = 0L;
    }
}
