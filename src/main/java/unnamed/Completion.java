package unnamed;

/** Callback that receives the result of an operation once it is done. */
public interface Completion {
    void complete(Object value);
}
