package unnamed;

import java.io.Reader;

import kotlin.UninitializedPropertyAccessException;
import kotlin.io.TextStreamsKt;

/**
 * Kotlin's Intrinsics (areEqual, lateinit and null checks) and readText, as the decompiled code
 * calls them.
 */
public final class Intrinsics {

    private Intrinsics() {
    }

    /** Kotlin ==: null-safe equals. */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Same as areEqual (the obfuscated name). */
    public static boolean a(Object first, Object second) {
        return areEqual(first, second);
    }

    /** Same as areEqual. */
    public static boolean equal(Object first, Object second) {
        return areEqual(first, second);
    }

    /** Throws for a lateinit property read before it was set. */
    public static void throwUninitializedPropertyAccessException(String propertyName) {
        throw new UninitializedPropertyAccessException("lateinit property " + propertyName + " has not been initialized");
    }

    /** Same as throwUninitializedPropertyAccessException. */
    public static void throwUninitialized(String propertyName) {
        throwUninitializedPropertyAccessException(propertyName);
    }

    /** Kotlin's !! : throws NullPointerException for null. */
    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    /** Reads the rest of the reader into a String. The reader is not closed. */
    public static String readText(Reader reader) {
        return TextStreamsKt.readText(reader);
    }
}
