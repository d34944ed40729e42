/*
 * Three-way callback chosen by kind: it hands input to a consumer, resumes a state owner, or
 * stores input and aborts with an exception. The first two return Unit.INSTANCE unless the resume
 * suspends.
 */
package unnamed;

import kotlin.Unit;

public final class Invoker implements Invocable {
    public final int kind;
    public final Object target;

    public Invoker(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object apply(Object input, CoroutineContinuation continuation) {
        Object result = Unit.INSTANCE;
        switch (kind) {
            case 0:
                ((ValueConsumer) target).accept(input);
                return result;
            case 1: {
                StateOwner owner = (StateOwner) target;
                // An owner already in a TerminalState is not resumed, and Unit.INSTANCE is
                // returned.
                if (!(owner.state.current() instanceof TerminalState)) {
                    Object outcome = StateOwner.resume(owner, true, continuation);
                    // Only the suspension marker replaces the result. Any other outcome returns
                    // Unit.INSTANCE.
                    if (outcome == SuspendMarker.COROUTINE_SUSPENDED) {
                        result = outcome;
                    }
                }
                return result;
            }
            default:
                // keep the value and abort the caller
                ((ResultHolder) target).value = input;
                // The value is stored before the throw, so it is already set while the exception,
                // which carries this Invoker, propagates.
                throw new SuspendedException(this);
        }
    }
}
