/*
 * Function-reference adapter that passes each WindowLayoutInfo it receives to the receiver's
 * onWindowLayoutChanged, then returns Unit.
 */
package unnamed;

import androidx.window.extensions.layout.WindowLayoutInfo;

import kotlin.jvm.functions.Function1;

public final class WindowLayoutConsumer
    extends FunctionReference
    implements Function1 {

    public WindowLayoutConsumer(int arity, Object instance, Class ownerClass, String methodName, String signature, int flags, int extraFlags) {
        super(arity, instance, ownerClass, methodName, signature, flags, extraFlags);
    }
    @Override
    public final Object invoke(Object value) {
        // An argument of another type throws ClassCastException here.
        WindowLayoutInfo newLayoutInfo = (WindowLayoutInfo) value;
        ((WindowLayoutHandler) receiver).onWindowLayoutChanged(newLayoutInfo);
        return Unit.INSTANCE;
    }
}
