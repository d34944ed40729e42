package unnamed;

import android.util.Log;

import java.util.NoSuchElementException;

/**
 * Kotlin's require/check/error failures and two log calls. reject throws IllegalArgumentException
 * (require), illegalState IllegalStateException (check, checkNotNull, error).
 */
public final class Preconditions {
    private static final String TAG = "NorveLix";

    private Preconditions() {
    }

    /** Throws IllegalArgumentException (Kotlin require). */
    public static void reject(String message) {
        throw new IllegalArgumentException(message);
    }

    /** Throws IllegalArgumentException, as reject does (the purchase restore calls it). */
    public static void failArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    /** Throws IllegalStateException (Kotlin check, checkNotNull, error). */
    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    /** Throws NoSuchElementException: the iterator has no next element. */
    public static void failNoNext() {
        throw new NoSuchElementException();
    }

    /** Logs an error message. */
    public static void log(String message) {
        Log.e(TAG, message);
    }

    /** Logs a warning message. */
    public static void logWarning(String message) {
        Log.w(TAG, message);
    }
}
