package unnamed;

/**
 * A boxed Kotlin Result. value is either the success value or a Failure holding the exception.
 */
public final class BoxedResult {
    public final Object value;

    public BoxedResult(Object value) {
        this.value = value;
    }

    /** The exception of a failed result value, or null for a success value. */
    public static Throwable exceptionOrNull(Object value) {
        return value instanceof Failure ? ((Failure) value).exception : null;
    }
}
