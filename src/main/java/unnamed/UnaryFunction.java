package unnamed;

/** A function of one argument, called through apply. */
public interface UnaryFunction {
    Object apply(Object value);
}
