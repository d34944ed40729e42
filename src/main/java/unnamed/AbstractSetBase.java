/*
 * Gives set subclasses value-based equality and hashing that agree with each other: equal sets
 * have the same size and the same elements, and the hash is the sum of the element hashes.
 */
package unnamed;

import java.util.Iterator;
import java.util.Set;

public abstract class AbstractSetBase extends AbstractCollectionBase implements Set {
    public transient SetViewCache cachedView;

    @Override
    public final boolean equals(Object other) {
        if (other != this) {
            if (other == this) {
                return true;
            }
            if (other instanceof Set) {
                Set set = (Set) other;
                try {
                    // Equal sizes plus containsAll in one direction is enough here, since a set
                    // holds no duplicates.
                    if (size() == set.size()) {
                        if (!containsAll(set)) {
                            return false;
                        }
                        return true;
                    }
                } catch (NullPointerException | ClassCastException e) {
                    // sets that cannot be compared are treated as unequal
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Iterator it = iterator();
        int hash = 0;
        while (it.hasNext()) {
            Object next = it.next();
            // Null elements add 0 and the int sum wraps on overflow; iteration order does not
            // matter, e.g. element hashes 3 and 5 give 8 either way.
            hash += next != null ? next.hashCode() : 0;
        }
        return hash;
    }

    public AbstractSetBase(int i) {
        super(i);
    }
}
