package unnamed;

import java.util.HashMap;

public final class LookupCache extends EntryMap {

    public final HashMap entries;

    public LookupCache() {

        this.entries = new HashMap();
    }

    @Override
    public final MapEntry lookup(final Object key) {

        return (MapEntry) entries.get(key);
    }

    @Override
    public final Object evict(final Object key) {

        final Object removed = super.evict(key);

        entries.remove(key);

        return removed;
    }
}
