/*
 * Records one throwable as suppressed by another, and skips the case where both are the same
 * object.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class ExceptionUtils {
    public static void addSuppressedSafely(Throwable destination, Throwable exception) {
        // These getClass calls make a null argument fail with NullPointerException before any
        // other work.
        destination.getClass();
        exception.getClass();
        if (destination == exception) {
            return;
        }
        // Below API 19, the call goes through the reflected method when there is one, and nothing
        // is recorded when there is not. A null level, or 19 and above, calls addSuppressed
        // directly.
        Integer apiLevel = PlatformVersion.apiLevel;
        if (apiLevel != null && apiLevel.intValue() < 19) {
            Method method = ThrowableMethods.addSuppressed;
            if (method != null) {
                try {
                    method.invoke(destination, exception);
                } catch (Throwable e) {
                    // A failure from invoke is rethrown as it is, with no wrapping.
                    throw sneakyThrow(e);
                }
                return;
            }
            return;
        }
        destination.addSuppressed(exception);
    }

    // Rethrows checked reflection exceptions unchanged without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
