/*
 * Lists authorization error outcomes, each with an int code equal to its position, plus a shared
 * converter.
 */
package unnamed;

public enum ErrorCode {
    UNAUTHORIZED(0),
    AUTHORIZE_FAILURE(1),
    PENDING_INTENT_EXCEPTION(2),
    API_EXCEPTION(3),
    NO_ACTIVITY(4);

    public static final CodeConverter converter = new CodeConverter();

    public final int code;

    ErrorCode(int code) {
        this.code = code;
    }
}
