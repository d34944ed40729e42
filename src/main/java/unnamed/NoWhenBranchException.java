package unnamed;

/** Kotlin's NoWhenBranchMatchedException: a when over all cases met a value it does not list. */
public final class NoWhenBranchException extends RuntimeException {
    public NoWhenBranchException() {
        super();
    }
}
