package unnamed;

import java.util.HashMap;

public final class LookupCache extends EntryMap {

    public final HashMap entries;

    public LookupCache() {

        this.entries = new HashMap();
    }

    @Override
    public final MapEntry lookup(final Object key) {

        MapEntry entry = (MapEntry) entries.get(key);
        // An entry added through the base map is found there once and kept here.
        if (entry == null && (entry = super.lookup(key)) != null) entries.put(key, entry);
        return entry;
    }

    @Override
    public final Object evict(final Object key) {

        final Object removed = super.evict(key);

        entries.remove(key);

        return removed;
    }
}
