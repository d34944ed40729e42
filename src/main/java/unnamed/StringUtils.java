package unnamed;

import kotlin.text.StringsKt;

/** String helpers that kotlin.text has no plain Java form of. */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The text before the first delimiter, or the whole text when it has none (Kotlin's
     * substringBefore with its default).
     */
    public static String substringBefore(String text, char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
