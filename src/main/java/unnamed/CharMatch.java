package unnamed;

import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

/** Kotlin's Char.equals and String?.equals with their ignoreCase argument. */
public final class CharMatch {

    private CharMatch() {
    }

    public static boolean matches(char first, char second, boolean ignoreCase) {
        return CharsKt.equals(first, second, ignoreCase);
    }

    /** Null-safe, case-sensitive equality. */
    public static boolean matches(String first, String second) {
        return StringsKt.equals(first, second, false);
    }
}
