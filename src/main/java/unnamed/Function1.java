package unnamed;

/** A function of one argument (Kotlin Function1). */
public interface Function1 {
    Object invoke(Object value);
}
