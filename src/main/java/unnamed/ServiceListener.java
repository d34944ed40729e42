package unnamed;

/** Told that a pending notification item changed (Kotlin Function0 without a result). */
public interface ServiceListener {
    void invoke();
}
