package unnamed;

/** A function without arguments (Kotlin Function0): invoke() computes and returns its value. */
public interface SessionData {
    Object invoke();
}
