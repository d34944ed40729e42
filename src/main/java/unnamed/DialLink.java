package unnamed;

/**
 * A tel: or callto: link the app was launched with. callNow is false for ACTION_DIAL, which only
 * asks for the number to be shown, and true for VIEW and CALL.
 */
public final class DialLink {
    public final String uri;
    public final boolean callNow;

    public DialLink(String uri, boolean callNow) {
        this.uri = uri;
        this.callNow = callNow;
    }
}
