package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The backing map of Kotlin's buildSet (kotlin.collections.builders.MapBuilder): insertion
 * ordered, writable until build(). size holds the entry count.
 */
public final class MutableMapBuilder {
    public static final MutableMapBuilder EMPTY = new MutableMapBuilder().build();

    private final LinkedHashMap map = new LinkedHashMap();
    public int size;
    private boolean isReadOnly;

    /** Makes the map read-only and returns it. */
    public MutableMapBuilder build() {
        isReadOnly = true;
        return this;
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    /** Adds key with no value; false when it is already there. */
    @SuppressWarnings("unchecked")
    boolean addKey(Object key) {
        if (isReadOnly) {
            throw new UnsupportedOperationException();
        }
        if (map.containsKey(key)) {
            return false;
        }
        map.put(key, null);
        size = map.size();
        return true;
    }

    @SuppressWarnings("unchecked")
    Set keys() {
        return Collections.unmodifiableSet(map.keySet());
    }
}
