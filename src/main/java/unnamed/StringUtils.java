package unnamed;

import java.util.List;

import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

/**
 * The kotlin.text functions the decompiled code calls. Where a call ends in an int after the
 * real arguments (indexOf, indexOfChar), that int is Kotlin's default-argument mask: every
 * argument it marks takes its default (start index 0, case-sensitive), so it is never a start
 * index.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True when the text is empty or only whitespace. */
    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isEmptyOrBlank(CharSequence text) {
        return text == null || StringsKt.isBlank(text);
    }

    /** The text without leading and trailing whitespace. */
    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    /** The text without the given characters at its end. */
    public static String trimEnd(String text, char... chars) {
        return StringsKt.trimEnd(text, chars);
    }

    public static String removePrefix(String text, String prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    public static boolean contains(CharSequence text, char c) {
        return StringsKt.contains(text, c, false);
    }

    public static boolean contains(CharSequence text, CharSequence other) {
        return StringsKt.contains(text, other, false);
    }

    /**
     * Index of the first c in text, or -1. mask is the default-argument mask of the Kotlin call
     * (startIndex and ignoreCase defaulted), so the search starts at 0 and is case-sensitive.
     */
    public static int indexOf(CharSequence text, char c, int mask) {
        return StringsKt.indexOf(text, c, 0, false);
    }

    /** Same as indexOf(text, c, mask). */
    public static int indexOfChar(CharSequence text, char c, int mask) {
        return indexOf(text, c, mask);
    }

    /** The first n characters of text (all of it when shorter). */
    public static String take(int n, String text) {
        return StringsKt.take(text, n);
    }

    /** Same as take. */
    public static String truncate(int n, String text) {
        return take(n, text);
    }

    /** The parts of text between the delimiters, empty parts included. */
    public static List<String> split(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    /** The text before the first delimiter, or the whole text when it has none. */
    public static String substringBefore(String text, char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    /** The text after the first delimiter, or missing when it has none. */
    public static String substringAfter(String text, char delimiter, String missing) {
        return StringsKt.substringAfter(text, delimiter, missing);
    }

    /** The text after the last delimiter, or missing when it has none. */
    public static String substringAfterLast(String text, char delimiter, String missing) {
        return StringsKt.substringAfterLast(text, delimiter, missing);
    }

    public static boolean endsWith(String text, String suffix) {
        return StringsKt.endsWith(text, suffix, false);
    }

    /** Null-safe equality ignoring case. */
    public static boolean equalsIgnoreCase(String first, String second) {
        return StringsKt.equals(first, second, true);
    }

    /** Same as equalsIgnoreCase. */
    public static boolean textEquals(String first, String second) {
        return equalsIgnoreCase(first, second);
    }

    /** Replaces every occurrence of oldValue (taken literally) with newValue. */
    public static String replaceAll(String text, String oldValue, String newValue) {
        return StringsKt.replace(text, oldValue, newValue, false);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /** Kotlin's Char.isWhitespace. */
    public static boolean isWhitespace(char c) {
        return CharsKt.isWhitespace(c);
    }
}
