package unnamed;

import co.jalrizo.sessioncloud.NorveLixEngine;

import kotlin.jvm.functions.Function2;

/**
 * A reference to NorveLixEngine.holdCall (kind 0) or muteCall (kind 1): invoke(callId, on) runs it
 * and returns the engine's Integer result. The other constructor arguments describe the
 * referenced method, as a Kotlin function reference does.
 */
public final class CallActionReference implements Function2 {
    public final int arity;
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;
    public final int kind;

    public CallActionReference(int arity, Object receiver, Class owner, String name, String signature,
            int flags, int extraFlags, int kind) {
        this.arity = arity;
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object callId, Object on) {
        switch (kind) {
            case 0:
                return NorveLixEngine.holdCall((String) callId, (Boolean) on);
            default:
                return NorveLixEngine.muteCall((String) callId, (Boolean) on);
        }
    }
}
