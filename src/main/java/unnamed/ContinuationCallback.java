/*
 * Coroutine step that answers a Flutter method-channel call. Invoking it with a scope and a
 * continuation builds a fresh copy bound to that continuation and runs its body at once. The body
 * replies false, or null when nullOnFalse is set.
 */
package unnamed;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ContinuationCallback extends SuspendContext implements Function2 {
    public final MethodChannel.Result callback;
    public final boolean nullOnFalse;

    public ContinuationCallback(MethodChannel.Result result, boolean nullOnFalse, CoroutineContinuation continuation) {
        super(2, continuation);
        this.callback = result;
        this.nullOnFalse = nullOnFalse;
    }

    @Override
    public final Object invoke(Object scopeArg, Object continuationArg) {
        CoroutineScopeRef scope = (CoroutineScopeRef) scopeArg;
        // create ignores the scope argument and copies the result callback and the flag into a new
        // instance.
        ContinuationCallback created = (ContinuationCallback) create((CoroutineContinuation) continuationArg, scope);
        Unit unit = Unit.INSTANCE;
        created.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final CoroutineContinuation create(CoroutineContinuation createdContinuation, Object paramsOverride) {
        return new ContinuationCallback(this.callback, this.nullOnFalse, createdContinuation);
    }

    @Override
    public final Object invokeSuspend(Object outcome) {
        Failures.throwIfFailed(outcome);
        Boolean reply = null;
        // The reply is never true: it becomes false only when nullOnFalse is false, and otherwise
        // stays null.
        if (!this.nullOnFalse) {
            reply = Boolean.FALSE;
        }

        this.callback.success(reply);
        return Unit.INSTANCE;
    }
}
