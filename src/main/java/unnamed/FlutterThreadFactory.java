/*
 * Names its threads in creation order: "flutter-worker-0", then "flutter-worker-1", and so on.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class FlutterThreadFactory implements ThreadFactory {
    public int threadCount;

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setName("flutter-worker-" + this.threadCount++);
        return thread;
    }
}
