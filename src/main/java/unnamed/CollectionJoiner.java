package unnamed;

import java.util.Set;

import kotlin.collections.SetsKt;

/**
 * Kotlin's setOf (kotlin.collections.SetsKt.setOf), as the edition checks in
 * MainActivity.handleMethodCall and NorveLixEngine.checkStandaloneDatabase call it. Other code
 * calls SetsKt directly.
 */
public final class CollectionJoiner {

    private CollectionJoiner() {
    }

    /** Read-only set of the elements, in order. */
    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        return SetsKt.setOf(elements);
    }
}
