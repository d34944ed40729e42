/*
 * A singleton option set with no fields of its own. equals accepts the same object or any other
 * instance of this class whose chain of Equality.equal checks on null constants passes, and
 * hashCode hashes a fixed array.
 */
package unnamed;

import java.util.Arrays;

public final class DefaultDndSettings implements OptionSet {
    public static final DefaultDndSettings INSTANCE = new DefaultDndSettings();

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DefaultDndSettings)) {
            return false;
        }
        if (!Equality.equal(null, null) || !Equality.equal(null, null) || !Equality.equal(null, null) || !Equality.equal(null, null) || !Equality.equal(null, null)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The array holds only constants, so every instance returns the same hash.
        return Arrays.hashCode(new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null, null, null});
    }
}
