package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.util.Log;
import android.widget.ImageButton;

import co.jalrizo.sessioncloud.NorveLixAudio;
import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.NorveLixEngine;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.conscrypt.metrics.StatsLogImpl;

/**
 * Runs one of many small jobs chosen by kind. The payload must have the type that branch casts to,
 * or run throws ClassCastException.
 */
public final class DispatchTask2 implements Runnable {
    public final int kind;
    public final Object payload;

    /**
     * Fixes kind to 8, so run completes the payload with null. The token is not stored.
     */
    public DispatchTask2(PendingCompletion payload, CompletionToken token) {
        kind = 8;
        this.payload = payload;
    }

    private final void noOp() {}

    /**
     * Joins every queued item, each followed by the separator, so items a and b with ',' store
     * "a,b,". The lock on the queue is held through the synchronous commit, so no item is added
     * midway.
     */
    private final void commitPreferences() {
        PreferenceQueue holder = (PreferenceQueue) this.payload;
        synchronized ((ArrayDeque) holder.items) {
            SharedPreferences.Editor editor = ((SharedPreferences) holder.preferences).edit();
            String key = (String) holder.key;
            StringBuilder builder = new StringBuilder();
            for (String part : (ArrayDeque<String>) holder.items) {
                builder.append(part);
                builder.append((String) holder.separator);
            }
            editor.putString(key, builder.toString()).commit();
        }
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int flag = 1;
        switch (kind) {
            case 0: {
                Activity activity = (Activity) this.payload;
                // A finishing activity is left as it is.
                if (!activity.isFinishing()) {
                    Handler handler = RecreateHelper.mainHandler;
                    Method method = RecreateHelper.requestRelaunchMethod;
                    int sdkInt = Build.VERSION.SDK_INT;
                    // From API 28 on, plain recreate is always used.
                    if (sdkInt >= 28) {
                        activity.recreate();
                        return;
                    }
                    // Before API 28 the relaunch goes through reflection when the hooks are available
                    l2: {
                        // On API 26 and 27 the reflected relaunch method is required. Without it,
                        // control falls through to plain recreate.
                        if ((sdkInt == 26 || sdkInt == 27) && method == null) {
                            break l2;
                        }
                        // At least one stop hook must be present, or plain recreate is used.
                        if (RecreateHelper.performStopMethod == null && RecreateHelper.performStopLegacyMethod == null) {
                            break l2;
                        }
                        l3: {
                            Throwable cause;
                            Object stateA;
                            Object stateB;
                            Application application;
                            RecreateCallbacks callback;
                            int legacy;
                            try {
                                // A null token or activity thread also falls back to plain
                                // recreate below.
                                stateA = RecreateHelper.tokenField.get(activity);
                                if (stateA == null) {
                                    break l2;
                                }
                                stateB = RecreateHelper.activityThreadField.get(activity);
                                if (stateB == null) {
                                    break l2;
                                }
                                application = activity.getApplication();
                                callback = new RecreateCallbacks(activity);
                                // Callbacks are registered before the relaunch. The application
                                // task is posted on both the success and the error path that
                                // follow.
                                application.registerActivityLifecycleCallbacks(callback);
                                handler.post(new PairTask(callback, 2, stateA));
                                // Is 1 only on API 26 and 27, where the reflected method replaces
                                // recreate.
                                legacy = sdkInt != 26 && sdkInt != 27 ? 0 : flag;
                            } catch (Throwable error) {
                                cause = error;
                                break l3;
                            }
                            l4: {
                                Throwable error;
                                if (legacy != 0) {
                                    try {
                                        try {
                                            Integer zero = 0;
                                            Boolean falseValue = Boolean.FALSE;
                                            // Arguments are positional: token, two nulls, 0,
                                            // false, two nulls, false, false. Their order must
                                            // match the reflected signature.
                                            method.invoke(stateB, stateA, null, null, zero, falseValue, null, null, falseValue, falseValue);
                                            break l4;
                                        } catch (Throwable inner) {
                                            error = inner;
                                        }
                                    } catch (Throwable inner) {
                                        cause = inner;
                                        break l3;
                                    }
                                } else {
                                    try {
                                        try {
                                            activity.recreate();
                                            break l4;
                                        } catch (Throwable inner) {
                                            error = inner;
                                        }
                                    } catch (Throwable inner) {
                                        cause = inner;
                                        break l3;
                                    }
                                }
                                // On error the same application task is still posted, and the
                                // error is rethrown into the fallback below.
                                try {
                                    handler.post(new PairTask(application, 3, callback));
                                    throw error;
                                } catch (Throwable inner) {
                                    cause = inner;
                                    break l3;
                                }
                            }
                            // Success path: post the task and return without the fallback
                            // recreate.
                            try {
                                handler.post(new PairTask(application, 3, callback));
                                return;
                            } catch (Throwable error) {
                                cause = error;
                            }
                        }
                    }
                    // Every fallback, including any error caught above, ends here, so the activity
                    // is still recreated.
                    activity.recreate();
                }
                return;
            }
            case 1:
                ((NetworkMonitor) this.payload).refresh();
                return;
            case 2:
                ((DeferredAction) this.payload).perform();
                return;
            case 3: {
                RunnableHolder holder = (RunnableHolder) this.payload;
                // The task is cleared only after run returns, so a task that throws stays pending.
                Runnable task = holder.pending;
                if (task != null) {
                    task.run();
                    holder.pending = null;
                }
                return;
            }
            case 4:
                QueuedWork.drain((QueuedWork) this.payload);
                return;
            case 5:
                ((SelectorRequest) this.payload).getCallback().onError(new SelectorLaunchException(
                        "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."));
                return;
            case 6:
                ((SelectorCreateRequest) this.payload).getCallback().onError(new SelectorLaunchException(
                        "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."));
                return;
            case 7: {
                SerialExecutor serial = (SerialExecutor) this.payload;
                Executor executor = serial.executor;
                ConcurrentLinkedQueue queue = serial.queue;
                AtomicBoolean running = serial.running;
                // Only one pass runs at a time, and each pass runs at most one task. If the flag
                // is already taken, this call returns and relies on the running pass to
                // reschedule.
                if (running.compareAndSet(false, true)) {
                    try {
                        Runnable next = (Runnable) queue.poll();
                        if (next != null) {
                            next.run();
                        }
                    } finally {
                        // The flag is cleared before the queue is checked, so a task enqueued
                        // meanwhile still gets a new pass on the executor.
                        running.set(false);
                        if (!queue.isEmpty()) {
                            executor.execute(new DispatchTask2(7, serial));
                        }
                    }
                }
                return;
            }
            case 8:
                ((PendingCompletion) this.payload).complete(null);
                return;
            case 9:
                ((EngineState) ((EngineLoader) this.payload).engine).jni.prefetchDefaultFontManager();
                return;
            // Does nothing.
            case 10:
                return;
            case 11:
                ((MethodResult) this.payload).notImplemented();
                return;
            case 12: {
                // Builds the emoji metadata from the fetched font and reports it to the callback
                FontMetadataLoader request = (FontMetadataLoader) this.payload;
                // With no callback left there is nothing to report, so the fetch is skipped.
                synchronized (request.lock) {
                    if (request.callback == null) {
                        return;
                    }
                }
                Throwable failure;
                l5: {
                    FontInfo result;
                    int statusCode;
                    try {
                        result = request.retrieveFontInfo();
                        statusCode = result.resultCode;
                        if (statusCode == 2) {
                            synchronized (request.lock) {
                            }
                        }
                    } catch (Throwable error) {
                        failure = error;
                        break l5;
                    }
                    // Only status 0 goes on to build the metadata. Any other code becomes a
                    // failure whose message carries that code.
                    if (statusCode == 0) {
                        try {
                            MetadataRepository compat;
                            try {
                                // Each beginSection is matched by exactly one endSection on both
                                // the success and the error paths, with the outer section closed
                                // last.
                                int traceLevel = TraceConfig.level;
                                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                                FontProviderHelper config = request.fontHelper;
                                Context context = request.context;
                                config.getClass();
                                FontInfo[] fonts = new FontInfo[]{result};
                                TypefaceCompatImpl resultUnwrapper = TypefaceCompatHolder.impl;
                                Trace.beginSection(TraceNames.sectionName("TypefaceCompat.createFromFontInfo"));
                                Typeface typeface;
                                try {
                                    typeface = TypefaceCompatHolder.impl.createFromFontInfo(context, fonts, 0);
                                } finally {
                                    Trace.endSection();
                                }
                                MappedByteBuffer buffer = FontFiles.mmap(request.context, result.uri);
                                // A missing buffer or typeface becomes a failure reported through
                                // onFailed.
                                if (buffer == null || typeface == null) {
                                    throw new RuntimeException("Unable to open file.");
                                }
                                try {
                                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                                    compat = new MetadataRepository(typeface, MetadataReader.read(buffer));
                                } catch (Throwable error) {
                                    int innerLevel = TraceConfig.level;
                                    Trace.endSection();
                                    throw error;
                                }
                                Trace.endSection();
                            } catch (Throwable error) {
                                int outerLevel = TraceConfig.level;
                                Trace.endSection();
                                throw error;
                            }
                            Trace.endSection();
                            // The callback is read under the lock because it may be cleared from
                            // elsewhere. cleanUp runs after either outcome.
                            synchronized (request.lock) {
                                LoaderCallback callback = request.callback;
                                if (callback != null) {
                                    callback.onLoaded(compat);
                                }
                            }
                            request.cleanUp();
                            return;
                        } catch (Throwable error) {
                            failure = error;
                        }
                    } else {
                        try {
                            throw new RuntimeException("fetchFonts result is not OK. (" + statusCode + ")");
                        } catch (Throwable error) {
                            failure = error;
                        }
                    }
                }
                // Every failure lands here, fetch errors included: onFailed runs if a callback
                // remains, then cleanUp.
                synchronized (request.lock) {
                    LoaderCallback callback = request.callback;
                    if (callback != null) {
                        callback.onFailed(failure);
                    }
                }
                request.cleanUp();
                return;
            }
            case 13:
                ((MethodCallContext) this.payload).result.notImplemented();
                return;
            case 14:
                ((io.flutter.plugin.platform.c) this.payload).e(false);
                return;
            case 15: {
                ProcessLifecycleTracker lifecycle = (ProcessLifecycleTracker) this.payload;
                LifecycleEventRegistry registry = lifecycle.registry;
                // Pause is sent when nothing is resumed. Stop is sent only when nothing is started
                // and pause was already sent, so stop never comes before pause.
                if (lifecycle.resumedCount == 0) {
                    lifecycle.pauseSent = true;
                    registry.handleEvent(LifecycleEvent.ON_PAUSE);
                }

                if (lifecycle.startedCount == 0 && lifecycle.pauseSent) {
                    registry.handleEvent(LifecycleEvent.ON_STOP);
                    lifecycle.stopSent = true;
                }
                break;
            }
            case 16: {
                ToneGenerator toneGenerator = (ToneGenerator) this.payload;
                NorveLixAudio audio = NorveLixAudio.INSTANCE;
                toneGenerator.release();
                return;
            }
            case 17: {
                String callId = (String) this.payload;
                NorveLixCallService service = NorveLixCallService.instance;
                // Cancels only when the id matches the latest push, so a stale id leaves the
                // current wake alone. Clearing resets the id to empty and wakeUntil to 0.
                if (service != null && Intrinsics.areEqual(service.lastPushCallId, callId)) {
                    service.lastPushCallId = "";
                    service.wakeUntil = 0L;
                    service.stopRingtone();
                    Log.i("NorveLixPush", "Pending hosted wake canceled");
                    return;
                } else {
                    return;
                }
            }
            case 18:
                NorveLixEngine.runJob((EngineJob) this.payload);
                return;
            case 19: {
                ResultCallback callback = (ResultCallback) this.payload;
                NorveLixEngine engine = NorveLixEngine.INSTANCE;
                Object outcome;

                try {
                    Context context = NorveLixEngine.appContext;
                    // Both the context and a nonzero native handle are required. Either missing
                    // gives the same failure.
                    if (context == null) {
                        throw new IllegalStateException("Account storage is not ready.");
                    }

                    if (NorveLixEngine.nativeHandle == 0L) {
                        throw new IllegalStateException("Account storage is not ready.");
                    }

                    ByoPushManager manager = ByoPushManager.INSTANCE;
                    ByoPushManager.reloadConfig(context, new PushTaskHandler(context));
                    Log.i("NorveLix", "App reset completed");
                    outcome = UnitValue.INSTANCE;
                } catch (Throwable error) {
                    outcome = new Failure(error);
                }

                // The in-progress flag is cleared on success and failure alike, before the
                // callback runs.
                NorveLixEngine.resetInProgress = false;
                if (outcome instanceof Failure) {
                    Log.w("NorveLix", "App reset failed", Result2.exceptionOrNull(outcome));
                }

                // The callback always receives a result; a failure is wrapped, not thrown.
                callback.onResult(new Result2(outcome));
                return;
            }
            case 20:
                NorveLixEngine.dispatchPending((ResultCallback) this.payload);
                return;
            case 21:
                NorveLixEngine.handleFile((File) this.payload);
                return;
            case 22:
                NorveLixEngine.dispatchDeferred((ResultCallback) this.payload);
                return;
            case 23:
                ((ImageButton) this.payload).setEnabled(true);
                return;
            case 24:
                this.commitPreferences();
                return;
            case 25:
                ((ToggleState) this.payload).busy = false;
                return;
            case 26:
                StatsLogImpl.b((StatsLogImpl) this.payload);
                return;
            case 27: {
                ServiceIntentRequest holder = (ServiceIntentRequest) this.payload;
                Log.w(
                        "FirebaseMessaging", "Service took too long to process intent: " + holder.intent.getAction() + " finishing."
                );
                // The completion is resolved with null after the warning so the waiting side can
                // continue.
                holder.completion.trySetResult(null);
                return;
            }
            // Any other kind, negative ones included, re-enqueues the holder as IndexedTask 24.
            default: {
                MetadataRepository holder = (MetadataRepository) this.payload;
                ((TaskQueue) holder.queue).enqueue(new IndexedTask(24, holder));
            }
        }
    }

    /**
     * Kinds 0 to 27 select a branch in run; any other value takes the default branch.
     */
    public DispatchTask2(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }
}
