package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's String.toIntOrNull. */
public final class IntParser {

    private IntParser() {
    }

    /** The decimal int in text, or null when text is not one. */
    public static Integer parseOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }
}
