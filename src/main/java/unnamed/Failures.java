package unnamed;

public abstract class Failures {

    public static final Failure wrap(Throwable e) {

        return new Failure(e);
    }

    public static final void throwIfFailed(Object obj) {

        try {

            if (obj instanceof Failure) throw ((Failure) obj).exception;

        } catch (Throwable t) {

            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {

        throw (T) x;
    }
}
