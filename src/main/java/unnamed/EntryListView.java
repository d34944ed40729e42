/*
 * Read-only list of map entries, backed by a flat array that stores each key directly before its
 * value.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Objects;

public final class EntryListView extends ImmutableListBase {
    public final FlatMapData backing;

    @Override
    public final boolean isPartialView() {
        return true;
    }

    public EntryListView(FlatMapData flatMapData) {
        this.backing = flatMapData;
    }

    @Override
    public final Object get(int index) {
        FlatMapData flatMapData = this.backing;
        IndexChecks.checkElementIndex(index, flatMapData.size);
        Object[] keysAndValues = flatMapData.keysAndValues;
        // Entry i sits at slots 2i and 2i+1, e.g. index 3 reads the key at 6 and the value at 7;
        // the index is checked against size first, and a null slot throws.
        int keyIndex = index + index;
        Object key = keysAndValues[keyIndex];
        Objects.requireNonNull(key);
        Object value = keysAndValues[keyIndex + 1];
        Objects.requireNonNull(value);
        return new AbstractMap.SimpleImmutableEntry(key, value);
    }

    @Override
    public final int size() {
        return this.backing.size;
    }
}
