/*
 * A set whose elements are the keys of a MutableMapBuilder. Adding, lookup, size and iteration all
 * go to that map, so once the map's build() has run, add throws UnsupportedOperationException.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;

/** Kotlin's buildSet builder (kotlin.collections.builders.SetBuilder) over a MutableMapBuilder. */
public final class MutableSetBuilder extends AbstractSet {
    /**
     * Shares the already built EMPTY map, so adding to it always throws.
     */
    public static final MutableSetBuilder EMPTY = new MutableSetBuilder(MutableMapBuilder.EMPTY);

    public final MutableMapBuilder backing;

    public MutableSetBuilder() {
        this(new MutableMapBuilder());
    }

    private MutableSetBuilder(MutableMapBuilder backing) {
        this.backing = backing;
    }

    @Override
    public boolean add(Object element) {
        return backing.addKey(element);
    }

    @Override
    public boolean contains(Object element) {
        return backing.containsKey(element);
    }

    @Override
    public int size() {
        return backing.size;
    }

    @Override
    public Iterator iterator() {
        return backing.keys().iterator();
    }
}
