package unnamed;

/**
 * Kotlin's null-safe equality (kotlin.jvm.internal.Intrinsics.areEqual), as the edition checks in
 * MainActivity.handleMethodCall and NorveLixEngine.updateSipSettings call it. Other code uses
 * java.util.Objects.equals.
 */
public final class Intrinsics {

    private Intrinsics() {
    }

    /** Kotlin ==: null-safe equals. */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
