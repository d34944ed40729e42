package unnamed;

/** Kotlin's Result.Failure: a result value that holds the exception instead of a value. */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
