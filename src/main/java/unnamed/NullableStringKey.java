/*
 * Value key wrapping a string that may be null, with equality and hashing based on that string
 * alone.
 */
package unnamed;

import java.util.Arrays;

public final class NullableStringKey implements ClientOptions {
    public final String value;

    /**
     * Shared instance for the null value; it is equal to any other key holding null.
     */
    public static final NullableStringKey NULL_KEY = new NullableStringKey(null);

    public NullableStringKey(final String value) {
        this.value = value;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof NullableStringKey)) return false;
        final NullableStringKey other = (NullableStringKey) obj;
        // Two null values compare equal, so a new key holding null equals NULL_KEY.
        return ObjectUtils.equal(this.value, other.value);
    }

    @Override
    public final int hashCode() {

        // This is consistent with equals: a null value gives 31*1+0 = 31, and any other value
        // gives 31 + value.hashCode().
        return Arrays.hashCode(new Object[]{this.value});
    }
}
