/*
 * Holds a key and the two values that clashed for it, and turns them into an
 * IllegalArgumentException that describes the clash.
 */
package unnamed;

public final class DuplicateKeyError {
    public final Object key;
    public final Object firstValue;
    public final Object secondValue;

    public DuplicateKeyError(Object key, Object firstValue, Object secondValue) {
        this.key = key;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    public final IllegalArgumentException duplicateKeyError() {
        String keyText = String.valueOf(key);
        String firstText = String.valueOf(firstValue);
        String secondText = String.valueOf(secondValue);
        // Each part goes through String.valueOf, so nulls print as null; key k with values 1 and 2
        // gives Multiple entries with same key: k=1 and k=2.
        String message = new StringBuilder("Multiple entries with same key: ").append(keyText).append("=").append(firstText).append(" and ")
                .append(keyText).append("=").append(secondText).toString();
        // The exception is returned, not thrown.
        return new IllegalArgumentException(message);
    }
}
