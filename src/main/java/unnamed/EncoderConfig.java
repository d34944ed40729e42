package unnamed;

/** String concatenations as the decompiled code calls them. */
public final class EncoderConfig {

    private EncoderConfig() {
    }

    public static String concat2(String first, String second) {
        return first + second;
    }

    public static String concat3(String first, String second, String third) {
        return first + second + third;
    }

    /** prefix, then code, then suffix: format(5, "failed (", ").") is "failed (5).". */
    public static String format(int code, String prefix, String suffix) {
        return prefix + code + suffix;
    }
}
