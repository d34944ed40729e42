package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's emptyList(): the shared read-only empty list, under the names callers use. */
public final class AudioModeDefaults {
    public static final List EMPTY = CollectionsKt.emptyList();
    public static final List EMPTY_LIST = EMPTY;
    public static final List INSTANCE = EMPTY;
    /** IncomingPolicy's default: no DND rules. */
    public static final List defaultRules = EMPTY;
    /** ContactsLoader's reply when there are no contacts. */
    public static final List defaultContacts = EMPTY;

    private AudioModeDefaults() {
    }
}
