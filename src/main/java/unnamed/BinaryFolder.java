package unnamed;

/** A function of two arguments (Kotlin Function2). */
public interface BinaryFolder {
    Object invoke(Object first, Object second);
}
