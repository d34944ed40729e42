/*
 * Posts a boolean result when run, chosen by kind. Kinds 0 and 1 hand flag to a MethodResult's
 * success. Any other kind sends it encoded through a sink registration, but only while the
 * holder's active token is open and is still the one the registration points to.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public DispatchRunnable(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((MethodResult) target).success(Boolean.valueOf(flag));
                return;
            case 1:
                ((MethodResult) target).success(Boolean.valueOf(flag));
                return;
            default:
                JoinToken request = ((RequestHolder) target).activeToken;
                if (request == null) {
                    return;
                }
                SinkRegistration lifecycleSink = request.registration;
                // The token must be unclosed and identical to the registration's current
                // reference; a replaced or closed token sends nothing.
                if (!request.closed.get() && ((AtomicReference) lifecycleSink.second).get() == request) {
                    SinkRegistration notifierSink = (SinkRegistration) lifecycleSink.third;
                    ((MessageSender) notifierSink.first).send((String) notifierSink.second, ((ValueEncoder) notifierSink.third).encodeSuccess(Boolean.valueOf(flag)));
                    return;
                }
                return;
        }
    }
}
