package unnamed;

import java.util.Set;

import kotlin.collections.SetsKt;

/** Kotlin's emptySet(): the shared read-only empty set, under the names callers use. */
public final class SetConstants {
    public static final Set EMPTY = SetsKt.emptySet();
    public static final Set EMPTY_SET = EMPTY;
    /** The same set, typed for Kotlin callers that need a Set<String> (an empty set is one). */
    @SuppressWarnings("unchecked")
    public static final Set<String> empty = EMPTY;

    private SetConstants() {
    }
}
