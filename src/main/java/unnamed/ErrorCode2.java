/*
 * An ErrorBase subtype that carries a single integer error code.
 */
package unnamed;

public final class ErrorCode2 extends ErrorBase {
    public final int code;

    public ErrorCode2(int code) {
        this.code = code;
    }
}
