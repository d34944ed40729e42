package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

/** Kotlin's mapOf, putAll(pairs), mapCapacity and getValue, for maps built from Pairs. */
public final class MapBuilder {

    private MapBuilder() {
    }

    /**
     * Initial HashMap capacity that holds expectedSize entries without rehashing (Kotlin
     * mapCapacity).
     */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < (1 << 30)) {
            return (int) ((float) expectedSize / 0.75F + 1.0F);
        }
        return Integer.MAX_VALUE;
    }

    /** Same as mapCapacity. */
    public static int initialCapacity(int expectedSize) {
        return mapCapacity(expectedSize);
    }

    /** Same as mapCapacity. */
    public static int capacityFor(int expectedSize) {
        return mapCapacity(expectedSize);
    }

    /** Same as mapCapacity. */
    public static int forSize(int expectedSize) {
        return mapCapacity(expectedSize);
    }

    /** Read-only map of the pairs in order; a later pair with the same key wins. */
    public static Map mapOf(Pair... pairs) {
        if (pairs.length == 0) {
            return Collections.EMPTY_MAP;
        }
        LinkedHashMap map = new LinkedHashMap(mapCapacity(pairs.length));
        putPairs(map, pairs);
        return map;
    }

    /** Same as mapOf. */
    public static Map fromPairs(Pair... pairs) {
        return mapOf(pairs);
    }

    /** Puts each pair's first as key and second as value into map. */
    @SuppressWarnings("unchecked")
    public static void putPairs(Map map, Pair[] pairs) {
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
    }

    /** Same as putPairs. */
    public static void putAll(Map map, Pair[] pairs) {
        putPairs(map, pairs);
    }

    /** The value for key; throws NoSuchElementException when the map has no such key. */
    public static Object getRequiredValue(Map map, Object key) {
        return MapsKt.getValue(map, key);
    }
}
