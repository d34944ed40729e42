package unnamed;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/** Kotlin's EmptyMap: the shared read-only empty map. */
public final class MapConstants extends AbstractMap<Object, Object> {
    public static final MapConstants INSTANCE = new MapConstants();
    public static final MapConstants EMPTY = INSTANCE;

    private MapConstants() {
    }

    @Override
    public Set<Entry<Object, Object>> entrySet() {
        return Collections.emptySet();
    }
}
