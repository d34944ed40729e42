package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's substringBefore with its default, and string concatenations. */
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

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /** prefix, then code, then suffix: concat("failed (", 5, ").") is "failed (5).". */
    public static String concat(String prefix, int code, String suffix) {
        return prefix + code + suffix;
    }
}
