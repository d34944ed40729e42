/*
 * Wraps one string so it compares, hashes and prints as that string. equals tolerates a null
 * value, but hashCode then throws NullPointerException, and toString returns null.
 */
package unnamed;

public final class StringWrapper {
    public final String value;

    public StringWrapper(String value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof StringWrapper)) {
            return false;
        }
        return java.util.Objects.equals(value, ((StringWrapper) obj).value);
    }

    @Override
    public final int hashCode() {
        return value.hashCode();
    }

    @Override
    public final String toString() {
        return value;
    }
}
