/*
 * Wraps a Throwable in a Failure value and later rethrows it from such a value without a
 * checked-exception declaration.
 */
package unnamed;

public abstract class Failures {

    public static final Failure wrap(Throwable e) {

        return new Failure(e);
    }

    public static final void throwIfFailed(Object value) {

        try {

            if (value instanceof Failure) throw ((Failure) value).exception;

        } catch (Throwable t) {

            throw rethrow(t);
        }
    }

    /**
     * Generic erasure makes the cast to T unchecked, so any Throwable, checked or not, escapes as
     * is.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {

        throw (T) x;
    }
}
