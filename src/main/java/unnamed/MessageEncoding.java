/*
 * Three encodings, each carrying a stable numeric code from 0 to 2, plus one shared coder factory.
 */
package unnamed;

public enum MessageEncoding {
    PLATFORM_ENCODED(0),
    JSON_ENCODED(1),
    UNEXPECTED_STRING(2);

    public static final SharedFactory CODER_FACTORY = new SharedFactory(12);

    public final int code;

    MessageEncoding(int code) {
        this.code = code;
    }
}
