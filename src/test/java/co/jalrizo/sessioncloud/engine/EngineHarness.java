package co.jalrizo.sessioncloud.engine;

import android.content.Context;

import co.jalrizo.sessioncloud.NorveLixEngine;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import unnamed.Completion;
import unnamed.Failure;
import unnamed.BoxedResult;

/** Starts the engine as MainActivity does and waits for what the engine's executor completes. */
final class EngineHarness {
    private EngineHarness() {
    }

    static Context start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NorveLixEngine.INSTANCE.start(context);
        drain();
        return context;
    }

    /** Waits until the engine's executor has run everything queued so far. */
    static void drain() throws Exception {
        NorveLixEngine.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    /** Runs the call and returns what its callback got, a BoxedResult unwrapped (a Failure stays a Failure). */
    static Object await(Consumer<Completion> call) throws Exception {
        CompletableFuture<Object> future = new CompletableFuture<>();
        call.accept(future::complete);
        Object value = future.get(20, TimeUnit.SECONDS);
        return value instanceof BoxedResult ? ((BoxedResult) value).value : value;
    }

    /** The message of the Failure a call completed with. */
    static String failure(Object value) {
        if (!(value instanceof Failure)) {
            throw new AssertionError("expected a failure, got " + value);
        }
        return ((Failure) value).exception.getMessage();
    }

    static long saveAccount(String username, String domain) throws Exception {
        Object id = await(cb -> NorveLixEngine.INSTANCE.saveSipAccountAsync(0L, "Office", username, "secret",
                domain, "udp", 5060, 1, cb));
        if (id instanceof Failure) {
            throw new AssertionError(((Failure) id).exception);
        }
        return (Long) id;
    }
}
