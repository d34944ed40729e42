package unnamed;

/**
 * Thrown when a string contains an unpaired UTF-16 surrogate.
 */
public final class UnpairedSurrogateException extends IllegalArgumentException {

    /**
     * index is where the lone surrogate was found; length is the length of the whole string.
     */
    public UnpairedSurrogateException(int index, int length) {
        super("Unpaired surrogate at index " + index + " of " + length);
    }
}
