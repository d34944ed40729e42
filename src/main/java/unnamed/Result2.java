package unnamed;

/**
 * A boxed Kotlin Result. value is either the success value or a Failure holding the exception.
 */
public final class Result2 {
    public final Object value;

    public Result2(Object value) {
        this.value = value;
    }

    /** The exception of a failed result value, or null for a success value. */
    public static Throwable exceptionOrNull(Object value) {
        return value instanceof Failure ? ((Failure) value).exception : null;
    }

    /** Same as exceptionOrNull. */
    public static Throwable exceptionOf(Object value) {
        return exceptionOrNull(value);
    }
}
