package unnamed;

import java.io.Closeable;

/** Kotlin's closeFinally: closes a resource at the end of a use block. */
public final class CloseHelper {

    private CloseHelper() {
    }

    /**
     * Closes closeable. With no cause a failure to close is thrown; with a cause it is added to
     * the cause as suppressed, so the caller can rethrow the cause.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            try {
                closeable.close();
            } catch (Throwable failure) {
                throw CloseHelper.<RuntimeException>rethrow(failure);
            }
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable failure) throws T {
        throw (T) failure;
    }
}
