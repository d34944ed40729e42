/*
 * Thread factory with two naming modes set by the constructor: a fixed name, or a numbered name
 * taken from a counter. Both delegate to the default thread factory. name holds either the String
 * or the AtomicInteger, and kind tells newThread which cast to make.
 */
package unnamed;

import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public final ThreadFactory delegate;
    public final Serializable name;

    public NamedThreadFactory(String threadName) {
        this.kind = 0;
        this.delegate = Executors.defaultThreadFactory();
        this.name = threadName;
    }

    public NamedThreadFactory(BillingConnection connection) {
        this.kind = 1;
        this.delegate = Executors.defaultThreadFactory();
        // The counter starts at 1, so threads are named PlayBillingLibrary-1, PlayBillingLibrary-2
        // and so on.
        this.name = new AtomicInteger(1);
    }

    @Override
    public final Thread newThread(Runnable target) {
        int kind = this.kind;
        ThreadFactory delegate = this.delegate;
        Serializable name = this.name;
        switch (kind) {
            case 0: {
                // Only this mode wraps the task in a RunnableWrapper before handing it to the
                // delegate.
                Thread thread = delegate.newThread(new RunnableWrapper(target, 2));
                thread.setName((String) name);
                return thread;
            }
            default: {
                AtomicInteger counter = (AtomicInteger) name;
                Thread thread = delegate.newThread(target);
                // getAndIncrement is atomic, so concurrent calls get distinct numbers.
                thread.setName("PlayBillingLibrary-" + counter.getAndIncrement());
                return thread;
            }
        }
    }
}
